package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Has no fields, so nothing passes between routines through this record.
 */
final class TSBPKCS11CertStorageGetContextByCertificateVars extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TSBPKCS11CertStorageGetContextByCertificateVars()
  {
  }
}
