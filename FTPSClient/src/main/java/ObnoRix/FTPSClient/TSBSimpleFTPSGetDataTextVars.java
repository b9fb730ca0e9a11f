package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Only the owning client is shared here, and it stays null until assigned.
 */
final class TSBSimpleFTPSGetDataTextVars extends FpcBaseRecordType
{
  // Local variables shared with nested routines
  public TElSimpleFTPSClient self;
}
