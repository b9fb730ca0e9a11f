/*
 * Holds a handler that receives a sender, a byte array and two ints, Offset and Size; invoke
 * forwards the four values in that order through invokeObjectFunc and returns nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeySendEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeySendEventCallback(TObject Sender, byte[] Buffer, int Offset, int Size);
   }
   public TSBSSHPublicKeySendEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeySendEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeySendEvent()
   {
   }
   
   public final void invoke(TObject Sender, byte[] Buffer, int Offset, int Size)
   {
      Object []methInvArgs = new Object[4];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Buffer;
      // Offset and Size are autoboxed to Integer in the Object array, while the Callback
      // constructor registers them as int.class.
      methInvArgs[2] = Offset;
      methInvArgs[3] = Size;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeySendEvent(Callback callback)
   {
      super(callback, "tsbsshPublicKeySendEventCallback", new Class [] { TObject.class , byte[].class , int.class , int.class }); 
   
   }
   
}
