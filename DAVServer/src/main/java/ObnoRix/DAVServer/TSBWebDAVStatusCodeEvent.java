/*
 * Wraps a bound handler that receives the sender, a TSBInteger status-code holder and the HTTP
 * server request and response parameters, exposing it through one typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVStatusCodeEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVStatusCodeEventCallback(TObject Sender, TSBInteger StatusCode, TElHTTPServerRequestParams ReqParams, TElHTTPServerResponseParams RespParams);
   }

   public TSBWebDAVStatusCodeEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVStatusCodeEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVStatusCodeEvent() {
   }

   /**
    * Packs the four arguments in Callback order, with the status code second and the request
    * before the response, then delegates to the inherited invokeObjectFunc.
    */
   public final void invoke(TObject Sender, TSBInteger StatusCode, TElHTTPServerRequestParams ReqParams, TElHTTPServerResponseParams RespParams) {
      Object[] args = new Object[]{Sender, StatusCode, ReqParams, RespParams};
      this.invokeObjectFunc(args);
   }

   /**
    * The Class array must keep the request-params type before the response-params type, matching
    * the Callback method; swapping them would break the binding.
    */
   public TSBWebDAVStatusCodeEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVStatusCodeEventCallback", new Class[]{TObject.class, TSBInteger.class, TElHTTPServerRequestParams.class, TElHTTPServerResponseParams.class}).method.fpcDeepCopy(this.method);
   }
}
