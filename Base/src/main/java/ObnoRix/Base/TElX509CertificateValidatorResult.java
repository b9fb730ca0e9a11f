package ObnoRix.Base;

/**
 * The outcome of a TElX509CertificateValidator.validate call: the validity and the reason bits
 * (1 bad data, 2 revoked, 4 not yet valid, 8 expired, 16 invalid signature, 32 unknown CA,
 * 64 CA unauthorized, 128 CRL not verified, 256 OCSP not verified, 512 identity mismatch,
 * 1024 no key usage, 2048 blocked).
 */
public class TElX509CertificateValidatorResult extends TSBBaseObject
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	public int Reason;

	public TElX509CertificateValidatorResult()
	{
		super();
	}
}
