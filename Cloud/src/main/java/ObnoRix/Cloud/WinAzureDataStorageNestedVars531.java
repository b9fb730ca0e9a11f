package ObnoRix.Cloud;

import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class WinAzureDataStorageNestedVars531 extends FpcBaseRecordType
{
  /**
   * HF and hiddenHF stay null until a routine assigns them after construction.
   */
  public TElHashFunction HF;
  public TElHashFunction hiddenHF;
  public WinAzureDataStorageNestedVars531()
  {
  }
}


/* WinAzureDataStorageNestedVars531 */
