/*
 * Wraps a handler that receives a sender, an IdP session and a string holder for a name ID policy
 * format as a callable event object. It can be bound through a target and method name, a TMethod,
 * or a Callback implementation.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChooseNameIDPolicyFormatEvent extends FpcBaseProcVarType 
{
	public TSBSAMLChooseNameIDPolicyFormatEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLChooseNameIDPolicyFormatEvent(TMethod meth) { super(meth); }
	public TSBSAMLChooseNameIDPolicyFormatEvent() { }
	/**
	 * invoke returns nothing, so any format the handler picks can only reach the caller through
	 * the NameIDPolicy object or through the session.
	 */
	public void invoke(TObject Sender, TElSAMLIDPSession Session, TSBString NameIDPolicy) 
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Session;
		args[2] = NameIDPolicy;
		this.invokeObjectFunc(args);
	}

	public interface Callback 
	{
		void tsbsamlChooseNameIDPolicyFormatEventCallback(TObject Sender, TElSAMLIDPSession Session, TSBString NameIDPolicy);
	}

	public TSBSAMLChooseNameIDPolicyFormatEvent(Callback callback) 
	{
		// The base class binds by this name and these parameter classes, which must stay in step
		// with the Callback method.
		super(callback, "tsbsamlChooseNameIDPolicyFormatEventCallback", new Class[] { TObject.class, TElSAMLIDPSession.class, TSBString.class });
	}

}
