/*
 * Wraps, as an FpcBaseProcVarType, a callback receiving a sender, an SP session and a
 * TElSAMLNameIDPolicyElement. invoke passes the three in that order in an Object array to
 * invokeObjectFunc. The Callback constructor creates a proc var naming the interface's method with
 * matching argument types.
 */
package ObnoRix.SAMLSP;

import ObnoRix.SAMLCommon.TElSAMLNameIDPolicyElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChooseNameIDPolicyEvent extends FpcBaseProcVarType {
	public TSBSAMLChooseNameIDPolicyEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBSAMLChooseNameIDPolicyEvent(TMethod meth) {
		super(meth);
	}

	public TSBSAMLChooseNameIDPolicyEvent() {
		super();
	}

	public void invoke(TObject Sender, TElSAMLSPSession Session, TElSAMLNameIDPolicyElement NameIDPolicy) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Session;
		args[2] = NameIDPolicy;
		invokeObjectFunc(args);
	}

	public TSBSAMLChooseNameIDPolicyEvent(Callback __intf) {
		Class[] argTypes = new Class[3];
		argTypes[0] = TObject.class;
		argTypes[1] = TElSAMLSPSession.class;
		argTypes[2] = TElSAMLNameIDPolicyElement.class;
		FpcBaseProcVarType callbackProc;
		// The name given here is the Callback interface's method name, and argTypes mirror its
		// parameter list in order.
		callbackProc = new FpcBaseProcVarType(__intf, "tsbsamlChooseNameIDPolicyEventCallback", argTypes);
		callbackProc.method.fpcDeepCopy(super.method);
	}

	public interface Callback {
		void tsbsamlChooseNameIDPolicyEventCallback(TObject Sender, TElSAMLSPSession Session,
				TElSAMLNameIDPolicyElement NameIDPolicy);
	}
}
