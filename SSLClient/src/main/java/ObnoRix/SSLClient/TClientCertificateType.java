package ObnoRix.SSLClient;

/**
 * The client certificate type a server asks for (RFC 5246 and RFC 4492 ClientCertificateType).
 */
public enum TClientCertificateType
{
	ccRSA,
	ccDSS,
	ccRSADH,
	ccDSSDH,
	ccECDSA,
	ccRSA_ECDH,
	ccECDSA_ECDH;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TClientCertificateType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
