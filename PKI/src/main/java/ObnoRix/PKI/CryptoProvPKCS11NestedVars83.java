/*
 * Mutable record letting a routine and its nested routines share parameters and a PKCS#11 context;
 * all four fields start null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCPParameters;

import org.freepascal.rtl.FpcBaseRecordType;

final class CryptoProvPKCS11NestedVars83 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCPParameters Pars;
  public TElPKCS11CryptoContext TokenCtx;
  public TElCPParameters outerPars;
  public TElPKCS11CryptoContext outerTokenCtx;
  public CryptoProvPKCS11NestedVars83()
  {
  }
}
