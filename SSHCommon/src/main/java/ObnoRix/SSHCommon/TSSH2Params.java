/*
 * Record of algorithm ids, block sizes and byte arrays, mostly as paired CS and SC fields. The
 * three array fields are null until fpcInitializeRec sets each to an empty array, so it has to run
 * before anything reads their length; fpcDeepCopy assigns every field to another record.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSSH2Params extends FpcBaseRecordType {
   public int KexAlgorithm;
   public int ServerHostKeyAlgorithm;
   public int EncryptionAlgorithmCS;
   public int EncryptionAlgorithmSC;
   public int EncCSBlockSize;
   public int EncSCBlockSize;
   public int MacAlgorithmCS;
   public int MacAlgorithmSC;
   public byte[] MacKeyCS;
   public byte[] MacKeySC;
   public int CompAlgorithmCS;
   public int CompAlgorithmSC;
   public int LanguageCS;
   public int LanguageSC;
   public int HashAlgorithm;
   public byte[] SessionID;
   
   public final void fpcDeepCopy(FpcBaseRecordType __dest)
   {
      TSSH2Params dest = (TSSH2Params) __dest;
      dest.KexAlgorithm = KexAlgorithm;
      dest.ServerHostKeyAlgorithm = ServerHostKeyAlgorithm;
      dest.EncryptionAlgorithmCS = EncryptionAlgorithmCS;
      dest.EncryptionAlgorithmSC = EncryptionAlgorithmSC;
      dest.EncCSBlockSize = EncCSBlockSize;
      dest.EncSCBlockSize = EncSCBlockSize;
      dest.MacAlgorithmCS = MacAlgorithmCS;
      dest.MacAlgorithmSC = MacAlgorithmSC;
      // Array fields are copied by reference, so after the copy both records share the same
      // MacKeyCS, MacKeySC and SessionID arrays, and a byte written through one is seen through
      // the other.
      dest.MacKeyCS = MacKeyCS;
      dest.MacKeySC = MacKeySC;
      dest.CompAlgorithmCS = CompAlgorithmCS;
      dest.CompAlgorithmSC = CompAlgorithmSC;
      dest.LanguageCS = LanguageCS;
      dest.LanguageSC = LanguageSC;
      dest.HashAlgorithm = HashAlgorithm;
      dest.SessionID = SessionID;
   }
   public final void fpcInitializeRec()
   {
      MacKeyCS = new byte[0];
      MacKeySC = new byte[0];
      SessionID = new byte[0];
   }
}
