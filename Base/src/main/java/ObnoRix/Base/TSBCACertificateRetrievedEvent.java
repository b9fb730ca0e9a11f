/*
 * Calls one handler with five arguments and discards its result. The handler is bound by Callback
 * interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired when the validator has downloaded a CA certificate.
 */
public final class TSBCACertificateRetrievedEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElX509Certificate CACertificate)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = NameType;
		args[3] = Location;
		// The downloaded CA certificate is the last argument, after the certificate it belongs to
		// and the location it came from.
		args[4] = CACertificate;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCACertificateRetrievedEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElX509Certificate CACertificate);
	}

	public TSBCACertificateRetrievedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCACertificateRetrievedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCACertificateRetrievedEvent()
	{
		super();
	}

	public TSBCACertificateRetrievedEvent(Callback intf)
	{
		// These types are in the order of args in invoke; the callback is looked up by this name
		// and this exact list.
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TSBGeneralName.class;
		paramTypes[3] = String.class;
		paramTypes[4] = TElX509Certificate.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCACertificateRetrievedEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
