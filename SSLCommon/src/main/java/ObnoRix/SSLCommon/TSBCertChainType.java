package ObnoRix.SSLCommon;

/**
 * What the URLs of a CertificateURL message point to (RFC 6066 section 5, CertChainType): each one
 * certificate (individual_certs), or one PkiPath of the whole chain (pkipath).
 */
public enum TSBCertChainType
{
	cctIndividualCerts,
	cctPkiPath;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBCertChainType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
