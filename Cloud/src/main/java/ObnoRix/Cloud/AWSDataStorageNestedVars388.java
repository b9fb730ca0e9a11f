/*
 * Empty record type built on FpcBaseRecordType, with no fields or logic.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

final class AWSDataStorageNestedVars388 extends FpcBaseRecordType
{
  public AWSDataStorageNestedVars388()
  {
  }
}


/* AWSDataStorageNestedVars388 */
