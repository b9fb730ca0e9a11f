/*
 * Wraps a handler that receives a sender, an authentication request element and a string holder as
 * a callable event object. It can be bound through a target and method name, a TMethod, or a
 * Callback implementation.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.TSBString;
import ObnoRix.SAMLCommon.TElSAMLAuthnRequestElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChooseAuthnContext extends FpcBaseProcVarType 
{
	public TSBSAMLChooseAuthnContext(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLChooseAuthnContext(TMethod meth) { super(meth); }
	public TSBSAMLChooseAuthnContext() { }
	/**
	 * invoke returns nothing, so any value the handler chooses can only come back through the
	 * AuthnContextClassRef object passed in.
	 */
	public void invoke(TObject Sender, TElSAMLAuthnRequestElement Request, TSBString AuthnContextClassRef) 
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Request;
		args[2] = AuthnContextClassRef;
		this.invokeObjectFunc(args);
	}

	public interface Callback 
	{
		void tsbsamlChooseAuthnContextCallback(TObject Sender, TElSAMLAuthnRequestElement Request, TSBString AuthnContextClassRef);
	}

	public TSBSAMLChooseAuthnContext(Callback callback) 
	{
		// The method name and the three classes must match the Callback method exactly for the
		// binding to resolve.
		super(callback, "tsbsamlChooseAuthnContextCallback", new Class[] { TObject.class, TElSAMLAuthnRequestElement.class, TSBString.class });
	}

}
