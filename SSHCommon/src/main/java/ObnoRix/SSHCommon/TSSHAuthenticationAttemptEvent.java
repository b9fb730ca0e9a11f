/*
 * Holds a handler that receives a sender, an int AuthType and a TObject AuthParam; invoke forwards
 * the three values through invokeObjectFunc and returns nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthenticationAttemptEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsshAuthenticationAttemptEventCallback(TObject Sender, int AuthType, TObject AuthParam);
   }
   public TSSHAuthenticationAttemptEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSSHAuthenticationAttemptEvent(TMethod method) {
      super(method);
   }
   
   public TSSHAuthenticationAttemptEvent()
   {
   }
   
   public final void invoke(TObject Sender, int AuthType, TObject AuthParam)
   {
      Object []methInvArgs = new Object[3];
      methInvArgs[0] = Sender;
      // AuthType is autoboxed to Integer here; AuthParam is typed only as TObject, so its concrete
      // class is not fixed by this signature.
      methInvArgs[1] = AuthType;
      methInvArgs[2] = AuthParam;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSSHAuthenticationAttemptEvent(Callback callback)
   {
      // Registers int.class and TObject.class to match the Callback's second and third parameters.
      super(callback, "tsshAuthenticationAttemptEventCallback", new Class [] { TObject.class , int.class , TObject.class }); 
   
   }
   
}
