/*
 * Mutable record of validation state shared by a routine and its nested routines, mainly callback
 * event holders plus the certificate and validator in use.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;

import org.freepascal.rtl.FpcBaseRecordType;

final class CMSNestedVars854 extends FpcBaseRecordType /* record  */
{
    /*
    locals shared with nested routines
    */
  public TSBCMSItemValidatedEvent ItemValidatedHandler;
  public TElCMSSignature owner;
  public TSBCMSCRLNeededEvent CRLNeededHandler;
  public TSBCMSOCSPResponseNeededEvent OCSPResponseNeededHandler;
  public short Options;
  public TSBCMSCertificateNeededEvent CertNeededHandler;
  public TElX509CertificateValidator Validator;
  public TElX509Certificate Cert;
  public TSBCMSCertificateTrustedEvent CertTrustHandler;
  public TElX509Certificate outerCert;
  public CMSNestedVars854()
  {
    // The five event holders are created up front so nested routines find them non-null; owner,
    // Validator, Cert and outerCert stay null and Options stays zero until assigned.
    CMSNestedVars854 vars = this;
    vars.ItemValidatedHandler = new TSBCMSItemValidatedEvent();
    vars.CRLNeededHandler = new TSBCMSCRLNeededEvent();
    vars.OCSPResponseNeededHandler = new TSBCMSOCSPResponseNeededEvent();
    vars.CertNeededHandler = new TSBCMSCertificateNeededEvent();
    vars.CertTrustHandler = new TSBCMSCertificateTrustedEvent();
  }
}
