package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStringList;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands on a header block (its first line the request or status line, then "Name: Value" lines),
 * which the handler may change before it is sent or after it is received.
 */
public final class TSBHTTPHeadersEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElStringList Headers)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Headers;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBHTTPHeadersEventCallback(TObject Sender, TElStringList Headers);
	}

	public TSBHTTPHeadersEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBHTTPHeadersEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPHeadersEvent()
	{
		super();
	}

	public TSBHTTPHeadersEvent(Callback intf)
	{
		super(intf, "tSBHTTPHeadersEventCallback", new Class[] { TObject.class, TElStringList.class });
	}
}
