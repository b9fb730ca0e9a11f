/*
 * Supplies the socket side of a TCP-forwarding subsystem handler: the base class drives the
 * forwarding and calls these overrides to close, poll, test, write and read FSocket. Reads hand
 * back a buffer that the socket's receive may replace. Writes loop until the data is sent or the
 * socket accepts nothing. Two create paths mirror the two constructors, each resolving its static
 * by name on the given class.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElTCPForwardingSSHSubsystemHandler extends TElCustomSocketForwardingSSHSubsystemHandler
{
	
	private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
	{
		public CreateWithArgsProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateWithArgsProcVar(TMethod meth) { super(meth); }
		public CreateWithArgsProcVar() { super(); }
		public final TElTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed) 
		{
			TElTCPForwardingSSHSubsystemHandler result = null;
			result = (TElTCPForwardingSSHSubsystemHandler) invokeObjectFunc(new Object[] {Connection, Delayed});
			return result;
		}
	};
	
	private static final class CreateNoArgsProcVar extends FpcBaseProcVarType
	{
		public CreateNoArgsProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateNoArgsProcVar(TMethod meth) { super(meth); }
		public CreateNoArgsProcVar() { super(); }
		public final TElTCPForwardingSSHSubsystemHandler invoke() 
		{
			TElTCPForwardingSSHSubsystemHandler result = null;
			result = (TElTCPForwardingSSHSubsystemHandler) invokeObjectFunc(new Object[] {});
			return result;
		}
	};
	
	/**
	 * Socket used by every override below; this class does not create it.
	 */
	protected TElSocket FSocket;
	@Override
	protected void socketDisconnect()
	{
		try
		{
			// Errors from closing go through defaultExceptionHandler, which decides whether they
			// propagate.
			FSocket.close(true);
		}
		catch (java.lang.Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		}
	}
	
	@Override
	protected boolean socketReadable(int Timeout)
	{
		boolean result = false;
		// Waits up to Timeout for incoming data.
		result = FSocket.canReceive(Timeout);
		return result;
	}
	
	@Override
	protected boolean socketConnected()
	{
		boolean result = false;
		// Connected only when getState() reports 4; any other state counts as disconnected.
		if (FSocket.getState() != 4)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	@Override
	protected void socketWrite(byte Buffer[], int Offset, int Size)
	{
		byte Ptr[];
		int Sent, LSent;
		Ptr = Buffer;
		LSent = Offset;
		// Sends the rest from LSent on. For Offset 10 and Size 100, a send of 60 leaves LSent 70
		// and Size 40, and a following send of 40 ends the loop. A send of 0 bytes stops the loop
		// with the remainder unsent.
		while (Size > 0)
		{
			int[] sb_sent = new int[1];
			FSocket.send(Ptr, LSent, Size, sb_sent);
			Sent = sb_sent[0];
			LSent = LSent + Sent;
			Size = Size - Sent;
			if (Sent == 0)
			{
				break;
			}
		}
	}
	
	@Override
	protected int socketRead(byte Buffer[][], int Size)
	{
		int result = 0;
		// receive takes the buffer by reference, so it is passed in a one-element array and copied
		// back to Buffer[0] afterwards, letting receive hand back a different array.
		byte[][] sb_buffer = new byte[1][];
		system.fpc_initialize_array_dynarr(sb_buffer, 0);
		sb_buffer[0] = Buffer[0];
		int[] sb_int = new int[1];
		sb_int[0] = result;
		FSocket.receive(sb_buffer, Size, sb_int);
		Buffer[0] = sb_buffer[0];
		// Number of bytes received, read from the out-parameter.
		result = sb_int[0];
		return result;
	}
	
	public TElTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
	{
		super(Connection, Delayed);
	}
	
	public TElTCPForwardingSSHSubsystemHandler()
	{
		
	}
	
	public static TElTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class cls, TElSSHTunnelConnection Connection, boolean Delayed) 
	{
		TElTCPForwardingSSHSubsystemHandler result = null;
		result = new TElTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}
	
	public static TElTCPForwardingSSHSubsystemHandler create(Class cls, TElSSHTunnelConnection Connection, boolean Delayed) 
	{
		// Pairs with the two-argument constructor; resolves create__fpcvirtualclassmethod__ with
		// Connection and Delayed by name on cls and invokes it.
		TElTCPForwardingSSHSubsystemHandler.CreateWithArgsProcVar pv = new TElTCPForwardingSSHSubsystemHandler.CreateWithArgsProcVar();
		TElTCPForwardingSSHSubsystemHandler result = null;
		new TElTCPForwardingSSHSubsystemHandler.CreateWithArgsProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElSSHTunnelConnection.class, boolean.class}).fpcDeepCopy(pv);
		result = pv.invoke(Connection, Delayed);
		return result;
	}
	
	public static TElTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class cls) 
	{
		TElTCPForwardingSSHSubsystemHandler result = null;
		result = new TElTCPForwardingSSHSubsystemHandler();
		return result;
	}
	
	public static TElTCPForwardingSSHSubsystemHandler create(Class cls) 
	{
		// Same lookup for the no-argument overload.
		TElTCPForwardingSSHSubsystemHandler.CreateNoArgsProcVar pv = new TElTCPForwardingSSHSubsystemHandler.CreateNoArgsProcVar();
		TElTCPForwardingSSHSubsystemHandler result = null;
		new TElTCPForwardingSSHSubsystemHandler.CreateNoArgsProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
}
