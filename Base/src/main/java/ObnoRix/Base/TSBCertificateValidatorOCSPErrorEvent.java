/*
 * Calls one handler with five arguments describing an OCSP failure, the OCSP client among them,
 * and discards its result. The handler is bound by Callback interface, by object and method name,
 * or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Reports an OCSP problem met by the validator (ErrorCode 2001..2005).
 */
public final class TSBCertificateValidatorOCSPErrorEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, String Location, TElOCSPClient Client, int ErrorCode)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = Location;
		args[3] = Client;
		// ErrorCode is boxed to an Integer to fit the Object array.
		args[4] = ErrorCode;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCertificateValidatorOCSPErrorEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, String Location, TElOCSPClient Client, int ErrorCode);
	}

	public TSBCertificateValidatorOCSPErrorEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateValidatorOCSPErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateValidatorOCSPErrorEvent()
	{
		super();
	}

	public TSBCertificateValidatorOCSPErrorEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = String.class;
		paramTypes[3] = TElOCSPClient.class;
		// Integer.TYPE matches the primitive int parameter of the callback in the lookup.
		paramTypes[4] = Integer.TYPE;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCertificateValidatorOCSPErrorEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
