package ObnoRix.XMLSecurity;

/**
 * The algorithms of XML Encryption and the results of decryption.
 *
 * Encryption methods (TElXMLEncProcessor.EncryptionMethod): 0 Triple-DES, 1 AES, 2 Camellia,
 * each in CBC mode with the key length of the key (128, 192 or 256 bits), 3 RC4. Key transport
 * methods: 0 RSA PKCS#1 v1.5, 1 RSA-OAEP (MGF1 with SHA-1). Key encryption types: 0 key transport,
 * 1 key wrap (AES key wrap of RFC 3394, with the length of the key-encryption key). Encrypted
 * data types: 0 an element, 1 the content of an element.
 */
public final class SBXMLEnc
{
	private SBXMLEnc()
	{
	}

	/** Decryption succeeded. */
	public static final int xdrOk = 0;
	/** Decryption succeeded; the data is not one XML node and is given as octets only. */
	public static final int xdrBinaryData = 34050;
	/** The encryption or key encryption method is not supported. */
	public static final int xdrUnsupportedAlgorithm = 34051;
	/** The content-encryption key could not be decrypted with the key-encryption key. */
	public static final int xdrKeyDecryptionFailed = 34052;
	/** The data could not be decrypted with the key. */
	public static final int xdrDataDecryptionFailed = 34053;
	/** There is no key (or no key-encryption key) to decrypt with. */
	public static final int xdrNoKey = 34303;

	public static final String TypeElement = "http://www.w3.org/2001/04/xmlenc#Element";
	public static final String TypeContent = "http://www.w3.org/2001/04/xmlenc#Content";

	static final String RSA15URI = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	static final String RSAOAEPURI = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	static final String RSAOAEP11URI = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
	static final String RC4URI = "http://www.w3.org/2001/04/xmldsig-more#arcfour";
	static final String TripleDESURI = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	static final String[] AESURIs = { "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
		"http://www.w3.org/2001/04/xmlenc#aes192-cbc", "http://www.w3.org/2001/04/xmlenc#aes256-cbc" };
	static final String[] CamelliaURIs = { "http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc",
		"http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc", "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc" };
	static final String[] AESKeyWrapURIs = { "http://www.w3.org/2001/04/xmlenc#kw-aes128",
		"http://www.w3.org/2001/04/xmlenc#kw-aes192", "http://www.w3.org/2001/04/xmlenc#kw-aes256" };

	/**
	 * The URI of an encryption method for a key of KeyBits bits; "" for none.
	 */
	static String encryptionMethodToURI(short Method, int KeyBits)
	{
		int i = KeyBits <= 128 ? 0 : KeyBits <= 192 ? 1 : 2;
		switch (Method)
		{
			case 0:
				return TripleDESURI;
			case 1:
				return AESURIs[i];
			case 2:
				return CamelliaURIs[i];
			case 3:
				return RC4URI;
			default:
				return "";
		}
	}

	/**
	 * The symmetric algorithm (SB_ALGORITHM_CNT_*) of an encryption method URI; 0 for none.
	 */
	static int uriToSymmetricAlgorithm(String URI)
	{
		if (TripleDESURI.equals(URI))
			return 28675;
		if (RC4URI.equals(URI))
			return 28673;
		for (int i = 0; i < 3; i++)
		{
			if (AESURIs[i].equals(URI))
				return 28677 + i;
			if (CamelliaURIs[i].equals(URI))
				return 28697 + i;
		}
		return 0;
	}

	/**
	 * The encryption method (number) of a URI; -1 for none.
	 */
	static short uriToEncryptionMethod(String URI)
	{
		int Alg = uriToSymmetricAlgorithm(URI);
		if (Alg == 28675)
			return 0;
		if (Alg >= 28677 && Alg <= 28679)
			return 1;
		if (Alg >= 28697)
			return 2;
		if (Alg == 28673)
			return 3;
		return -1;
	}

	static boolean isKeyWrapURI(String URI)
	{
		for (String s : AESKeyWrapURIs)
			if (s.equals(URI))
				return true;
		return false;
	}
}
