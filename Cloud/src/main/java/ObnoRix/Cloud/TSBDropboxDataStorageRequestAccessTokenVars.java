package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class TSBDropboxDataStorageRequestAccessTokenVars extends FpcBaseRecordType
{
  /**
   * One shared reference: reassigning owner here changes it for all holders.
   */
  public TElDropboxDataStorage self;
  public TSBDropboxDataStorageRequestAccessTokenVars()
  {
  }
}


/* TSBDropboxDataStorageRequestAccessTokenVars */
