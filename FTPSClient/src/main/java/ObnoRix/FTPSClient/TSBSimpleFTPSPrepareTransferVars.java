package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Fields are mutable and shared, so a write by one nested routine is seen by the others.
 */
final class TSBSimpleFTPSPrepareTransferVars extends FpcBaseRecordType
{
  // Local variables shared with nested routines
  public TElSimpleFTPSClient self;
  public String h;
  public int p;
  public int hiddenP;
  public String hiddenH;
}
