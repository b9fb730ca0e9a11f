/*
 * Wraps a handler that is given the sender and a certificate lookup and supplies the certificate;
 * invoke passes back whatever the handler returned.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for a certificate the processor could not find; returns it, or null.
 */
public final class TSBXAdESCertificateNeededEvent extends FpcBaseProcVarType
{
	public final TElX509Certificate invoke(TObject Sender, TElCertificateLookup Lookup)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Lookup;
		// The handler's result is cast, so it must be a TElX509Certificate or null; any other type
		// throws ClassCastException.
		return (TElX509Certificate) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElX509Certificate tsbXAdESCertificateNeededEventCallback(TObject Sender, TElCertificateLookup Lookup);
	}

	public TSBXAdESCertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESCertificateNeededEvent()
	{
		super();
	}

	public TSBXAdESCertificateNeededEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElCertificateLookup.class;
		// Binding needs the Callback method name verbatim and the two parameter types in order,
		// and the result replaces this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESCertificateNeededEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
