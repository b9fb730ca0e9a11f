package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields are declared, so an instance carries no shared state.
 */
final class AWSDataStorageNestedVars380 extends FpcBaseRecordType
{
  public AWSDataStorageNestedVars380()
  {
  }
}


/* AWSDataStorageNestedVars380 */
