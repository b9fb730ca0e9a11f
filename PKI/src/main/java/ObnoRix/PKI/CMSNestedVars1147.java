/*
 * Plain mutable record passed between a routine and its nested routines; every field starts null
 * because the constructor assigns nothing.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;

import org.freepascal.rtl.FpcBaseRecordType;

final class CMSNestedVars1147 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCustomCertStorage Storage;
  public TElMemoryCRLStorage Crls;
  public ArrayList Ocsps;
  public CMSNestedVars1147()
  {
  }
}
