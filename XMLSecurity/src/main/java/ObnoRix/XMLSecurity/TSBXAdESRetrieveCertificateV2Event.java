/*
 * Wraps a handler that receives the sender, a URI, a TElXMLCertIDV2 and a params object to fill.
 * It differs from TSBXAdESRetrieveCertificateEvent only in the CertID type and the callback name,
 * and shares that event's params class.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the certificate a CertID of XAdES 1.4.1 names; the handler fills Params.
 */
public final class TSBXAdESRetrieveCertificateV2Event extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String URI, TElXMLCertIDV2 CertID, TElXAdESRetrieveCertificateEventParams Params)
	{
		// The order must stay sender, URI, CertID, Params, as in paramTypes below.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = URI;
		args[2] = CertID;
		args[3] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESRetrieveCertificateV2EventCallback(TObject Sender, String URI, TElXMLCertIDV2 CertID, TElXAdESRetrieveCertificateEventParams Params);
	}

	public TSBXAdESRetrieveCertificateV2Event(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESRetrieveCertificateV2Event(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESRetrieveCertificateV2Event()
	{
		super();
	}

	public TSBXAdESRetrieveCertificateV2Event(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TObject.class;
		paramTypes[1] = String.class;
		paramTypes[2] = TElXMLCertIDV2.class;
		paramTypes[3] = TElXAdESRetrieveCertificateEventParams.class;
		// The lookup uses this exact name with TElXMLCertIDV2, so a handler written for the other
		// CertID type does not bind here.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESRetrieveCertificateV2EventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
