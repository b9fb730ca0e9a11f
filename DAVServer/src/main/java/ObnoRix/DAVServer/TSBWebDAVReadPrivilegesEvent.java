/*
 * Wraps a bound privilege-read handler taking the sender, a URL, a TElWebDAVPrincipal and a
 * TSBInteger Privileges holder, callable through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVReadPrivilegesEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVReadPrivilegesEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBInteger Privileges);
   }

   public TSBWebDAVReadPrivilegesEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVReadPrivilegesEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVReadPrivilegesEvent() {
   }

   /**
    * Builds the argument array in Callback parameter order and hands it to the inherited
    * invokeObjectFunc.
    */
   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBInteger Privileges) {
      Object[] args = new Object[]{Sender, URL, Principal, Privileges};
      this.invokeObjectFunc(args);
   }

   /**
    * The Class array here must list the same four types, in the same order, as the Callback
    * method, or the binding will not match it.
    */
   public TSBWebDAVReadPrivilegesEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVReadPrivilegesEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipal.class, TSBInteger.class}).method.fpcDeepCopy(this.method);
   }
}
