/*
 * Mirrors the request event for the response side: a bound handler that receives the sender, the
 * HTTP server response parameters and a TElMemoryStream, called through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVResponseEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVResponseEventCallback(TObject Sender, TElHTTPServerResponseParams Params, TElMemoryStream Data);
   }

   public TSBWebDAVResponseEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVResponseEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVResponseEvent() {
   }

   /**
    * Builds the argument array in Callback order (Sender, Params, Data) and passes it to the
    * inherited invokeObjectFunc.
    */
   public final void invoke(TObject Sender, TElHTTPServerResponseParams Params, TElMemoryStream Data) {
      Object[] args = new Object[]{Sender, Params, Data};
      this.invokeObjectFunc(args);
   }

   /**
    * The name string is not checked against the interface by the compiler, so a typo here shows up
    * only at run time.
    */
   public TSBWebDAVResponseEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVResponseEventCallback", new Class[]{TObject.class, TElHTTPServerResponseParams.class, TElMemoryStream.class}).method.fpcDeepCopy(this.method);
   }
}
