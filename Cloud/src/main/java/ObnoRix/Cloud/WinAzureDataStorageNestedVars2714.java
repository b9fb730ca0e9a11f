/*
 * Empty record type derived from FpcBaseRecordType, holding no fields or methods.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class WinAzureDataStorageNestedVars2714 extends FpcBaseRecordType
{
  public WinAzureDataStorageNestedVars2714()
  {
  }
}


/* WinAzureDataStorageNestedVars2714 */
