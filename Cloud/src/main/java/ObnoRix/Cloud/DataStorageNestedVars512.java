package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty record: instances hold no values for nested routines to share.
 */
final class DataStorageNestedVars512 extends FpcBaseRecordType
{
  public DataStorageNestedVars512()
  {
  }
}


/* DataStorageNestedVars512 */
