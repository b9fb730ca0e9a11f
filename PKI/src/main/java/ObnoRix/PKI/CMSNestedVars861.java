/*
 * Mutable record of hashing state shared by a routine and its nested routines: hash functions, an
 * algorithm number and a temporary attribute set.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;

import org.freepascal.rtl.FpcBaseRecordType;

final class CMSNestedVars861 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElHashFunction Func;
  /**
   * Starts false; the constructor assigns nothing.
   */
  public boolean CalcBuggyValue;
  public TElHashFunction BuggyFunc;
  public int HashAlgorithm;
  public TElPKCS7Attributes TmpAttrs;
  public TElCMSSignature owner;
  public TElHashFunction outerFunc;
  public TElHashFunction outerBuggyFunc;
  public TElPKCS7Attributes outerTmpAttrs;
  public CMSNestedVars861()
  {
  }
}
