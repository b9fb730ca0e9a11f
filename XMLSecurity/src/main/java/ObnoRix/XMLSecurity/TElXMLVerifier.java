package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST94PublicKeyCrypto;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * Checks an XML signature: load reads the Signature element (the element given, or the first
 * ds:Signature below it), validateSignature checks the SignatureValue over the canonical
 * SignedInfo with the key data set (or else the first key the KeyInfo carries), and
 * validateReference(s) recompute the digests of the references. Same-document references
 * (URI "" and "#id") are resolved in the signature's document; others must be given their data
 * (setURIData, setURINode, setURIStream) before they are checked.
 */
public class TElXMLVerifier extends TElXMLSigProcessor
{
	protected TElXAdESVerifier FXAdESProcessor;
	protected boolean FKeyDataNeeded;
	/** The key data of the signature's KeyInfo the last check used (when none was set). */
	protected TElXMLKeyInfoData FUsedKeyData;

	public TElXMLVerifier()
	{
		this(null);
	}

	public TElXMLVerifier(TObject AOwner)
	{
		super(AOwner);
	}

	@Override
	public void Destroy()
	{
		FXAdESProcessor = null;
		FUsedKeyData = null;
		super.Destroy();
	}

	/**
	 * Reads the signature: Element itself when it is a ds:Signature, else the first one below it.
	 * False when there is none.
	 */
	public boolean load(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLSecurityError(725003, "No XML element available.");
		TElXMLDOMElement SigElement = Element;
		if (!"Signature".equals(Element.getLocalName()) || !SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()))
			SigElement = SBXMLUtils.findElementByName(Element, "Signature", SBXMLSec.xmlDSigNamespace);
		if (SigElement == null)
			return false;
		FUsedKeyData = null;
		FKeyDataNeeded = false;
		TElXMLSignature Sig = getSignature();
		Sig.loadFromXML(SigElement);
		TElXMLSignedInfo SignedInfo = Sig.getSignedInfo();
		FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(SignedInfo.getCanonicalizationMethod());
		FInclNSPrefixList = SignedInfo.getInclusiveNamespacesPrefixList();
		String Algorithm = SignedInfo.getSignatureMethod().getAlgorithm();
		short MAC = SBXMLSig.uriToMACMethod(Algorithm);
		if (MAC >= 0)
		{
			FSignatureMethodType = 1;
			FMACMethod = MAC;
		}
		else
		{
			FSignatureMethodType = 0;
			FSignatureMethod = SBXMLSig.uriToSignatureMethod(Algorithm);
		}
		FKeyName = Sig.getKeyInfo().getKeyName();
		if (FXAdESProcessor != null)
			FXAdESProcessor.loadFromSignature(Sig);
		return true;
	}

	/**
	 * Checks the SignatureValue. False (with getKeyDataNeeded set) when no key to check it with
	 * was set or found in the KeyInfo.
	 */
	public boolean validateSignature()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. " +
				"Please check if you have a license for the components that you are trying to use.");
		if (FSignature == null || FSignature.getSignedInfo().getXMLElement() == null)
			throw new EElXMLSecurityError(725006, "No signature loaded.");
		FKeyDataNeeded = false;
		FUsedKeyData = null;
		FSignedInfo = SBStrUtils.strToUTF8(FSignature.getSignedInfo().getXMLElement().getOuterXMLCanonical(FCanonicalizationMethod,
			FInclNSPrefixList));
		byte[] Value = FSignature.getSignatureValue().getValue();
		if (FSignatureMethodType == 1)
		{
			TElXMLKeyInfoData KeyData = FKeyData;
			if (!(KeyData instanceof TElXMLKeyInfoHMACData))
			{
				FKeyDataNeeded = true;
				return false;
			}
			byte[] Mac = calculateHMAC(FSignedInfo, ((TElXMLKeyInfoHMACData) KeyData).getKey(), FMACMethod);
			int Bits = FSignature.getSignedInfo().getSignatureMethod().getHMACOutputLength();
			int Len = Bits > 0 ? (Bits + 7) >> 3 : Mac.length;
			// A truncated HMAC must keep at least half of the output, and never less than 80 bits.
			if (Len > Mac.length || Len < Math.max(10, Mac.length / 2) || Value == null || Value.length != Len)
				return false;
			return java.security.MessageDigest.isEqual(java.util.Arrays.copyOf(Mac, Len), Value);
		}
		if (FSignatureMethod < 0)
			throw new EElXMLSecurityError(725779, "Signature method not supported.");
		TElPublicKeyMaterial Key = keyMaterialOf(FKeyData, false);
		if (Key == null && FKeyData == null)
			for (int i = 0; i < FSignature.getKeyInfo().getCount() && Key == null; i++)
				if (FSignature.getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData)
				{
					Key = keyMaterialOf((TElXMLKeyInfoData) FSignature.getKeyInfo().getItem(i), false);
					if (Key != null)
						FUsedKeyData = (TElXMLKeyInfoData) FSignature.getKeyInfo().getItem(i);
				}
		if (Key == null || !Key.getPublicKey())
		{
			FKeyDataNeeded = true;
			return false;
		}
		return verify(FSignedInfo, Value, Key);
	}

	/**
	 * Checks Value as the signature of Data by Key under the signature method.
	 */
	protected final boolean verify(byte[] Data, byte[] Value, TElPublicKeyMaterial Key)
	{
		short sm = FSignatureMethod;
		TElPublicKeyCrypto Crypto;
		byte[] Hash;
		byte[] Sig = Value;
		if (sm == 8 || sm == 9)
		{
			TElXMLAlgorithmParameters Params = FSignature.getSignedInfo().getSignatureMethod().getParameters();
			Hash = SBXMLSec.calculateDigest(Data, (short) 8, Params, FCryptoProviderManager, null);
			if (sm == 9 && !(Key instanceof TElGOST2001KeyMaterial))
				return false;
			Crypto = sm == 9 ? new TElGOST2001PublicKeyCrypto(FCryptoProviderManager, null) : new TElGOST94PublicKeyCrypto(FCryptoProviderManager, null);
			Crypto.setHashAlgorithm(28940);
		}
		else if (sm == 0 || sm == 12)
		{
			if (!(Key instanceof TElDSAKeyMaterial))
				return false;
			short dm = SBXMLSec.getDigestMethodFromSignatureMethod(sm);
			Hash = SBXMLSec.calculateDigest(Data, dm, FCryptoProviderManager, null);
			Crypto = new TElDSAPublicKeyCrypto(4, FCryptoProviderManager, null);
			Crypto.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(dm));
			Sig = derOfHalves(Value);
		}
		else if (sm == 7 || (sm >= 13 && sm <= 18))
		{
			if (!(Key instanceof TElECKeyMaterial))
				return false;
			short dm = SBXMLSec.getDigestMethodFromSignatureMethod(sm);
			Hash = SBXMLSec.calculateDigest(Data, dm, FCryptoProviderManager, null);
			Crypto = new TElECDSAPublicKeyCrypto(21, FCryptoProviderManager, null);
			Crypto.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(dm));
			Sig = derOfHalves(Value);
		}
		else
		{
			if (!(Key instanceof TElRSAKeyMaterial))
				return false;
			short dm = SBXMLSec.getDigestMethodFromSignatureMethod(sm);
			boolean PSS = sm >= 19;
			if (sm == 19)
			{
				TElXMLAlgorithmParameters Params = FSignature.getSignedInfo().getSignatureMethod().getParameters();
				dm = Params instanceof TElXMLRSAPSSParameters ? ((TElXMLRSAPSSParameters) Params).getDigestMethod() : SBXMLSec.DefaultDigestMethod;
			}
			Hash = SBXMLSec.calculateDigest(Data, dm, FCryptoProviderManager, null);
			TElRSAPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto(PSS ? 11 : 0, FCryptoProviderManager, null);
			RSA.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(dm));
			RSA.setUseAlgorithmPrefix(true);
			RSA.setCryptoType(PSS ? TSBRSAPublicKeyCryptoType.rsapktPSS : TSBRSAPublicKeyCryptoType.rsapktPKCS1);
			Crypto = RSA;
		}
		try
		{
			if (Sig == null)
				return false;
			Crypto.setKeyMaterial(Key);
			Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			Crypto.setInputIsHash(true);
			return Crypto.verifyDetached(Hash, 0, Hash.length, Sig, 0, Sig.length) == TSBPublicKeyVerificationResult.pkvrSuccess;
		}
		finally
		{
			Crypto.Free();
		}
	}

	/**
	 * The DER signature of a DSA or ECDSA value written as R and S of equal length one after the
	 * other (as XML-DSig writes them); null when the value has an odd length.
	 */
	static byte[] derOfHalves(byte[] Value)
	{
		if (Value == null || Value.length == 0 || (Value.length & 1) != 0)
			return null;
		int half = Value.length >> 1;
		byte[] R = SBUtils.cloneArray(Value, 0, half);
		byte[] S = SBUtils.cloneArray(Value, half, half);
		byte[][] Out = new byte[][] { new byte[0] };
		int[] Size = new int[] { 0 };
		SBUtils.encodeDSASignature(R, S, Out, Size);
		Out[0] = new byte[Size[0]];
		SBUtils.encodeDSASignature(R, S, Out, Size);
		return Out[0];
	}

	/**
	 * Checks the digests of all references (the XAdES SignedProperties reference among them).
	 */
	public boolean validateReferences()
	{
		if (FSignature == null)
			throw new EElXMLSecurityError(725006, "No signature loaded.");
		TElXMLReferenceList Refs = FSignature.getSignedInfo().getReferences();
		for (int i = 0; i < Refs.getCount(); i++)
			if (!validateReference(Refs.getReference(i)))
				return false;
		if (FSignature.getSignedInfo().getSigPropRef() != null)
			return validateReference(FSignature.getSignedInfo().getSigPropRef());
		return true;
	}

	/**
	 * Recomputes the digest of Ref and compares it with the one it carries; a same-document
	 * reference not resolved yet is resolved first. False when Ref can't be resolved.
	 */
	public boolean validateReference(TElXMLReference Ref)
	{
		if (!Ref.isURIResolved() && !resolveReference(Ref))
			return false;
		byte[] Expected = SBUtils.cloneArray(Ref.getDigestValue());
		try
		{
			Ref.updateDigestValue(FCryptoProviderManager, null);
			return java.util.Arrays.equals(Expected, Ref.getDigestValue());
		}
		finally
		{
			Ref.setDigestValue(Expected);
		}
	}

	/**
	 * Points Ref at the node its same-document URI names: the document element for "", the
	 * element with that ID for "#id".
	 */
	protected final boolean resolveReference(TElXMLReference Ref)
	{
		TElXMLDOMElement SigElement = FSignature.getXMLElement();
		if (SigElement == null)
			return false;
		TElXMLDOMDocument Doc = SigElement.getOwnerDocument();
		TElXMLDOMElement Root = Doc == null ? null : Doc.getDocumentElement();
		if (Root == null)
		{
			Root = SigElement;
			while (Root.getParentNode() instanceof TElXMLDOMElement)
				Root = (TElXMLDOMElement) Root.getParentNode();
		}
		String URI = Ref.getURI();
		if (URI == null || URI.length() == 0)
		{
			if (!Ref.getHasURI())
				return false;
			Ref.setURINode(Root);
			return true;
		}
		String[] Id = new String[1];
		if (!SBXMLUtils.extractIdFromLocalURI(URI, Id) || Id[0] == null || Id[0].length() == 0)
			return false;
		TElXMLDOMNode Node = SBXMLUtils.findElementById(Root, Id[0]);
		if (Node == null)
			return false;
		Ref.setURINode(Node);
		return true;
	}

	/**
	 * The key data the last check used: the one set, or else the KeyInfo item it took the key
	 * from.
	 */
	@Override
	public TElXMLKeyInfoData getKeyData()
	{
		return FKeyData != null ? FKeyData : FUsedKeyData;
	}

	public boolean getKeyDataNeeded()
	{
		return FKeyDataNeeded;
	}

	public String getKeyName()
	{
		return FKeyName;
	}

	public TElXMLReferenceList getReferences()
	{
		return getSignature().getSignedInfo().getReferences();
	}

	public short getSignatureMethod()
	{
		return FSignatureMethod;
	}

	public short getSignatureMethodType()
	{
		return FSignatureMethodType;
	}

	/**
	 * The XAdES verifier stays the caller's; load hands it the qualifying properties.
	 */
	public void setXAdESProcessor(TElXAdESVerifier Value)
	{
		FXAdESProcessor = Value;
	}
}
