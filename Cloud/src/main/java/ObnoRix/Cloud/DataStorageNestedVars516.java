package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class DataStorageNestedVars516 extends FpcBaseRecordType
{
  /**
   * Both ints read as zero after construction until a routine assigns them.
   */
  public int Size;
  public int hiddenSize;
  public DataStorageNestedVars516()
  {
  }
}


/* DataStorageNestedVars516 */
