/*
 * Wraps a handler that is given the sender and an OCSP response and answers with a string. Invoke
 * hands that string back to the caller.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Offers an OCSP response referenced by the signature for storing elsewhere; returns the URI it was stored at, or an empty string.
 */
public final class TSBXAdESStoreOCSPResponseEvent extends FpcBaseProcVarType
{
	public final String invoke(TObject Sender, TElOCSPResponse OCSPResponse)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = OCSPResponse;
		// The cast accepts a String or null from the handler; any other type throws
		// ClassCastException.
		return (String) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public String tsbXAdESStoreOCSPResponseEventCallback(TObject Sender, TElOCSPResponse OCSPResponse);
	}

	public TSBXAdESStoreOCSPResponseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESStoreOCSPResponseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESStoreOCSPResponseEvent()
	{
		super();
	}

	public TSBXAdESStoreOCSPResponseEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElOCSPResponse.class;
		// The lookup uses this exact name and the two types, and the binding found is deep-copied
		// into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESStoreOCSPResponseEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
