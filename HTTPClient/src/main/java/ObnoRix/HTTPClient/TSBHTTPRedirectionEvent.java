/*
 * Wraps the redirection handler as a callable procedure variable, bound like the other events
 * through a method name and parameter types, a TMethod or a Callback. The old URL goes in as a
 * plain string. The new URL and the permission go in as holder objects, so the caller reads the
 * handler's answer from them after invoke returns.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks the owner about a redirection from OldURL to NewURL, which the handler may change, and
 * whether to follow it (AllowRedirection).
 */
public final class TSBHTTPRedirectionEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection)
	{
		// The slots follow the Callback's parameter order. NewURL and AllowRedirection are passed
		// as the holders themselves, not their contents, so the handler's changes reach the
		// caller.
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = OldURL;
		args[2] = NewURL;
		args[3] = AllowRedirection;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBHTTPRedirectionEventCallback(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection);
	}

	public TSBHTTPRedirectionEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBHTTPRedirectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPRedirectionEvent()
	{
		super();
	}

	public TSBHTTPRedirectionEvent(Callback intf)
	{
		// The names and classes must match the Callback method signature exactly.
		super(intf, "tSBHTTPRedirectionEventCallback", new Class[] { TObject.class, String.class, TSBString.class, TSBBoolean.class });
	}
}
