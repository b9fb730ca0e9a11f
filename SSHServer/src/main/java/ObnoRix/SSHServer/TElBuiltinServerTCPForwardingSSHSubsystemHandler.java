/*
 * TCP forwarding handler that never opens a connection itself and works on a socket set from
 * outside. getSocket and setSocket read and write the base class FSocket field directly, with no
 * copy and no ownership step. The static create methods reflectively call
 * create__fpcvirtualclassmethod__ on a given class, mirroring the client-side handler.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

// 
// Predefined descendant to support server-side TCP port forwarding.
// 
public class TElBuiltinServerTCPForwardingSSHSubsystemHandler extends TElBuiltinTCPForwardingSSHSubsystemHandler {

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * Does nothing. This class makes no connection, so only a socket stored through setSocket is
	 * used.
	 */
	@Override
	protected void socketConnect() {
		;
	}

	// 
	// The socket used for forwarding.
	// 
	public TElSocket getSocket() {
		// Returns the base field as it stands, which may be null if no socket was set.
		TElSocket result = null;
		result = super.FSocket;
		return result;
	}

	/**
	 * Replaces the base field. The previous socket is not freed here.
	 */
	public void setSocket(TElSocket value) {
		super.FSocket = value;
	}
	public TElBuiltinServerTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed) {
		super(Connection, Delayed);
	}
	
	public TElBuiltinServerTCPForwardingSSHSubsystemHandler() {
		super();
	}

	/**
	 * Target of the reflective create. The class argument is ignored.
	 */
	public static TElBuiltinServerTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c, TElSSHTunnelConnection Connection, boolean Delayed) {
		TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinServerTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ with parameter types (Class, TElSSHTunnelConnection,
	 * boolean) on c. It then invokes the bound method with the connection and the delay flag.
	 */
	public static TElBuiltinServerTCPForwardingSSHSubsystemHandler create(Class c, TElSSHTunnelConnection Connection, boolean Delayed) {
		CreateArgsProcVar procVar = new CreateArgsProcVar();
		TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
		Class[] argTypes = new Class[3];
		Class[] argTypesRef = argTypes;
		argTypesRef[0] = Class.class;
		argTypesRef[1] = TElSSHTunnelConnection.class;
		argTypesRef[2] = boolean.class;
		(new CreateArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke(Connection, Delayed);
		return result;
	}

	public static TElBuiltinServerTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c) {
		TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinServerTCPForwardingSSHSubsystemHandler();
		return result;
	}

	/**
	 * Same dispatch as above, for the overload that takes only the class.
	 */
	public static TElBuiltinServerTCPForwardingSSHSubsystemHandler create(Class c) {
		CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
		TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		(new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	public static void fpc_init_typed_consts_helper() {
		;
	}

	/**
	 * Typed reflective wrapper whose invoke casts the result to this handler type.
	 */
	private static final class CreateArgsProcVar extends FpcBaseProcVarType {

		public CreateArgsProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateArgsProcVar(TMethod meth) {
			super(meth);
		}

		public CreateArgsProcVar() {
			super();
		}

		/**
		 * Packs the connection and the flag into an Object array, in that order, for the
		 * reflective call.
		 */
		public final TElBuiltinServerTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed) {
			TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
			Object[] args = new Object[2];
			Object[] argsRef = args;
			argsRef[0] = Connection;
			argsRef[1] = Delayed;
			result = (TElBuiltinServerTCPForwardingSSHSubsystemHandler) invokeObjectFunc(args);
			return result;
		}
	}

	private static final class CreateNoArgsProcVar extends FpcBaseProcVarType {

		public CreateNoArgsProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateNoArgsProcVar(TMethod meth) {
			super(meth);
		}

		public CreateNoArgsProcVar() {
			super();
		}

		/**
		 * Invokes the bound method with no arguments.
		 */
		public final TElBuiltinServerTCPForwardingSSHSubsystemHandler invoke() {
			TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
			Object[] args = new Object[0];
			Object[] argsRef = args;
			result = (TElBuiltinServerTCPForwardingSSHSubsystemHandler) invokeObjectFunc(args);
			return result;
		}
	}

}
