package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Fields are mutable and shared, so a write by one nested routine is seen by the others.
 */
final class FtpsNestedVars247 extends FpcBaseRecordType
{
  // Local variables shared with nested routines
  public TElSimpleFTPSClient owner;
  public String value;
  public int position;
  public int capturedPosition;
  public String capturedValue;
}
