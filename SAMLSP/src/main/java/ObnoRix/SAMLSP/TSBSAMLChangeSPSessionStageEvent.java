/*
 * Wraps, as an FpcBaseProcVarType, a callback taking a sender, an SP session and a stage. invoke
 * packs the three arguments into an Object array in that order and passes it to invokeObjectFunc.
 * The Callback constructor builds a proc var bound by name and argument types to the interface's
 * single method.
 */
package ObnoRix.SAMLSP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChangeSPSessionStageEvent extends FpcBaseProcVarType {
	public TSBSAMLChangeSPSessionStageEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBSAMLChangeSPSessionStageEvent(TMethod meth) {
		super(meth);
	}

	public TSBSAMLChangeSPSessionStageEvent() {
		super();
	}

	public void invoke(TObject Sender, TElSAMLSPSession Session, TSBSAMLSPStage Stage) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Session;
		args[2] = Stage;
		invokeObjectFunc(args);
	}

	/**
	 * argTypes lists the same three types, in the same order, as the Callback method and the array
	 * built by invoke.
	 */
	public TSBSAMLChangeSPSessionStageEvent(Callback __intf) {
		Class[] argTypes = new Class[3];
		argTypes[0] = TObject.class;
		argTypes[1] = TElSAMLSPSession.class;
		argTypes[2] = TSBSAMLSPStage.class;
		FpcBaseProcVarType callbackProc;
		callbackProc = new FpcBaseProcVarType(__intf, "tsbsamlChangeSPSessionStageEventCallback", argTypes);
		callbackProc.method.fpcDeepCopy(super.method);
	}

	public interface Callback {
		void tsbsamlChangeSPSessionStageEventCallback(TObject Sender, TElSAMLSPSession Session,
				TSBSAMLSPStage Stage);
	}
}
