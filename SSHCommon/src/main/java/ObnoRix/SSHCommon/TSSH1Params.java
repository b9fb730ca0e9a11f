/*
 * Record of ints Cipher and Auth and two byte arrays; fpcDeepCopy fills an existing record and
 * clone a new one, both by the same steps.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSSH1Params extends FpcBaseRecordType {
   public int Cipher;
   public int Auth;
   /**
    * Field initialisers give SessionID 16 bytes and SessionKey 32, so each new instance, including
    * the one clone creates, starts with arrays of these sizes.
    */
   public byte[] SessionID = new byte[16];
   public byte[] SessionKey = new byte[32];
   
   public final void fpcDeepCopy(FpcBaseRecordType __dest)
   {
      TSSH1Params dest = (TSSH1Params) __dest;
      dest.Cipher = Cipher;
      dest.Auth = Auth;
      // The destination's arrays are filled, not replaced: dest.SessionID and dest.SessionKey keep
      // their own array objects.
      system.fpc_copy_shallow_array(SessionID, dest.SessionID, -1, -1);
      system.fpc_copy_shallow_array(SessionKey, dest.SessionKey, -1, -1);
   }
   @Override
   public final Object clone()
   {
      Object result = null;
      TSSH1Params dest = (TSSH1Params) (result = new TSSH1Params());
      dest.Cipher = Cipher;
      dest.Auth = Auth;
      system.fpc_copy_shallow_array(SessionID, dest.SessionID, -1, -1);
      system.fpc_copy_shallow_array(SessionKey, dest.SessionKey, -1, -1);
      return result;
   }
}
