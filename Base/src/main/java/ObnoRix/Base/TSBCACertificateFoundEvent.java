/*
 * Calls one handler with five arguments and discards its result. The handler answers through the
 * TSBBoolean it is given, and the caller reads that after invoke returns.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired for each CA certificate candidate the validator finds; setting Proceed to false drops the candidate.
 */
public final class TSBCACertificateFoundEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, boolean Trusted, TSBBoolean Proceed)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		// Trusted is boxed to a Boolean for the Object array.
		args[3] = Trusted;
		// Proceed is the handler's way back: the handler sets Proceed.value, and the caller reads
		// it after the call.
		args[4] = Proceed;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCACertificateFoundEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, boolean Trusted, TSBBoolean Proceed);
	}

	public TSBCACertificateFoundEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCACertificateFoundEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCACertificateFoundEvent()
	{
		super();
	}

	public TSBCACertificateFoundEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		// Boolean.TYPE matches the primitive boolean parameter of the callback in the method
		// lookup.
		paramTypes[3] = Boolean.TYPE;
		paramTypes[4] = TSBBoolean.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCACertificateFoundEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
