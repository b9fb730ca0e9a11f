/*
 * Relays forwarded SSH tunnel data over one plain TCP socket held in FSocket, with the read,
 * write, readiness, connection-state and disconnect hooks each delegating to that object. Nothing
 * here assigns FSocket, so a subclass must set it before any hook runs, because every hook
 * dereferences it directly. The two static create overloads build instances indirectly: each wraps
 * the matching create__fpcvirtualclassmethod__ factory of the given class in a private proc-var
 * type and invokes it, and that factory calls the constructor.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/*
*
*  TElBuiltinTCPForwardingSSHSubsystemHandler
*
*  TCP forwarding subsystem handler that uses a plain TCP connection to
*  the target machine and relays data to and from the target socket.
*
*/
public class TElBuiltinTCPForwardingSSHSubsystemHandler extends TElCustomSocketForwardingSSHSubsystemHandler
{
	/**
	 * Socket shared by every hook below; it is not created in this class, so a subclass must
	 * assign it before use.
	 */
	protected TElSocket FSocket;

	protected void socketDisconnect()
	{
		FSocket.close(false);
	}
	
	protected boolean socketReadable(final int Timeout) 
	{
		boolean result;
		result = false;
		// Returns whether canReceive reports data ready within Timeout, letting the caller poll
		// before committing to socketRead.
		result = FSocket.canReceive(Timeout);
		return result;
	}
    
	protected boolean socketConnected()
	{
		boolean result;
		result = false;
		// 4 is the connected socket state
		if (FSocket.getState() != 4)
		{
			result = false;
			return result;
		}
		result = true;
		return result;
	}
    
	/**
	 * Writes Size bytes from Buffer starting at Offset, looping because one send may accept only
	 * part of them. For Size 10, sends of 6 then 4 move lSent from Offset to Offset+6 to Offset+10
	 * and Size from 10 to 4 to 0.
	 */
	protected void socketWrite(byte[] Buffer, int Offset, int Size)
	{
		byte[] ptr;
		int sent, lSent;
		ptr = new byte[0];
		ptr = Buffer;
		sent = 0;
		lSent = Offset;
		while (Size > 0)
		{
			// send reports the number of bytes it accepted through this one-element array, used as
			// an out parameter.
			int[] sentOut = new int[1];
			sentOut[0] = sent;
			FSocket.send(ptr, lSent, Size, sentOut);
			sent = sentOut[0];
			lSent += sent;
			Size -= sent;
			// A send that accepts zero bytes ends the loop, so the method returns with the rest
			// unwritten and raises nothing; without this check a stalled socket would loop
			// forever.
			if (sent == 0)
				break;
		}
	}

	/**
	 * Receives up to Size bytes into the buffer held by Buffer and returns the count receive wrote
	 * to the out array, which starts at 0.
	 */
	protected int socketRead(byte[][] Buffer,int Size)
	{
		int result;
		result = 0;
		int[] received = new int[1];
		received[0] = result;
		FSocket.receive(Buffer, Size, received);
		result = received[0];
		return result;
	}

	public TElBuiltinTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
	{
		super(Connection, Delayed);
	}

	public TElBuiltinTCPForwardingSSHSubsystemHandler()
	{
	}

	public static TElBuiltinTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c,
			TElSSHTunnelConnection Connection, boolean Delayed)
	{
		TElBuiltinTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}

	/**
	 * Builds an instance through a proc var that names the static factory on class c instead of
	 * calling a constructor directly; argTypes gives that factory's full signature, including its
	 * leading Class parameter.
	 */
	public static TElBuiltinTCPForwardingSSHSubsystemHandler create(Class c,
			TElSSHTunnelConnection Connection, boolean Delayed)
	{
		CreateWithArgsProcVar pv = new CreateWithArgsProcVar();
		TElBuiltinTCPForwardingSSHSubsystemHandler result = null;

		Class<?>[] argTypes = new Class<?>[] {
			Class.class,
			TElSSHTunnelConnection.class,
			boolean.class,
		};

		// The temporary proc var is deep-copied into pv, which then carries the target that invoke
		// calls.
		new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(Connection, Delayed);
		return result;
	}

	public static TElBuiltinTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElBuiltinTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinTCPForwardingSSHSubsystemHandler();
		return result;
	}

	/**
	 * Same proc-var path as the overload above, for the factory that takes only the class.
	 */
	public static TElBuiltinTCPForwardingSSHSubsystemHandler create(Class c)
	{
		CreateNoArgsProcVar pv = new CreateNoArgsProcVar();
		TElBuiltinTCPForwardingSSHSubsystemHandler result = null;

		Class<?>[] argTypes = new Class<?>[] {
			Class.class,
		};

		new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Typed wrapper whose invoke packs Connection and Delayed into an Object array and casts the
	 * generic result back to this handler type.
	 */
	final private static class CreateWithArgsProcVar extends FpcBaseProcVarType
	{
		public CreateWithArgsProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateWithArgsProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateWithArgsProcVar()
		{
		}

        public final TElBuiltinTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed)
        {
        	TElBuiltinTCPForwardingSSHSubsystemHandler result = null;

			Object[] args = new Object[] {
				Connection,
				Delayed,
			};

			result = (TElBuiltinTCPForwardingSSHSubsystemHandler)invokeObjectFunc(args);
        	return result;
        }

	}
	/**
	 * Same wrapper for the factory that takes only the class, so invoke passes an empty argument
	 * array.
	 */
	final private static class CreateNoArgsProcVar extends FpcBaseProcVarType
	{
		public CreateNoArgsProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateNoArgsProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateNoArgsProcVar()
		{
		}

        public final TElBuiltinTCPForwardingSSHSubsystemHandler invoke()
        {
        	TElBuiltinTCPForwardingSSHSubsystemHandler result = null;

			Object[] args = new Object[] {
			};

			result = (TElBuiltinTCPForwardingSSHSubsystemHandler)invokeObjectFunc(args);
        	return result;
        }

	}

	
	//FPC ObjPas unit initialization section
}
