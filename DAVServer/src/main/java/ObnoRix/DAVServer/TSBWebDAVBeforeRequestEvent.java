/*
 * Wraps a handler for the before-request event and calls it through invoke. The handler can be
 * bound as an object with a method name and parameter classes, as a TMethod, or as a Callback
 * implementation.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVBeforeRequestEvent extends FpcBaseProcVarType {
	public TSBWebDAVBeforeRequestEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVBeforeRequestEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVBeforeRequestEvent() {
	}
	
	/**
	 * Accept, StatusCode and ReasonPhrase are passed as the caller's own object references, so
	 * whatever state the handler leaves in them is seen by the caller once the call returns.
	 */
	public final void invoke(final TObject Sender, final TElHTTPServerRequestParams Params, final TSBBoolean Accept, final TSBInteger StatusCode, final TSBString ReasonPhrase) {
		super.invokeObjectFunc(new Object[] {Sender, Params, Accept, StatusCode, ReasonPhrase});
	}
	
	public TSBWebDAVBeforeRequestEvent(final TSBWebDAVBeforeRequestEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVBeforeRequestEventCallback",
			new Class[] {TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class, TSBInteger.class, TSBString.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVBeforeRequestEventCallback(final TObject Sender, final TElHTTPServerRequestParams Params, final TSBBoolean Accept, final TSBInteger StatusCode, final TSBString ReasonPhrase);
	}
}
