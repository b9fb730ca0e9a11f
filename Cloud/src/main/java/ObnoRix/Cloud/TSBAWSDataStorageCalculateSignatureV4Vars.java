package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * No fields, so routines of this scope share no state through it.
 */
final class TSBAWSDataStorageCalculateSignatureV4Vars extends FpcBaseRecordType
{
  public TSBAWSDataStorageCalculateSignatureV4Vars()
  {
  }
}


/* TSBAWSDataStorageCalculateSignatureV4Vars */
