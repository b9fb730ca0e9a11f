/*
 * Wraps a bound handler and calls it with the validated certificate, its validator, the validity
 * and a reason code. A handler can come from an object and a method name, from a TMethod, or from
 * a Callback implementation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired after the XAdES processor validated a certificate, with the outcome and its reason.
 */
public final class TSBXAdESAfterCertificateValidateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason)
	{
		// The slots follow the handler's parameter order, and Reason is boxed to an Integer.
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CertValidator;
		args[3] = Validity;
		args[4] = Reason;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESAfterCertificateValidateEventCallback(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason);
	}

	public TSBXAdESAfterCertificateValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESAfterCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESAfterCertificateValidateEvent()
	{
		super();
	}

	public TSBXAdESAfterCertificateValidateEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509CertificateValidator.class;
		paramTypes[3] = TSBCertificateValidity.class;
		// Integer.TYPE, not Integer.class, so the lookup matches the int parameter of the
		// callback.
		paramTypes[4] = Integer.TYPE;
		// The name string must match the Callback method exactly; the resolved binding is then
		// deep-copied into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESAfterCertificateValidateEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
