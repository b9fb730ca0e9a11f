/*
 * Wraps a bound handler for marking a URL as a calendar for a principal, with the same parameter
 * shape as the address-book event, exposed through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVSetAsCalendarEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVSetAsCalendarEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBBoolean Success);
   }

   /**
    * inst is typed Object, so any object with a matching method name and parameter types can be
    * bound; it need not implement Callback.
    */
   public TSBWebDAVSetAsCalendarEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVSetAsCalendarEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVSetAsCalendarEvent() {
   }

   /**
    * The array order (Sender, URL, Principal, Success) must match the types used when binding.
    */
   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBBoolean Success) {
      Object[] args = new Object[]{Sender, URL, Principal, Success};
      this.invokeObjectFunc(args);
   }

   public TSBWebDAVSetAsCalendarEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVSetAsCalendarEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipal.class, TSBBoolean.class}).method.fpcDeepCopy(this.method);
   }
}
