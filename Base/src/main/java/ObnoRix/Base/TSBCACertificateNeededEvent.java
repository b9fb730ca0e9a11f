/*
 * Calls one handler with a sender and a certificate and returns the certificate the handler gives
 * back. The handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the CA certificate of a certificate that the validator could not find anywhere; returns it or null.
 */
public final class TSBCACertificateNeededEvent extends FpcBaseProcVarType
{
	/**
	 * Sender is typed as TObject, not as the validator, so any object may raise this event.
	 */
	public final TElX509Certificate invoke(TObject Sender, TElX509Certificate Certificate)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Certificate;
		// A null from the handler comes back as null.
		return (TElX509Certificate)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElX509Certificate tsbCACertificateNeededEventCallback(TObject Sender, TElX509Certificate Certificate);
	}

	public TSBCACertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCACertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCACertificateNeededEvent()
	{
		super();
	}

	public TSBCACertificateNeededEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElX509Certificate.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCACertificateNeededEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
