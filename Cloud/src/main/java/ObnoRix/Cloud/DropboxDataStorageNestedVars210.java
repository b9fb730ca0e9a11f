package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class DropboxDataStorageNestedVars210 extends FpcBaseRecordType
{
  /**
   * One shared reference: reassigning owner here changes it for all holders.
   */
  public TElDropboxDataStorage $self;
  public DropboxDataStorageNestedVars210()
  {
  }
}


/* DropboxDataStorageNestedVars210 */
