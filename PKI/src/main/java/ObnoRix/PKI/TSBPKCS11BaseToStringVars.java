package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Declares no fields, so routines using it share no state through it.
 */
final class TSBPKCS11BaseToStringVars extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TSBPKCS11BaseToStringVars()
  {
  }
}
