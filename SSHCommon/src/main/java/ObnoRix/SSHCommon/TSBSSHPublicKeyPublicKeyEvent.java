/*
 * Holds a handler that receives a sender, a TElSSHKey and a TElSSHPublicKeyAttributes; invoke
 * passes the three arguments through invokeObjectFunc and returns nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyPublicKeyEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeyPublicKeyEventCallback(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attributes);
   }
   public TSBSSHPublicKeyPublicKeyEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyPublicKeyEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyPublicKeyEvent()
   {
   }
   
   public final void invoke(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attributes)
   {
      // Slot order is sender, key, attributes, the same as the Callback parameters and the class
      // array in the Callback constructor.
      Object []methInvArgs = new Object[3];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Key;
      methInvArgs[2] = Attributes;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeyPublicKeyEvent(Callback callback)
   {
      // Binds the Callback's method by its name and its three parameter classes.
      super(callback, "tsbsshPublicKeyPublicKeyEventCallback", new Class [] { TObject.class , TElSSHKey.class , TElSSHPublicKeyAttributes.class }); 
   
   }
   
}
