/*
 * Carries a handler for the validator's after-CRL notification. invoke packs the validator,
 * certificate, CA certificate and CRL into an argument array and passes it to the inherited
 * dispatcher. The Callback constructor binds an interface implementation by method name and
 * parameter types.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator after it has checked a certificate against a CRL.
 */
public final class TSBAfterCRLUseEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCertificateRevocationList CRL)
	{
		// The array order must match the handler's parameter order.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = CRL;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbAfterCRLUseEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCertificateRevocationList CRL);
	}

	public TSBAfterCRLUseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBAfterCRLUseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBAfterCRLUseEvent()
	{
		super();
	}

	public TSBAfterCRLUseEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TElCertificateRevocationList.class;
		// A temporary delegate is bound to the interface method, and its method record is then
		// copied into this event's own, so invoke reaches the callback.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbAfterCRLUseEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
