/*
 * Holds a handler for the validator's notification after a certificate is checked against one CA.
 * invoke packs the validator, certificate, CA certificate and params into a four-element array for
 * the inherited dispatcher. The Callback constructor binds an interface implementation to the
 * named method.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator after a certificate has been validated against one CA; the handler may change the result and whether validation goes on (Params).
 */
public final class TSBAfterCertificateValidationEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElAfterCertificateValidationEventParams Params)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		// The params object is passed by reference, so changes the handler makes are visible to
		// the caller after invoke.
		args[3] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbAfterCertificateValidationEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElAfterCertificateValidationEventParams Params);
	}

	public TSBAfterCertificateValidationEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBAfterCertificateValidationEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBAfterCertificateValidationEvent()
	{
		super();
	}

	public TSBAfterCertificateValidationEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TElAfterCertificateValidationEventParams.class;
		// The delegate exists only to build a bound method record, which is copied into this
		// event's own method so that invoke calls the callback.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbAfterCertificateValidationEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
