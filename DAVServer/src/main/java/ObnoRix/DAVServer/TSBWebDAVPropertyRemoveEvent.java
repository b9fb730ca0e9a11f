/*
 * Wraps a bound handler for removing a named WebDAV property, so callers can fire it through one
 * typed invoke with the sender, URL, namespace, name and a TSBBoolean success holder.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyRemoveEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVPropertyRemoveEventCallback(TObject Sender, String URL, String NS, String Name, TSBBoolean Success);
   }

   public TSBWebDAVPropertyRemoveEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVPropertyRemoveEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVPropertyRemoveEvent() {
   }

   /**
    * Boxes the five arguments into an array in the Callback's parameter order and passes them to
    * the inherited invokeObjectFunc. That order must match the Class array used for binding.
    */
   public final void invoke(TObject Sender, String URL, String NS, String Name, TSBBoolean Success) {
      Object[] args = new Object[]{Sender, URL, NS, Name, Success};
      this.invokeObjectFunc(args);
   }

   public TSBWebDAVPropertyRemoveEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVPropertyRemoveEventCallback", new Class[]{TObject.class, String.class, String.class, String.class, TSBBoolean.class}).method.fpcDeepCopy(this.method);
   }
}
