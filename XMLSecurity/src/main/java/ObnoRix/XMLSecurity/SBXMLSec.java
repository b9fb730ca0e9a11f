package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNamedNodeMap;
import ObnoRix.XML.TElXMLDOMNode;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers of the XML signature and encryption components: digest methods (TElXMLDigestMethod:
 * 0 MD5, 1 SHA-1, 2 SHA-224, 3 SHA-256, 4 SHA-384, 5 SHA-512, 6 RIPEMD-160, 7 Whirlpool, 8 GOST R
 * 34.11-94) with their URIs and hash algorithms, the children of the XML-DSig, XML Encryption and
 * XAdES elements, distinguished names as XML-DSig writes them (RFC 2253) and the CryptoBinary
 * form of integers.
 */
public final class SBXMLSec
{
	private SBXMLSec()
	{
	}

	public static final String xmlDSigNamespace = "http://www.w3.org/2000/09/xmldsig#";
	public static final String xmlEncNamespace = "http://www.w3.org/2001/04/xmlenc#";

	/** The defaults of RSAPSSParams (RFC 6931, 2.3.10): SHA-256, MGF1, 32 bytes of salt, trailer 1. */
	public static final short DefaultDigestMethod = 3;
	public static final int DefaultMaskGenerationFunction = 1;
	public static final int DefaultSaltLength = 32;
	public static final int DefaultTrailerField = 1;

	/** Mask generation functions: 0 none known, 1 MGF1. */
	static final String MGF1URI = "http://www.w3.org/2007/05/xmldsig-more#MGF1";

	static final String[] DigestMethodURIs = {
		"http://www.w3.org/2001/04/xmldsig-more#md5",
		"http://www.w3.org/2000/09/xmldsig#sha1",
		"http://www.w3.org/2001/04/xmldsig-more#sha224",
		"http://www.w3.org/2001/04/xmlenc#sha256",
		"http://www.w3.org/2001/04/xmldsig-more#sha384",
		"http://www.w3.org/2001/04/xmlenc#sha512",
		"http://www.w3.org/2001/04/xmlenc#ripemd160",
		"http://www.w3.org/2007/05/xmldsig-more#whirlpool",
		"http://www.w3.org/2001/04/xmldsig-more#gostr3411" };

	/** The GOST R 34.11-94 digest as the CryptoPro specification names it. */
	static final String GOSTR3411CryptoProURI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr3411";

	/** Hash algorithms of the digest methods (32767: none here computes Whirlpool). */
	static final int[] DigestMethodHashAlgorithms = { 28930, 28929, 28935, 28932, 28933, 28934, 28937, 32767, 28940 };

	/** Digest methods of the signature methods (TElXMLSigner.FSignatureMethod 0 to 27). */
	static final short[] SignatureMethodDigests = { 1, 0, 1, 3, 4, 5, 6, 1, 8, 8, 2, 7, 3, 2, 3, 4, 5, 6, 7, 3, 0, 1, 2, 3, 4, 5,
		6, 7 };

	static int FTickCount = 0;

	public static String digestMethodToURI(short DigestMethod)
	{
		return DigestMethod >= 0 && DigestMethod < DigestMethodURIs.length ? DigestMethodURIs[DigestMethod] : "";
	}

	/**
	 * The digest method of URI, -1 when URI names none.
	 */
	public static short uriToDigestMethod(String URI)
	{
		for (short i = 0; i < DigestMethodURIs.length; i++)
			if (DigestMethodURIs[i].equals(URI))
				return i;
		if (GOSTR3411CryptoProURI.equals(URI))
			return 8;
		return -1;
	}

	/**
	 * The hash algorithm (SB_ALGORITHM_DGST_*) of a digest method; 32767 (unknown) for none.
	 */
	public static int digestMethodToHashAlgorithm(short DigestMethod)
	{
		return DigestMethod >= 0 && DigestMethod < DigestMethodHashAlgorithms.length ? DigestMethodHashAlgorithms[DigestMethod] : 32767;
	}

