package ObnoRix.Base;

/**
 * The RSA scheme a TElRSAPublicKeyCrypto uses: PKCS#1 v1.5 (signatures and encryption), OAEP
 * encryption, PSS signatures, or the SSL 3.0 signature form (a PKCS#1 v1.5 block with no algorithm
 * prefix).
 */
public enum TSBRSAPublicKeyCryptoType
{
	rsapktPKCS1,
	rsapktOAEP,
	rsapktPSS,
	rsapktSSL3;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
