package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields, so it passes nothing between nested routines.
 */
final class DataStorageNestedVars483 extends FpcBaseRecordType
{
  public DataStorageNestedVars483()
  {
  }
}


/* DataStorageNestedVars483 */
