package ObnoRix.SSLCommon;

/**
 * The type of an SSL 3/TLS handshake message; SBSSLClient.SSL3HandshakeTypes holds the byte of each.
 */
public enum TSSL3HandshakeType
{
	htHelloRequest,
	htClientHello,
	htServerHello,
	htCertificate,
	htServerKeyExchange,
	htCertificateRequest,
	htServerHelloDone,
	htCertificateVerify,
	htClientKeyExchange,
	htFinished,
	htCertificateURL,
	htCertificateStatus,
	htHelloVerifyRequest,
	htNewSessionTicket;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSSL3HandshakeType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
