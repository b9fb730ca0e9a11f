/*
 * Holds a handler for the validator's notification after an OCSP response was used for a
 * certificate. invoke passes the validator, certificate, CA certificate and response as one array
 * to the inherited dispatcher. The Callback constructor binds an interface implementation.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired by the certificate validator after it has checked a certificate against an OCSP response.
 */
public final class TSBAfterOCSPResponseUseEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response)
	{
		// Slots follow the callback's parameter order, so changing one requires changing the type
		// list in the Callback constructor too.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = Response;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbAfterOCSPResponseUseEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response);
	}

	public TSBAfterOCSPResponseUseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBAfterOCSPResponseUseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBAfterOCSPResponseUseEvent()
	{
		super();
	}

	public TSBAfterOCSPResponseUseEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TElOCSPResponse.class;
		// Binding goes through a temporary delegate whose method record is copied into this event.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbAfterOCSPResponseUseEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
