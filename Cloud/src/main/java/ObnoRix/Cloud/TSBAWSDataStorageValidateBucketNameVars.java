package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields are declared, so an instance carries no shared state.
 */
final class TSBAWSDataStorageValidateBucketNameVars extends FpcBaseRecordType
{
  public TSBAWSDataStorageValidateBucketNameVars()
  {
  }
}


/* TSBAWSDataStorageValidateBucketNameVars */
