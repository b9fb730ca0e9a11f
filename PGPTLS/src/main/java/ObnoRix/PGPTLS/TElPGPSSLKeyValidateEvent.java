/*
 * Wraps a method pointer as a key-validation event. The handler receives the sender, a public key
 * and an incoming validity, and returns the validity to use. It can be bound from an instance and
 * method name, from a TMethod, or from a Callback, and invoke forwards its arguments through
 * invokeObjectFunc.
 */
package ObnoRix.PGPTLS;

import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TSBPGPSignatureValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElPGPSSLKeyValidateEvent extends FpcBaseProcVarType {
	
	public TElPGPSSLKeyValidateEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst,methodName,argTypes);
	}
	
	public TElPGPSSLKeyValidateEvent(TMethod meth) {
		super(meth);
	}
	
	public TElPGPSSLKeyValidateEvent()
	{
	}
	
	public final TSBPGPSignatureValidity invoke(final TObject Sender, final TElPGPPublicKey Key, final TSBPGPSignatureValidity Validity) {
		// The svValid starting value is always replaced by the cast result of the handler call.
		TSBPGPSignatureValidity result = TSBPGPSignatureValidity.svValid;
		Object[] args = new Object[3];
		args[0]=Sender;
		args[1]=Key;
		args[2]=Validity;
		result=(TSBPGPSignatureValidity)this.invokeObjectFunc(args);
		return result;
	}

	public interface Callback {

		TSBPGPSignatureValidity tElPGPSSLKeyValidateEventCallback(TObject Sender, TElPGPPublicKey Key, final TSBPGPSignatureValidity Validity);
	}


	/**
	 * Unlike the key-find event, this constructor does not wrap reflection failures, so they
	 * propagate as thrown.
	 */
	public TElPGPSSLKeyValidateEvent(Callback intf) {
		new FpcBaseProcVarType(intf,"tElPGPSSLKeyValidateEventCallback",new Class[] {
		TObject.class,TElPGPPublicKey.class,TSBPGPSignatureValidity.class}).method.fpcDeepCopy(this.method);
	}
	
}
