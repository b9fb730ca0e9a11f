package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields, so routines of this scope share no state through it.
 */
final class AWSDataStorageNestedVars371 extends FpcBaseRecordType
{
  public AWSDataStorageNestedVars371()
  {
  }
}


/* AWSDataStorageNestedVars371 */
