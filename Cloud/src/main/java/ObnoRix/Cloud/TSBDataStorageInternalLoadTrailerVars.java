package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields, so it passes nothing between nested routines.
 */
final class TSBDataStorageInternalLoadTrailerVars extends FpcBaseRecordType
{
  public TSBDataStorageInternalLoadTrailerVars()
  {
  }
}


/* TSBDataStorageInternalLoadTrailerVars */
