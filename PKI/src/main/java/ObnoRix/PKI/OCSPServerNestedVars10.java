/*
 * Mutable record sharing a responder certificate and an OCSP server reference with nested
 * routines; every field starts null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseRecordType;

final class OCSPServerNestedVars10 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TElX509Certificate ResponderCert;
  public TElOCSPServer owner;
  public TElX509Certificate outerResponderCert;
  public OCSPServerNestedVars10()
  {
  }
}
