package ObnoRix.Base;

import java.util.Date;

/**
 * What the handler of an OCSP responder's OnCertificateCheck event tells of a certificate: its status
 * (0 good, 1 revoked, 2 unknown), the revocation reason flags and time, and the validity window of
 * the answer.
 */
public class TElCertificateOCSPCheckParams extends TSBBaseObject
{
	public short CertStatus;
	public int Reason;
	public Date RevocationTime;
	public Date ThisUpdate;
	public Date NextUpdate;

	public TElCertificateOCSPCheckParams()
	{
		super();
	}
}
