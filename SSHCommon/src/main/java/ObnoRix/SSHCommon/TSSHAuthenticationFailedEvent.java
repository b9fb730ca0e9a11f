/*
 * Holds a handler that receives a sender and an int AuthenticationType; invoke places both in a
 * two-element array and passes it through invokeObjectFunc, returning nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthenticationFailedEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsshAuthenticationFailedEventCallback(TObject Sender, int AuthenticationType);
   }
   public TSSHAuthenticationFailedEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSSHAuthenticationFailedEvent(TMethod method) {
      super(method);
   }
   
   public TSSHAuthenticationFailedEvent()
   {
   }
   
   public final void invoke(TObject Sender, int AuthenticationType)
   {
      Object []methInvArgs = new Object[2];
      methInvArgs[0] = Sender;
      // AuthenticationType is autoboxed to Integer in the Object array.
      methInvArgs[1] = AuthenticationType;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSSHAuthenticationFailedEvent(Callback callback)
   {
      // The class array registers int.class for the second parameter, matching the primitive int
      // in the Callback.
      super(callback, "tsshAuthenticationFailedEventCallback", new Class [] { TObject.class , int.class }); 
   
   }
   
}
