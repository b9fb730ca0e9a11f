/*
 * Mutable record sharing byte-array lists and a certificate request reference with nested
 * routines; all arrays start null, not empty.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class PKCS10NestedVars9 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElCertificateRequest owner;
  public byte[][] TmpLst;
  public byte[][] SetLst;
  public byte[][] Lst;
  public byte[][] outerLst;
  public byte[][] outerTmpLst;
  public byte[][] outerSetLst;
  public PKCS10NestedVars9()
  {
  }
}
