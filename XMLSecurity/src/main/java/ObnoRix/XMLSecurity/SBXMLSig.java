package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;

/**
 * The algorithms of XML signatures: the URIs of the signature methods (TElXMLSigner's
 * SignatureMethod 0 to 27) and of the MAC methods (MACMethod 0 to 6), and the HMAC output
 * lengths.
 */
public final class SBXMLSig
{
	private SBXMLSig()
	{
	}

	/** Output length in bits of the MAC methods: HMAC-MD5, -SHA1, -SHA224, -SHA256, -SHA384, -SHA512, -RIPEMD160. */
	public static final int[] HMACOutputLengthes = { 128, 160, 224, 256, 384, 512, 160 };

	static final String[] MACMethodURIs = {
		"http://www.w3.org/2001/04/xmldsig-more#hmac-md5",
		"http://www.w3.org/2000/09/xmldsig#hmac-sha1",
		"http://www.w3.org/2001/04/xmldsig-more#hmac-sha224",
		"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256",
		"http://www.w3.org/2001/04/xmldsig-more#hmac-sha384",
		"http://www.w3.org/2001/04/xmldsig-more#hmac-sha512",
		"http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160" };

	static final String[] SignatureMethodURIs = {
		"http://www.w3.org/2000/09/xmldsig#dsa-sha1",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-md5",
		"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
		"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
		null,
		null,
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
		"http://www.w3.org/2007/05/xmldsig-more#rsa-whirlpool",
		"http://www.w3.org/2009/xmldsig11#dsa-sha256",
		"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
		"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
		"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
		"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
		"http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
		"http://www.w3.org/2007/05/xmldsig-more#ecdsa-whirlpool",
		"http://www.w3.org/2007/05/xmldsig-more#rsa-pss",
		"http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1",
		"http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1" };

	/**
	 * The signature method of URI, or -1 when it names none (the GOST methods 8 and 9 are known
	 * by each of their URIs).
	 */
	public static short uriToSignatureMethod(String URI)
	{
		for (short i = 0; i < SignatureMethodURIs.length; i++)
			if (SignatureMethodURIs[i] != null && SignatureMethodURIs[i].equals(URI))
				return i;
		if ("http://www.w3.org/2007/05/xmldsig-more#rsa-sha224".equals(URI))
			return 10;
		if (SBXMLDefs.xmlSignatureAlgorithmGOSTR341094_GOSTR3411.isEqual(URI))
			return 8;
		if (SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.isEqual(URI))
			return 9;
		return -1;
	}

	/**
	 * The MAC method of URI, or -1 when it names none.
	 */
	public static short uriToMACMethod(String URI)
	{
		for (short i = 0; i < MACMethodURIs.length; i++)
			if (MACMethodURIs[i].equals(URI))
				return i;
		return -1;
	}
}
