/*
 * Wraps a bound handler that receives the sender, the HTTP server request parameters and a
 * TElMemoryStream, exposing it through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVRequestEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVRequestEventCallback(TObject Sender, TElHTTPServerRequestParams Params, TElMemoryStream Data);
   }

   public TSBWebDAVRequestEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVRequestEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVRequestEvent() {
   }

   /**
    * The three arguments go into the array in the same order as the Callback parameters and the
    * Class array used at binding, then go to invokeObjectFunc.
    */
   public final void invoke(TObject Sender, TElHTTPServerRequestParams Params, TElMemoryStream Data) {
      Object[] args = new Object[]{Sender, Params, Data};
      this.invokeObjectFunc(args);
   }

   /**
    * The Class array pairs with the string name; both must be edited together if the Callback
    * signature changes.
    */
   public TSBWebDAVRequestEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVRequestEventCallback", new Class[]{TObject.class, TElHTTPServerRequestParams.class, TElMemoryStream.class}).method.fpcDeepCopy(this.method);
   }
}
