package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class TSBDataStorageSaveUnsignedTrailerContentVars extends FpcBaseRecordType
{
  /**
   * Both ints read as zero after construction until a routine assigns them.
   */
  public int Size;
  public int hiddenSize;
  public TSBDataStorageSaveUnsignedTrailerContentVars()
  {
  }
}


/* TSBDataStorageSaveUnsignedTrailerContentVars */
