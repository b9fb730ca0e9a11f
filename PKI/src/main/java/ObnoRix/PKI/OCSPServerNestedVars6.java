package ObnoRix.PKI;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Both arrays start null, and their lengths are not tied together.
 */
final class OCSPServerNestedVars6 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public Date[] RevocationTime;
  public int[] Reason;
  public OCSPServerNestedVars6()
  {
  }
}
