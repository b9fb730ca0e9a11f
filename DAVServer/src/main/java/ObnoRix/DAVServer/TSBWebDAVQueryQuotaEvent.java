/*
 * Wraps a bound quota-query handler, letting callers fire it with the sender and two TSBLong
 * holders named Available and Used through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBLong;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVQueryQuotaEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVQueryQuotaEventCallback(TObject Sender, TSBLong Available, TSBLong Used);
   }

   public TSBWebDAVQueryQuotaEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVQueryQuotaEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVQueryQuotaEvent() {
   }

   /**
    * Packs the three arguments in Callback order and delegates to the inherited invokeObjectFunc.
    * Nothing is returned to the caller.
    */
   public final void invoke(TObject Sender, TSBLong Available, TSBLong Used) {
      Object[] args = new Object[]{Sender, Available, Used};
      this.invokeObjectFunc(args);
   }

   /**
    * The name string and Class array are checked against the Callback interface only at run time,
    * so renaming the interface method means editing this string too.
    */
   public TSBWebDAVQueryQuotaEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVQueryQuotaEventCallback", new Class[]{TObject.class, TSBLong.class, TSBLong.class}).method.fpcDeepCopy(this.method);
   }
}
