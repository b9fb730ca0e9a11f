package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields are declared, so nothing is shared through instances.
 */
final class TSBDropboxDataStorageDsRawCopyObjectVars extends FpcBaseRecordType
{
  public TSBDropboxDataStorageDsRawCopyObjectVars()
  {
  }
}


/* TSBDropboxDataStorageDsRawCopyObjectVars */
