/*
 * Event type for the step after authorization. It holds a handler built from a Callback, a named
 * method or a TMethod, and invoke calls that handler with the sender, the request parameters and a
 * TSBBoolean for the acceptance result.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPAfterAuthorizationEvent extends FpcBaseProcVarType
{
	public TSBHTTPAfterAuthorizationEvent() {}

	public TSBHTTPAfterAuthorizationEvent(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}

	public TSBHTTPAfterAuthorizationEvent(TMethod meth) {super(meth);}

	public interface Callback 
	{
		void tsbhttpAfterAuthorizationEventCallback(TObject Sender,TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted);
	}

	/**
	 * The arguments are packed in the order of the Callback parameters that the constructor below
	 * registers by name.
	 */
	public final void invoke(TObject Sender,TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = RequestInfo;
		args[2] = Accepted;
		invokeObjectFunc(args);
	}

	public TSBHTTPAfterAuthorizationEvent(Callback callback) 
	{
		super(callback, "tsbhttpAfterAuthorizationEventCallback", new Class[]{TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class});
	}

}
