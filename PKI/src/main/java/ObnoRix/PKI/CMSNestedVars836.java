package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * OldCount and outerOldCount are separate ints, both starting at 0.
 */
final class CMSNestedVars836 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public int OldCount;
  public TElCMSSignature owner;
  public int outerOldCount;
  public CMSNestedVars836()
  {
  }
}
