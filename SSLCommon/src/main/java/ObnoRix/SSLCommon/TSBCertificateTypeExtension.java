package ObnoRix.SSLCommon;

/**
 * Which certificate type extension the client sends: chosen from the listed types (auto), the
 * cert_type extension 9 (RFC 6091), or the server_certificate_type extension 20 (RFC 7250).
 */
public enum TSBCertificateTypeExtension
{
	cteAuto,
	cteCertType,
	cteServerCertType;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBCertificateTypeExtension fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
