/*
 * Holds a handler that receives a sender, a byte array and an int MaxSize and returns an int;
 * invoke passes the three values through invokeObjectFunc and hands back the handler's int.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyReceiveEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      int tsbsshPublicKeyReceiveEventCallback(TObject Sender, byte[] Buffer, int MaxSize);
   }
   public TSBSSHPublicKeyReceiveEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyReceiveEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyReceiveEvent()
   {
   }
   
   public final int invoke(TObject Sender, byte[] Buffer, int MaxSize)
   {
      int result = 0;
      Object []methInvArgs = new Object[3];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Buffer;
      methInvArgs[2] = MaxSize;
      // The (Integer) cast unboxes the handler's return value; a null return would throw
      // NullPointerException on unboxing, and a non-Integer one ClassCastException.
      result = (Integer) super.invokeObjectFunc(methInvArgs);
      return result;
   }
   public TSBSSHPublicKeyReceiveEvent(Callback callback)
   {
      super(callback, "tsbsshPublicKeyReceiveEventCallback", new Class [] { TObject.class , byte[].class , int.class }); 
   
   }
   
}
