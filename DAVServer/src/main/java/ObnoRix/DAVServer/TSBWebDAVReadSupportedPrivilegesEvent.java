/*
 * Wraps a bound handler for supported-privilege reads with the same four parameters as the
 * privilege-read event, exposed through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVReadSupportedPrivilegesEvent extends FpcBaseProcVarType {
   public interface Callback {
      /**
       * The callback method name differs from the privilege-read Callback's, so one class can
       * implement both interfaces even though the parameter lists are identical.
       */
      void tsbWebDAVReadSupportedPrivilegesEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBInteger Privileges);
   }

   public TSBWebDAVReadSupportedPrivilegesEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVReadSupportedPrivilegesEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVReadSupportedPrivilegesEvent() {
   }

   /**
    * Arguments are boxed in Callback order (Sender, URL, Principal, Privileges) before the
    * inherited invokeObjectFunc is called.
    */
   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBInteger Privileges) {
      Object[] args = new Object[]{Sender, URL, Principal, Privileges};
      this.invokeObjectFunc(args);
   }

   public TSBWebDAVReadSupportedPrivilegesEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVReadSupportedPrivilegesEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipal.class, TSBInteger.class}).method.fpcDeepCopy(this.method);
   }
}
