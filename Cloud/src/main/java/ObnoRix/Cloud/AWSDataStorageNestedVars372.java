/*
 * Empty record type extending FpcBaseRecordType, with no fields or behaviour.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class AWSDataStorageNestedVars372 extends FpcBaseRecordType
{
  public AWSDataStorageNestedVars372()
  {
  }
}


/* AWSDataStorageNestedVars372 */
