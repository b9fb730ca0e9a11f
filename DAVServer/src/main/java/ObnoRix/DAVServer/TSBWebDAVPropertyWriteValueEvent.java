/*
 * Wraps a bound handler for writing a WebDAV property value, giving callers a typed invoke that
 * takes the sender, URL, namespace, name, new value and a TSBBoolean success holder.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyWriteValueEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVPropertyWriteValueEventCallback(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success);
   }

   /**
    * inst is typed Object, so any object's method can be bound by name and parameter types without
    * implementing Callback.
    */
   public TSBWebDAVPropertyWriteValueEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVPropertyWriteValueEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVPropertyWriteValueEvent() {
   }

   /**
    * The six arguments go into the array in the same order as the Callback parameters.
    */
   public final void invoke(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success) {
      Object[] args = new Object[]{Sender, URL, NS, Name, Value, Success};
      this.invokeObjectFunc(args);
   }

   public TSBWebDAVPropertyWriteValueEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVPropertyWriteValueEventCallback", new Class[]{TObject.class, String.class, String.class, String.class, String.class, TSBBoolean.class}).method.fpcDeepCopy(this.method);
   }
}
