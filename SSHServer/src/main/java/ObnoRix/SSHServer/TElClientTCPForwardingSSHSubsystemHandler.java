/*
 * Opens an outgoing TCP connection to the forwarding target and exposes it as the socket that the
 * inherited relay code reads and writes. initialize must run before socketConnect, since it
 * creates the socket and stores the same object in FSocket. socketConnect then takes address and
 * port from getHost and getPort and connects with FTimeout, and nFinalize releases the socket. The
 * static create overloads reach the constructors through a proc var that names this class's
 * factory methods.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/*
*
*  TElClientTCPForwardingSSHSubsystemHandler
*
*  TCP forwarding subsystem handler that "forwards" the connection
*  to the target socket
*
*/
public class TElClientTCPForwardingSSHSubsystemHandler extends TElTCPForwardingSSHSubsystemHandler
{
	/**
	 * Concrete socket that this class creates and frees; after initialize, FSocket refers to the
	 * same object.
	 */
	TElSocket FClientSocket;

	protected void socketConnect()
	{
		// Address and port are set before connect because connect uses them; FTimeout is passed to
		// the connection attempt.
		FClientSocket.setAddress(getHost());
		FClientSocket.setPort(getPort());
		FClientSocket.connect(FTimeout);
	}

	protected void initialize()
	{
		FClientSocket = new TElSocket();
		// This aliasing makes the reads, writes and state checks in the inherited code act on this
		// client socket.
		FSocket = FClientSocket;
	}
	protected void nFinalize()
	{
		// freeAndNil receives its target through a one-element array so it can change the
		// reference, and writing the slot back stores the result in FClientSocket.
		Object[] clientSocketRef = new Object[1];
		clientSocketRef[0] = FClientSocket;
		SBUtils.freeAndNil(clientSocketRef);
		FClientSocket = (TElSocket)clientSocketRef[0];
	}


	public TElClientTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
	{
		super(Connection, Delayed);
	}

	public TElClientTCPForwardingSSHSubsystemHandler()
	{
	}

	public static TElClientTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c,
			TElSSHTunnelConnection Connection, boolean Delayed)
	{
		TElClientTCPForwardingSSHSubsystemHandler result = null;
		result = new TElClientTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}

	/**
	 * Creates an instance through a proc var on class c and its create__fpcvirtualclassmethod__
	 * factory, whose full signature, Class parameter included, is given in argTypes.
	 */
	public static TElClientTCPForwardingSSHSubsystemHandler create(Class c,
			TElSSHTunnelConnection Connection, boolean Delayed)
	{
		CreateWithArgsProcVar pv = new CreateWithArgsProcVar();
		TElClientTCPForwardingSSHSubsystemHandler result = null;

		Class<?>[] argTypes = new Class<?>[] {
			Class.class,
			TElSSHTunnelConnection.class,
			boolean.class,
		};

		new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(Connection, Delayed);
		return result;
	}

	public static TElClientTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElClientTCPForwardingSSHSubsystemHandler result = null;
		result = new TElClientTCPForwardingSSHSubsystemHandler();
		return result;
	}

	/**
	 * Same proc-var path, for the factory that takes no connection arguments.
	 */
	public static TElClientTCPForwardingSSHSubsystemHandler create(Class c)
	{
		CreateNoArgsProcVar pv = new CreateNoArgsProcVar();
		TElClientTCPForwardingSSHSubsystemHandler result = null;

		Class<?>[] argTypes = new Class<?>[] {
			Class.class,
		};

		new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Wrapper that packs Connection and Delayed into the argument array and casts the returned
	 * object to this handler type.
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

        public final TElClientTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed)
        {
        	TElClientTCPForwardingSSHSubsystemHandler result = null;

			Object[] args = new Object[] {
				Connection,
				Delayed,
			};

			result = (TElClientTCPForwardingSSHSubsystemHandler)invokeObjectFunc(args);
        	return result;
        }

	}
	/**
	 * Variant for the factory that takes no arguments besides the class, so it is invoked with an
	 * empty array.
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

        public final TElClientTCPForwardingSSHSubsystemHandler invoke()
        {
        	TElClientTCPForwardingSSHSubsystemHandler result = null;

			Object[] args = new Object[] {
			};

			result = (TElClientTCPForwardingSSHSubsystemHandler)invokeObjectFunc(args);
        	return result;
        }

	}
}
