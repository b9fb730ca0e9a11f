package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null, and a routine reading it before assignment gets null.
 */
final class CMCNestedVars293 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCMCStatusInfoAttribute owner;
  public CMCNestedVars293()
  {
  }
}
