package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class TSBDropboxDataStorageStartAuthorizationVars extends FpcBaseRecordType
{
  /**
   * Starts null; every routine holding this record sees the same owner reference.
   */
  public TElDropboxDataStorage self;
  public TSBDropboxDataStorageStartAuthorizationVars()
  {
  }
}


/* TSBDropboxDataStorageStartAuthorizationVars */
