package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class TSBDataStorageSaveUnsignedTrailerContentVars extends FpcBaseRecordType
{
  /**
   * Reads as zero after construction until a routine assigns it.
   */
  public int Size;
  public TSBDataStorageSaveUnsignedTrailerContentVars()
  {
  }
}


/* TSBDataStorageSaveUnsignedTrailerContentVars */
