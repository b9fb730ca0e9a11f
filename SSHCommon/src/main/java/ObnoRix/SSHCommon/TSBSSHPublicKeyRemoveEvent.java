/*
 * Holds a handler for an event carrying a sender, a TElSSHKey, a TSBInteger error code and a
 * TSBString comment; invoke forwards the four values in that order through invokeObjectFunc and
 * returns nothing.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyRemoveEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeyRemoveEventCallback(TObject Sender, TElSSHKey Key, TSBInteger ErrorCode, TSBString Comment);
   }
   public TSBSSHPublicKeyRemoveEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyRemoveEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyRemoveEvent()
   {
   }
   
   public final void invoke(TObject Sender, TElSSHKey Key, TSBInteger ErrorCode, TSBString Comment)
   {
      // Slots follow the Callback order: sender, key, error code, comment.
      Object []methInvArgs = new Object[4];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Key;
      methInvArgs[2] = ErrorCode;
      methInvArgs[3] = Comment;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeyRemoveEvent(Callback callback)
   {
      // The four classes must stay in step with the Callback method's parameter list, in the same
      // order.
      super(callback, "tsbsshPublicKeyRemoveEventCallback", new Class [] { TObject.class , TElSSHKey.class , TSBInteger.class , TSBString.class }); 
   
   }
   
}
