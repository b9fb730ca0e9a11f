package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSimpleFTPSIntSendCmdVars extends FpcBaseRecordType
{
  // Local variables shared with nested routines
  public TElSimpleFTPSClient self;
  /**
   * This starts false, Java's default, until a nested routine sets it.
   */
  public boolean EstablishDataConnection;
}
