/*
 * Wraps a handler that receives the sender, a URI, the OCSP reference and a params object to fill.
 * Invoke returns nothing, so the response can only come back through Params.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the OCSP response an OCSPRef names; the handler fills Params.
 */
public final class TSBXAdESRetrieveOCSPResponseEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String URI, TElXMLOCSPRef OCSPRef, TElXAdESRetrieveOCSPResponseEventParams Params)
	{
		// The order must stay sender, URI, OCSPRef, Params, matching paramTypes in the Callback
		// constructor.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = URI;
		args[2] = OCSPRef;
		args[3] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESRetrieveOCSPResponseEventCallback(TObject Sender, String URI, TElXMLOCSPRef OCSPRef, TElXAdESRetrieveOCSPResponseEventParams Params);
	}

	public TSBXAdESRetrieveOCSPResponseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESRetrieveOCSPResponseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESRetrieveOCSPResponseEvent()
	{
		super();
	}

	public TSBXAdESRetrieveOCSPResponseEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TObject.class;
		paramTypes[1] = String.class;
		paramTypes[2] = TElXMLOCSPRef.class;
		paramTypes[3] = TElXAdESRetrieveOCSPResponseEventParams.class;
		// Bound by this exact method name and the four types, then deep-copied into this event's
		// method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESRetrieveOCSPResponseEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
