/*
 * Wraps a bound handler and calls it with the certificate about to be validated and its validator.
 * A handler can come from an object and a method name, from a TMethod, or from a Callback.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired before the XAdES processor validates a certificate, so the validator can be set up.
 */
public final class TSBXAdESBeforeCertificateValidateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidator CertValidator)
	{
		// The array order must match the paramTypes built in the Callback constructor.
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CertValidator;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESBeforeCertificateValidateEventCallback(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidator CertValidator);
	}

	public TSBXAdESBeforeCertificateValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESBeforeCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESBeforeCertificateValidateEvent()
	{
		super();
	}

	public TSBXAdESBeforeCertificateValidateEvent(Callback intf)
	{
		Class[] paramTypes = new Class[3];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509CertificateValidator.class;
		// Binds by this exact method name and the three types, so renaming the Callback method
		// without changing the string breaks the binding; the result is then deep-copied into
		// this.method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESBeforeCertificateValidateEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