	/**
	 * The digest method of a hash algorithm; SHA-1 (1) for one that no digest method stands for.
	 */
	public static short hashAlgorithmToDigestMethod(int HashAlgorithm)
	{
		for (short i = 0; i < DigestMethodHashAlgorithms.length; i++)
			if (DigestMethodHashAlgorithms[i] == HashAlgorithm)
				return i;
		return 1;
	}

	/**
	 * The digest method a signature method (TElXMLSigner.FSignatureMethod) hashes with.
	 */
	public static short getDigestMethodFromSignatureMethod(short SignatureMethod)
	{
		if (SignatureMethod < 0 || SignatureMethod >= SignatureMethodDigests.length)
			throw new EElXMLSecurityError(725779, "Signature method not supported.");
		return SignatureMethodDigests[SignatureMethod];
	}

	public static String maskGenerationFunctionToURI(int MaskGenerationFunction)
	{
		return MaskGenerationFunction == 1 ? MGF1URI : "";
	}

	public static int uriToMaskGenerationFunction(String URI)
	{
		return MGF1URI.equals(URI) ? 1 : 0;
	}

	public static byte[] calculateDigest(byte[] Buffer, short DigestMethod, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider Prov)
	{
		return calculateDigest(Buffer, DigestMethod, null, Manager, Prov);
	}

