package ObnoRix.Base;

/**
 * The content type of a PKCS#7/CMS ContentInfo (RFC 5652); ctUnknown for any other type.
 */
public enum TSBPKCS7ContentType
{
	ctData,
	ctSignedData,
	ctEnvelopedData,
	ctSignedAndEnvelopedData,
	ctDigestedData,
	ctEncryptedData,
	ctAuthenticatedData,
	ctCompressedData,
	ctTimestampedData,
	ctUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
