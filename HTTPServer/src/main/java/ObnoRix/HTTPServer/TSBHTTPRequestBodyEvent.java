/*
 * Event type for a request body. It binds a Callback, a named method or a TMethod, and invoke
 * calls the handler with the sender and the request parameters.
 */
package ObnoRix.HTTPServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPRequestBodyEvent extends FpcBaseProcVarType
{
	public TSBHTTPRequestBodyEvent() {}

	public TSBHTTPRequestBodyEvent(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}

	public TSBHTTPRequestBodyEvent(TMethod meth) {super(meth);}

	public interface Callback 
	{
		void tsbhttpRequestBodyEventCallback(TObject Sender,TElHTTPServerRequestParams RequestInfo);
	}

	/**
	 * The order of the argument array must match the parameter types registered in the Callback
	 * constructor.
	 */
	public final void invoke(TObject Sender,TElHTTPServerRequestParams RequestInfo)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = RequestInfo;
		invokeObjectFunc(args);
	}

	public TSBHTTPRequestBodyEvent(Callback callback) 
	{
		super(callback, "tsbhttpRequestBodyEventCallback", new Class[]{TObject.class, TElHTTPServerRequestParams.class});
	}

}
