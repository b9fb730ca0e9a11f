/*
 * Calls one handler with the validator and two certificates and discards its result. The handler
 * is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator before a certificate is validated against one CA.
 */
public final class TSBBeforeCertificateValidationEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Certificate;
		// The CA certificate goes last, matching the third entry of paramTypes and the Callback
		// signature.
		args[2] = CACertificate;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbBeforeCertificateValidationEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate);
	}

	public TSBBeforeCertificateValidationEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBBeforeCertificateValidationEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBBeforeCertificateValidationEvent()
	{
		super();
	}

	public TSBBeforeCertificateValidationEvent(Callback intf)
	{
		Class[] paramTypes = new Class[3];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		// Both certificate parameters share one type, so only their position tells them apart;
		// swapping them would still compile and would exchange the arguments.
		paramTypes[2] = TElX509Certificate.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbBeforeCertificateValidationEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
