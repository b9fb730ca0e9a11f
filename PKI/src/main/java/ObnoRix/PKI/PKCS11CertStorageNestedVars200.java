package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Has no fields, so nothing passes between routines through this record.
 */
final class PKCS11CertStorageNestedVars200 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public PKCS11CertStorageNestedVars200()
  {
  }
}
