package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Declares no fields, so routines using it share no state through it.
 */
final class OCSPServerNestedVars7 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public OCSPServerNestedVars7()
  {
  }
}
