package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields are declared, so nothing is shared through instances.
 */
final class DropboxDataStorageNestedVars165 extends FpcBaseRecordType
{
  public DropboxDataStorageNestedVars165()
  {
  }
}


/* DropboxDataStorageNestedVars165 */
