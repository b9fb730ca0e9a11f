package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

// Variables shared between a routine and its nested routines
final class AuthDataStreamNestedVars22 extends FpcBaseRecordType
{
  /**
   * Public mutable fields, so a change made by one routine is seen by every holder of this record.
   */
  public TElAuthenticatedDataWriteStream owner;
  public int DataLeft;
  public byte[] Buffer;
  public int Ptr;
  public int hiddenDataLeft;
  public int hiddenPtr;
  public AuthDataStreamNestedVars22()
  {
  }
}


/* AuthDataStreamNestedVars22 */
