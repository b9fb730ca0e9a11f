package ObnoRix.Cloud;

import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class OneDriveDataStorageNestedVars542 extends FpcBaseRecordType
{
  /**
   * Both JSON object fields are null after construction until a routine assigns them.
   */
  public TElJsonObject Content;
  public TElJsonObject hiddenContent;
  public OneDriveDataStorageNestedVars542()
  {
  }
}


/* OneDriveDataStorageNestedVars542 */
