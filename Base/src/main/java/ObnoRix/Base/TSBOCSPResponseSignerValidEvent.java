/*
 * Binds a handler that rules on an OCSP response signer and forwards to it the validator, the
 * certificate being checked, its CA, the response, the signer's certificate and the SignerValid
 * holder, in that order. Handlers are bound by name and parameter classes, by TMethod or through
 * Callback.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Asks whether an OCSP response signer whose credentials don't match the CA may be accepted (SignerValid).
 */
public final class TSBOCSPResponseSignerValidEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response, TElX509Certificate SignerCertificate, TSBBoolean SignerValid)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = Response;
		args[4] = SignerCertificate;
		// SignerValid is a holder, so the caller reads the handler's answer back from it once
		// invoke returns.
		args[5] = SignerValid;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbOCSPResponseSignerValidEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response, TElX509Certificate SignerCertificate, TSBBoolean SignerValid);
	}

	public TSBOCSPResponseSignerValidEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBOCSPResponseSignerValidEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBOCSPResponseSignerValidEvent()
	{
		super();
	}

	public TSBOCSPResponseSignerValidEvent(Callback intf)
	{
		// The six classes mirror the Callback method's parameters one for one and in the same
		// order; change both together.
		Class[] paramTypes = new Class[6];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TElOCSPResponse.class;
		paramTypes[4] = TElX509Certificate.class;
		paramTypes[5] = TSBBoolean.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbOCSPResponseSignerValidEventCallback", paramTypes);
		// The delegate's method record is deep-copied into this event's own method, so later
		// invoke calls reach the interface implementation.
		delegate.method.fpcDeepCopy(this.method);
	}
}
