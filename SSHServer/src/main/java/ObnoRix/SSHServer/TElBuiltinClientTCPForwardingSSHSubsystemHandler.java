/*
 * TCP forwarding handler that opens its own outgoing socket. initialize creates the socket and
 * also stores it in the base class FSocket field, so shared base code works on the same object.
 * socketConnect then connects it to the handler's host and port, and nFinalize frees it and clears
 * both references. The static create methods call create__fpcvirtualclassmethod__ on a given class
 * through a typed reflective wrapper.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

// 
// Predefined descendant to support client-side TCP port forwarding.
// 
public class TElBuiltinClientTCPForwardingSSHSubsystemHandler extends TElBuiltinTCPForwardingSSHSubsystemHandler {
	/**
	 * Owned by this handler. The base FSocket field refers to the same object between initialize
	 * and nFinalize.
	 */
	TElSocket FClientSocket;

	static {
		fpc_init_typed_consts_helper();
	}
	@Override
	protected void socketConnect() {
		// Host and port come from the base-class getters. This relies on initialize having already
		// set FClientSocket.
		FClientSocket.setAddress(((TElCustomSocketForwardingSSHSubsystemHandler) this).getHost());
		FClientSocket.setPort(((TElCustomSocketForwardingSSHSubsystemHandler) this).getPort());
		FClientSocket.connect(0);
	}
	@Override
	protected void initialize() {
		// Shares the new socket with the base class by storing it in FSocket.
		FClientSocket = new TElSocket();
		TElBuiltinClientTCPForwardingSSHSubsystemHandler handler = this;
		((TElBuiltinTCPForwardingSSHSubsystemHandler) handler).FSocket = handler.FClientSocket;
	}

	/*javadestructor*/
	@Override
	protected void nFinalize() {
		// The holder lets freeAndNil replace the reference, and the field is read back from it.
		Object[] holder = new Object[1];
		holder[0] = FClientSocket;
		SBUtils.freeAndNil(holder);
		FClientSocket = (TElSocket) holder[0];
		// Clears the base alias so it no longer refers to the released socket.
		super.FSocket = null;
	}

	public TElBuiltinClientTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed) {
		super(Connection, Delayed);
	}
	
	public TElBuiltinClientTCPForwardingSSHSubsystemHandler() {
		super();
	}

	/**
	 * Target of the reflective create. The class argument is ignored and this class is always
	 * built.
	 */
	public static TElBuiltinClientTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c, TElSSHTunnelConnection Connection, boolean Delayed) {
		TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinClientTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ with parameter types (Class,
	 * TElSSHTunnelConnection, boolean) on c. It deep-copies the bound wrapper into procVar and
	 * invokes it with the connection and the delay flag.
	 */
	public static TElBuiltinClientTCPForwardingSSHSubsystemHandler create(Class c, TElSSHTunnelConnection Connection, boolean Delayed) {
		CreateArgsProcVar procVar = new CreateArgsProcVar();
		TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
		Class[] argTypes = new Class[3];
		Class[] argTypesRef = argTypes;
		argTypesRef[0] = Class.class;
		argTypesRef[1] = TElSSHTunnelConnection.class;
		argTypesRef[2] = boolean.class;
		((CreateArgsProcVar) new CreateArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = ((CreateArgsProcVar) procVar).invoke(Connection, Delayed);
		return result;
	}

	public static TElBuiltinClientTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c) {
		TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
		result = new TElBuiltinClientTCPForwardingSSHSubsystemHandler();
		return result;
	}

	/**
	 * Same dispatch as above, but for the overload whose only parameter is the class.
	 */
	public static TElBuiltinClientTCPForwardingSSHSubsystemHandler create(Class c) {
		CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
		TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		((CreateNoArgsProcVar) new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = ((CreateNoArgsProcVar) procVar).invoke();
		return result;
	}
	public static void fpc_init_typed_consts_helper() {
		;
	}

	/**
	 * Typed wrapper over a reflective method reference whose result is cast to this handler type.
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
		 * Boxes the two arguments into an Object array in declaration order before the reflective
		 * call.
		 */
		public final TElBuiltinClientTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed) {
			TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
			Object[] args = new Object[2];
			Object[] argsRef = args;
			argsRef[0] = Connection;
			argsRef[1] = Delayed;
			result = (TElBuiltinClientTCPForwardingSSHSubsystemHandler) invokeObjectFunc(args);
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
		 * Calls the bound method with an empty argument array.
		 */
		public final TElBuiltinClientTCPForwardingSSHSubsystemHandler invoke() {
			TElBuiltinClientTCPForwardingSSHSubsystemHandler result = null;
			Object[] args = new Object[0];
			Object[] argsRef = args;
			result = (TElBuiltinClientTCPForwardingSSHSubsystemHandler) invokeObjectFunc(args);
			return result;
		}
	}

}