	/**
	 * The digest of Buffer; Parameters (GOST R 34.11 parameters) are handed to the hash function
	 * when given.
	 */
	public static byte[] calculateDigest(byte[] Buffer, short DigestMethod, TElXMLAlgorithmParameters Parameters,
		TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElCPParameters Params = Parameters == null ? null : Parameters.getCryptoProviderParameters();
		TElHashFunction HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(DigestMethod), Params, Manager, Prov);
		try
		{
			HashFunc.update(Buffer, 0, Buffer == null ? 0 : Buffer.length);
			return HashFunc.finish();
		}
		finally
		{
			HashFunc.Free();
			if (Params != null)
				Params.Free();
		}
	}

	/**
	 * The digest of Count bytes of Stream from its position (all up to its end when Count is 0).
	 */
	public static byte[] calculateDigestStream(TElStream Stream, long Count, short DigestMethod, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider Prov)
	{
		TElHashFunction HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(DigestMethod), (TElCPParameters) null, Manager, Prov);
		try
		{
			HashFunc.updateStream(Stream, Count);
			return HashFunc.finish();
		}
		finally
		{
			HashFunc.Free();
		}
	}

	/**
	 * Counts the signing and encryption operations of the process.
	 */
	public static synchronized void tickCounter()
	{
		FTickCount++;
	}

	/**
	 * The child element of Element named LocalName in the XML-DSig namespace (or with the ds
	 * prefix).
	 */
	public static TElXMLDOMElement findChildElementSig(TElXMLDOMElement Element, String LocalName)
	{
		return SBXMLUtils.findChildElement(Element, LocalName, xmlDSigNamespace, "ds");
	}

	/**
	 * The child element of Element named LocalName in the XML Encryption namespace (or with the
	 * xenc prefix).
	 */
	public static TElXMLDOMElement findChildElementEnc(TElXMLDOMElement Element, String LocalName)
	{
		return SBXMLUtils.findChildElement(Element, LocalName, xmlEncNamespace, "xenc");
	}

	/**
	 * The child element of Element named LocalName in the XAdES namespace NamespaceURI (or with
	 * the xades prefix).
	 */
	public static TElXMLDOMElement findChildElementXAdES(TElXMLDOMElement Element, String LocalName, String NamespaceURI)
	{
		return SBXMLUtils.findChildElement(Element, LocalName, NamespaceURI, "xades");
	}

	/**
	 * Writes the elements of NamespaceURI in and below Element with Prefix (none when empty),
	 * declared on Element. The parts of an element are written one by one, each declaring the
	 * namespace for itself; those declarations say nothing once the whole is under one prefix and
	 * are dropped.
	 */
	public static void usePrefix(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		SBXMLUtils.addPrefixes(Element, Prefix, NamespaceURI);
		dropRedundantDeclarations(Element, Prefix, NamespaceURI);
	}

	static void dropRedundantDeclarations(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			if (!(Node instanceof TElXMLDOMElement))
				continue;
			TElXMLDOMElement Child = (TElXMLDOMElement) Node;
			TElXMLDOMNamedNodeMap Attrs = Child.getAttributes();
			for (int i = Attrs.getLength() - 1; i >= 0; i--)
			{
				TElXMLDOMNode a = Attrs.getItem(i);
				String p = "xmlns".equals(a.getPrefix()) ? a.getLocalName() : "xmlns".equals(a.getNodeName()) ? "" : null;
				if (p == null || !NamespaceURI.equals(a.getNodeValue()))
					continue;
				if (p.equals(Prefix) || (p.length() == 0 && !usesDefaultNamespace(Child, NamespaceURI)))
				{
					Attrs.removeAt(i);
					a.Free();
				}
			}
			dropRedundantDeclarations(Child, Prefix, NamespaceURI);
		}
	}

	/**
	 * Whether an element in or below Element is of NamespaceURI without a prefix.
	 */
	static boolean usesDefaultNamespace(TElXMLDOMElement Element, String NamespaceURI)
	{
		if (Element.getPrefix().length() == 0 && Element.getNamespaceURI().equals(NamespaceURI))
			return true;
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && usesDefaultNamespace((TElXMLDOMElement) Node, NamespaceURI))
				return true;
		return false;
	}

	/**
	 * The distinguished name as XML-DSig writes it (RFC 2253: the last RDN first, "," between).
	 */
	public static String formatRDN(TElRelativeDistinguishedName RDN)
	{
		if (RDN == null || RDN.getCount() == 0)
			return "";
		return new X500Principal(RDN.saveToBuffer()).getName(X500Principal.RFC2253);
	}

	/**
	 * Reads a distinguished name written as RFC 2253 (or RFC 1779) text into RDN.
	 */
	public static void extractRDN(String S, TElRelativeDistinguishedName RDN)
	{
		RDN.clear();
		if (S == null || SBStrUtils.stringTrim(S).length() == 0)
			return;
		byte[] Buf;
		try
		{
			Buf = new X500Principal(S).getEncoded();
		}
		catch (IllegalArgumentException e)
		{
			throw new EElXMLSecurityError(725009, "Invalid distinguished name: {0}", S, "");
		}
		TElASN1ConstrainedTag Tag = new TElASN1ConstrainedTag();
		try
		{
			if (!Tag.loadFromBuffer(Buf) || Tag.getCount() != 1 || !RDN.loadFromTag((TElASN1ConstrainedTag) Tag.getField(0)))
				throw new EElXMLSecurityError(725009, "Invalid distinguished name: {0}", S, "");
		}
		finally
		{
			Tag.Free();
		}
	}

	/**
	 * An integer as a CryptoBinary: its big-endian bytes without leading zeros.
	 */
	public static byte[] toCryptoBinary(byte[] Value)
	{
		return toCryptoBinary(Value, false);
	}

	/**
	 * An integer as a CryptoBinary; with Signed a zero byte stays in front of a first byte of
	 * 0x80 and more, so that the value reads as positive.
	 */
	public static byte[] toCryptoBinary(byte[] Value, boolean Signed)
	{
		int len = Value == null ? 0 : Value.length;
		int i = 0;
		while (i < len - 1 && Value[i] == 0)
			i++;
		if (Signed && i > 0 && (Value[i] & 0x80) != 0)
			i--;
		return SBUtils.cloneArray(Value == null ? new byte[0] : java.util.Arrays.copyOfRange(Value, i, len));
	}

	/**
	 * The OID of an "urn:oid:" URN (as GOST key values carry parameter sets).
	 */
	public static byte[] urnStrToOID(String S)
	{
		String s = S == null ? "" : SBStrUtils.stringTrim(S);
		if (s.regionMatches(true, 0, "urn:oid:", 0, 8))
			s = s.substring(8);
		return SBStrUtils.strToOID(s);
	}
}
