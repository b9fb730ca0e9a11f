/*
 * Wraps a handler that receives the sender, a URI, the CRL reference and a params object to fill.
 * Invoke returns nothing, so any result has to travel back in Params.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the CRL a CRLRef names (URI may be empty); the handler fills Params.
 */
public final class TSBXAdESRetrieveCRLEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String URI, TElXMLCRLRef CRLRef, TElXAdESRetrieveCRLEventParams Params)
	{
		// The order must stay sender, URI, CRLRef, Params, as in the paramTypes array of the
		// Callback constructor.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = URI;
		args[2] = CRLRef;
		args[3] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESRetrieveCRLEventCallback(TObject Sender, String URI, TElXMLCRLRef CRLRef, TElXAdESRetrieveCRLEventParams Params);
	}

	public TSBXAdESRetrieveCRLEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESRetrieveCRLEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESRetrieveCRLEvent()
	{
		super();
	}

	public TSBXAdESRetrieveCRLEvent(Callback intf)
	{
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TObject.class;
		paramTypes[1] = String.class;
		paramTypes[2] = TElXMLCRLRef.class;
		paramTypes[3] = TElXAdESRetrieveCRLEventParams.class;
		// Looked up by this exact name and the four types, then deep-copied into this event's
		// method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESRetrieveCRLEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
