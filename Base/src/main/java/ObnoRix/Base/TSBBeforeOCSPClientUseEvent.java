/*
 * Lets the validator call one handler with five arguments and take an OCSP client back. The
 * handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Asks which OCSP client the validator uses for a responder location; returns the client (the one offered, another, or null to skip the responder).
 */
public final class TSBBeforeOCSPClientUseEvent extends FpcBaseProcVarType
{
	public final TElOCSPClient invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, String OCSPLocation, TElOCSPClient Client)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = OCSPLocation;
		args[4] = Client;
		// A null returned by the handler passes through as null; a result of any other type throws
		// ClassCastException.
		return (TElOCSPClient)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElOCSPClient tsbBeforeOCSPClientUseEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, String OCSPLocation, TElOCSPClient Client);
	}

	public TSBBeforeOCSPClientUseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBBeforeOCSPClientUseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBBeforeOCSPClientUseEvent()
	{
		super();
	}

	public TSBBeforeOCSPClientUseEvent(Callback intf)
	{
		// Five types in the order of args in invoke, used to find the callback method by name and
		// exact signature.
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = String.class;
		paramTypes[4] = TElOCSPClient.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbBeforeOCSPClientUseEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's own, so invoke reaches the
		// interface.
		delegate.method.fpcDeepCopy(this.method);
	}
}
