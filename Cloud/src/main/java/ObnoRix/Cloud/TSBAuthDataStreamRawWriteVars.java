package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class TSBAuthDataStreamRawWriteVars extends FpcBaseRecordType
{
  /**
   * owner starts null and stays so until a routine assigns it.
   */
  public TElAuthenticatedDataReadStream self;
  public TSBAuthDataStreamRawWriteVars()
  {
  }
}


/* TSBAuthDataStreamRawWriteVars */
