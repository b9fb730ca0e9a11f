package ObnoRix.Cloud;

import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class WinAzureDataStorageNestedVars317 extends FpcBaseRecordType
{
  /**
   * All three fields start null, and holders share these references rather than copies.
   */
  public TElWinAzureDataStorage owner;
  public TElHashFunction HF;
  public TElHashFunction hiddenHF;
  public WinAzureDataStorageNestedVars317()
  {
  }
}


/* WinAzureDataStorageNestedVars317 */
