package ObnoRix.SSLCommon;

/**
 * A TLS component that takes certificate type handlers (at most one a certificate type).
 */
public interface IElSSLCertificateHandlerContainer
{
	public void addCertTypeHandler(TElSSLCertificateTypeHandler Handler);

	public void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler);

	/** The handler of CertType; null if none is registered. */
	public TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType);
}
