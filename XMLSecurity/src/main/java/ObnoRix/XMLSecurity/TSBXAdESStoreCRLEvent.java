/*
 * Wraps a handler that is given the sender and a CRL and answers with a string. Invoke returns
 * that string, as described above.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Offers a CRL referenced by the signature for storing elsewhere; returns the URI it was stored at, or an empty string.
 */
public final class TSBXAdESStoreCRLEvent extends FpcBaseProcVarType
{
	public final String invoke(TObject Sender, TElCertificateRevocationList CRL)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = CRL;
		// The cast accepts a String or null; any other return type throws ClassCastException.
		return (String) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public String tsbXAdESStoreCRLEventCallback(TObject Sender, TElCertificateRevocationList CRL);
	}

	public TSBXAdESStoreCRLEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESStoreCRLEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESStoreCRLEvent()
	{
		super();
	}

	public TSBXAdESStoreCRLEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElCertificateRevocationList.class;
		// The Callback method name must match this string exactly; the resolved binding is
		// deep-copied into this.method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESStoreCRLEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
