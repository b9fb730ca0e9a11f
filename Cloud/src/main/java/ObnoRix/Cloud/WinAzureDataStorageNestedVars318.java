/*
 * Record type derived from FpcBaseRecordType that declares no fields or methods.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class WinAzureDataStorageNestedVars318 extends FpcBaseRecordType
{
  public WinAzureDataStorageNestedVars318()
  {
  }
}


/* WinAzureDataStorageNestedVars318 */
