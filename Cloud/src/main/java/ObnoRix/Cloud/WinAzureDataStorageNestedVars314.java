/*
 * Empty record type derived from FpcBaseRecordType, with no fields or methods.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class WinAzureDataStorageNestedVars314 extends FpcBaseRecordType
{
  public WinAzureDataStorageNestedVars314()
  {
  }
}


/* WinAzureDataStorageNestedVars314 */
