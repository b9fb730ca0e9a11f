package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null, and a routine reading it before assignment gets null.
 */
final class CryptoProvPKCS11NestedVars317 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElPKCS11CryptoContext owner;
  public CryptoProvPKCS11NestedVars317()
  {
  }
}
