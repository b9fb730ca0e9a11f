package ObnoRix.PDF;

/**
 * Signature formats of the public-key handler: pstX509RSASHA1 is a raw RSA signature
 * (adbe.x509.rsa_sha1), pstPKCS7SHA1 a PKCS#7 message (adbe.pkcs7.sha1 or, detached,
 * adbe.pkcs7.detached).
 */
public enum TSBPDFPublicKeySignatureType
{
	pstX509RSASHA1,
	pstPKCS7SHA1;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
