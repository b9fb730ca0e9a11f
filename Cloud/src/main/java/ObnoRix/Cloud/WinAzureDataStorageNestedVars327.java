/*
 * Record type extending FpcBaseRecordType that declares no fields or methods at all.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class WinAzureDataStorageNestedVars327 extends FpcBaseRecordType
{
  public WinAzureDataStorageNestedVars327()
  {
  }
}


/* WinAzureDataStorageNestedVars327 */
