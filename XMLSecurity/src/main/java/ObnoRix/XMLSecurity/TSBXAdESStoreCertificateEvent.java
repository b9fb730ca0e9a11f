/*
 * Wraps a handler that is given the sender and a certificate and answers with a string. Invoke
 * hands that string back to whoever fired the event.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Offers a certificate referenced by the signature for storing elsewhere; returns the URI it was stored at, or an empty string.
 */
public final class TSBXAdESStoreCertificateEvent extends FpcBaseProcVarType
{
	public final String invoke(TObject Sender, TElX509Certificate Certificate)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Certificate;
		// The cast accepts a String or null from the handler; any other type throws
		// ClassCastException.
		return (String) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public String tsbXAdESStoreCertificateEventCallback(TObject Sender, TElX509Certificate Certificate);
	}

	public TSBXAdESStoreCertificateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESStoreCertificateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESStoreCertificateEvent()
	{
		super();
	}

	public TSBXAdESStoreCertificateEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElX509Certificate.class;
		// The lookup uses this exact name and the two types, and the binding found is deep-copied
		// into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESStoreCertificateEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
