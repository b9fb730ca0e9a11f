package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Carries no fields, so it shares no state between routines.
 */
final class FileDataStorageNestedVars30 extends FpcBaseRecordType
{
  public FileDataStorageNestedVars30()
  {
  }
}


/* FileDataStorageNestedVars30 */
