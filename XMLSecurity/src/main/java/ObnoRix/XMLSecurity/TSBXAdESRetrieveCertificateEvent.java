/*
 * Wraps a handler that receives the sender, a URI, the CertID and a params object to fill. Invoke
 * returns nothing, so the handler's answer can only come back through Params.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the certificate a CertID names (URI may be empty); the handler fills Params.
 */
public final class TSBXAdESRetrieveCertificateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String URI, TElXMLCertID CertID, TElXAdESRetrieveCertificateEventParams Params)
	{
		// The order must stay sender, URI, CertID, Params, matching the four types bound in the
		// Callback constructor.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = URI;
		args[2] = CertID;
		args[3] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESRetrieveCertificateEventCallback(TObject Sender, String URI, TElXMLCertID CertID, TElXAdESRetrieveCertificateEventParams Params);
	}

	public TSBXAdESRetrieveCertificateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESRetrieveCertificateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESRetrieveCertificateEvent()
	{
		super();
	}

	public TSBXAdESRetrieveCertificateEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TObject.class;
		paramTypes[1] = String.class;
		paramTypes[2] = TElXMLCertID.class;
		paramTypes[3] = TElXAdESRetrieveCertificateEventParams.class;
		// The method is found by this exact name and those types, and its binding is deep-copied
		// into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESRetrieveCertificateEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
