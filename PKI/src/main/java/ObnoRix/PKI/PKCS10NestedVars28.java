package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null, and a routine reading it before assignment gets null.
 */
final class PKCS10NestedVars28 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCertificateRequest owner;
  public PKCS10NestedVars28()
  {
  }
}
