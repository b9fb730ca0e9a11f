/*
 * Mutable record of signature-related state shared by a routine and its nested routines; all
 * fields start null, zero or false since the constructor sets nothing.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseRecordType;

final class CMSNestedVars835 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCMSSignature owner;
  public int Alg;
  public TElPublicKeyCrypto Crypto;
  public boolean ForcePSS;
  public TElX509Certificate Cert;
  public byte[] EncDigest;
  /**
   * Separate slot from Crypto.
   */
  public TElPublicKeyCrypto outerCrypto;
  public int outerAlg;
  public boolean outerForcePSS;
  public byte[] outerEncDigest;
  public CMSNestedVars835()
  {
  }
}
