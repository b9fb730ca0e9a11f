package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty record: instances hold no values for nested routines to share.
 */
final class TSBDataStorageGenerateProtectedUserDataParamsVars extends FpcBaseRecordType
{
  public TSBDataStorageGenerateProtectedUserDataParamsVars()
  {
  }
}


/* TSBDataStorageGenerateProtectedUserDataParamsVars */
