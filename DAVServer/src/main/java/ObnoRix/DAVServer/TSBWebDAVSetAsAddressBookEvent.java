/*
 * Wraps a bound handler for marking a URL as an address book for a principal, letting callers fire
 * it with a TSBBoolean success holder through a typed invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVSetAsAddressBookEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVSetAsAddressBookEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBBoolean Success);
   }

   public TSBWebDAVSetAsAddressBookEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVSetAsAddressBookEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVSetAsAddressBookEvent() {
   }

   /**
    * Boxes the four arguments in Callback parameter order and hands them to the inherited
    * invokeObjectFunc.
    */
   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal, TSBBoolean Success) {
      Object[] args = new Object[]{Sender, URL, Principal, Success};
      this.invokeObjectFunc(args);
   }

   /**
    * Each entry of the Class array lines up with one Callback parameter: TObject, String,
    * TElWebDAVPrincipal and TSBBoolean.
    */
   public TSBWebDAVSetAsAddressBookEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVSetAsAddressBookEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipal.class, TSBBoolean.class}).method.fpcDeepCopy(this.method);
   }
}
