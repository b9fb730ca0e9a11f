/*
 * Wraps a bound transfer-finished handler whose only argument is the sender, fired through a typed
 * invoke.
 */
package ObnoRix.DAVServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVTransferFinishedEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVTransferFinishedEventCallback(TObject Sender);
   }

   public TSBWebDAVTransferFinishedEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVTransferFinishedEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVTransferFinishedEvent() {
   }

   /**
    * Even with one argument, a one-element array is built, because invokeObjectFunc takes its
    * arguments as an Object array.
    */
   public final void invoke(TObject Sender) {
      Object[] args = new Object[]{Sender};
      this.invokeObjectFunc(args);
   }

   /**
    * The single-entry Class array has to match the one-parameter Callback method for the binding
    * to find it.
    */
   public TSBWebDAVTransferFinishedEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVTransferFinishedEventCallback", new Class[]{TObject.class}).method.fpcDeepCopy(this.method);
   }
}
