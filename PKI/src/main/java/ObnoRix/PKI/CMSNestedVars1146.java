package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Storage starts null until a routine assigns it, so early reads see null.
 */
final class CMSNestedVars1146 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCustomCertStorage Storage;
  public CMSNestedVars1146()
  {
  }
}
