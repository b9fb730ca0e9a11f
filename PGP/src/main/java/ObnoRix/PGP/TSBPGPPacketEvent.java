/*
 * Wraps a packet event handler that takes a sender, a packet type byte, an entity array and a stop
 * flag, so it can be stored and called like a procedure variable. invoke boxes the four arguments
 * and discards any result.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPPacketEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbpgpPacketEventCallback(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop);
	}
	public TSBPGPPacketEvent(java.lang.Object inst,java.lang.String methodName,java.lang.Class[] argTypes)
	{
		super(inst,methodName,argTypes);
	}
	
	public TSBPGPPacketEvent(TMethod meth)
	{
		super(meth);
	}
	
	public TSBPGPPacketEvent()
	{
	}
	
	public final void invoke(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		// Masking and then casting back to byte keeps the same bits, so a type of 0xC2 still
		// reaches the handler as that byte.
		short packetTypeValue = (short)((short)(PacketType & 0xFF) & 0xff);
		java.lang.Object[] args = new java.lang.Object[4];
		args[0] = Sender;
		args[1] = (byte)packetTypeValue;
		args[2] = Entity;
		args[3] = Stop;
		invokeObjectFunc(args);
	}
	
	public TSBPGPPacketEvent(Callback callback)
	{
		try
		{
			// Binds the callback's tsbpgpPacketEventCallback method by its name and exact
			// parameter types, including the TElPGPEntity array class, and copies that binding
			// into this wrapper.
			new FpcBaseProcVarType(callback, "tsbpgpPacketEventCallback",new java.lang.Class[] {TObject.class,byte.class,java.lang.Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}).method.fpcDeepCopy(super.method);
		}
		catch (java.lang.Throwable e)
		{
			// Reflection failures, such as a class that cannot be found, pass through unchecked.
			throw rethrow(e);
		}
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
};
