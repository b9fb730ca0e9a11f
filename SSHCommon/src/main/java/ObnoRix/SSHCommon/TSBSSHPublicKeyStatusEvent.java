/*
 * Holds a handler that receives a sender, an int Status and two strings, Descr and Tag; invoke
 * forwards them in that order through invokeObjectFunc and returns nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyStatusEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeyStatusEventCallback(TObject Sender, int Status, String Descr, String Tag);
   }
   public TSBSSHPublicKeyStatusEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyStatusEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyStatusEvent()
   {
   }
   
   public final void invoke(TObject Sender, int Status, String Descr, String Tag)
   {
      Object []methInvArgs = new Object[4];
      methInvArgs[0] = Sender;
      // Status is autoboxed to Integer; Descr and Tag go in slots 2 and 3, so swapping the two
      // String arguments would not be caught by their types.
      methInvArgs[1] = Status;
      methInvArgs[2] = Descr;
      methInvArgs[3] = Tag;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeyStatusEvent(Callback callback)
   {
      super(callback, "tsbsshPublicKeyStatusEventCallback", new Class [] { TObject.class , int.class , String.class , String.class }); 
   
   }
   
}
