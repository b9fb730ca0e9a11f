package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class DropboxDataStorageNestedVars206 extends FpcBaseRecordType
{
  /**
   * Starts null; every routine holding this record sees the same owner reference.
   */
  public TElDropboxDataStorage $self;
  public DropboxDataStorageNestedVars206()
  {
  }
}


/* DropboxDataStorageNestedVars206 */
