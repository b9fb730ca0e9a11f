/*
 * Holds a handler for the validator's after-processing notification for one chain certificate.
 * invoke passes the validator, the certificate and the params object as a three-element array to
 * the inherited dispatcher. The Callback constructor binds an interface implementation by name and
 * parameter types.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator after a certificate of the chain has been processed; the handler may change the result and whether validation goes on (Params).
 */
public final class TSBAfterCertificateProcessingEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElAfterCertificateProcessingEventParams Params)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Certificate;
		// Params goes by reference, so whatever the handler sets on it is seen by the caller once
		// invoke returns.
		args[2] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbAfterCertificateProcessingEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElAfterCertificateProcessingEventParams Params);
	}

	public TSBAfterCertificateProcessingEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBAfterCertificateProcessingEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBAfterCertificateProcessingEvent()
	{
		super();
	}

	public TSBAfterCertificateProcessingEvent(Callback intf)
	{
		// These three types, in this order, must match the Callback method's signature for the
		// binding.
		Class[] paramTypes = new Class[3];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElAfterCertificateProcessingEventParams.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbAfterCertificateProcessingEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
