/*
 * Wraps the handler for a cookie the server set as a callable procedure variable. The constructors
 * bind it to a method given by object, name and parameter types, to a TMethod, to nothing, or to a
 * Callback. invoke packs its arguments and hands them to the base class.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands on a cookie the server set (the value of a Set-Cookie header).
 */
public final class TSBHTTPCookieEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String Cookie)
	{
		// The array's order, Sender then Cookie, matches the bound method's parameter list.
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Cookie;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBHTTPCookieEventCallback(TObject Sender, String Cookie);
	}

	public TSBHTTPCookieEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBHTTPCookieEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPCookieEvent()
	{
		super();
	}

	public TSBHTTPCookieEvent(Callback intf)
	{
		// The method name and parameter types here must match the Callback method exactly.
		super(intf, "tSBHTTPCookieEventCallback", new Class[] { TObject.class, String.class });
	}
}
