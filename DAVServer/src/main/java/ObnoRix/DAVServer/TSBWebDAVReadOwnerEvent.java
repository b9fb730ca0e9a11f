/*
 * Wraps a bound handler that receives the sender, a URL and a TElWebDAVPrincipalParam for an owner
 * read, exposing it through a typed invoke.
 */
package ObnoRix.DAVServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVReadOwnerEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVReadOwnerEventCallback(TObject Sender, String URL, TElWebDAVPrincipalParam Principal);
   }

   /**
    * Binding is by method name and argument types, so inst can be any object with a matching
    * method and does not have to implement Callback.
    */
   public TSBWebDAVReadOwnerEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVReadOwnerEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVReadOwnerEvent() {
   }

   /**
    * The array order (Sender, URL, Principal) must match the Class array given when the method was
    * bound.
    */
   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipalParam Principal) {
      Object[] args = new Object[]{Sender, URL, Principal};
      this.invokeObjectFunc(args);
   }

   public TSBWebDAVReadOwnerEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVReadOwnerEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipalParam.class}).method.fpcDeepCopy(this.method);
   }
}
