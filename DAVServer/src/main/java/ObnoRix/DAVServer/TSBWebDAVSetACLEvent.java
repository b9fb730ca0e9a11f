package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Wrapper for an ACL-setting handler with six arguments; List is ObnoRix.Base.ArrayList,
 * not java.util.ArrayList.
 */
public final class TSBWebDAVSetACLEvent extends FpcBaseProcVarType {
   public interface Callback {
      void tsbWebDAVSetACLEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal, ArrayList List, TElWebDAVACLErrorParam Error, TSBInteger StatusCode);
   }

   public TSBWebDAVSetACLEvent(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
   }

   public TSBWebDAVSetACLEvent(TMethod meth) {
      super(meth);
   }

   public TSBWebDAVSetACLEvent() {
   }

   public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal, ArrayList List, TElWebDAVACLErrorParam Error, TSBInteger StatusCode) {
      // Error precedes StatusCode; this order must match the Callback and the class array below.
      Object[] args = new Object[]{Sender, URL, Principal, List, Error, StatusCode};
      this.invokeObjectFunc(args);
   }

   /**
    * ArrayList.class resolves to the ObnoRix.Base import, which is the same type as the
    * Callback's List parameter.
    */
   public TSBWebDAVSetACLEvent(final Callback callback) {
      // Bind the callback method on a temporary wrapper and deep-copy it into this instance's method.
      new FpcBaseProcVarType(callback, "tsbWebDAVSetACLEventCallback", new Class[]{TObject.class, String.class, TElWebDAVPrincipal.class, ArrayList.class, TElWebDAVACLErrorParam.class, TSBInteger.class}).method.fpcDeepCopy(this.method);
   }
}
