/*
 * Calls one handler with four arguments and ignores its result. The handler is bound by Callback
 * interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator before a certificate of the chain is processed.
 */
public final class TSBBeforeCertificateProcessingEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = Validity;
		// Reason is boxed to an Integer to fit the Object array.
		args[3] = Reason;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbBeforeCertificateProcessingEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason);
	}

	public TSBBeforeCertificateProcessingEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBBeforeCertificateProcessingEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBBeforeCertificateProcessingEvent()
	{
		super();
	}

	public TSBBeforeCertificateProcessingEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TSBCertificateValidity.class;
		// Integer.TYPE rather than Integer.class, because the callback takes a primitive int and
		// the method lookup matches exact parameter types.
		paramTypes[3] = Integer.TYPE;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbBeforeCertificateProcessingEventCallback", paramTypes);
		// Copies the delegate's method into this one, so invoke calls the interface method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
