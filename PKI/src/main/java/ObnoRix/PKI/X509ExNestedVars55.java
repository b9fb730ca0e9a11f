package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null, and a routine reading it before assignment gets null.
 */
final class X509ExNestedVars55 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElX509CertificateEx owner;
  public X509ExNestedVars55()
  {
  }
}
