/*
 * Turns an element or its content into UTF-8 text, encrypts it with the symmetric key of FKeyData
 * and stores the result as an EncryptedData object. With FEncryptKey set, it also encrypts that
 * symmetric key into the EncryptedData's EncryptedKey, by RSA key transport or AES key wrap.
 * encrypt or encryptData must run before save, which only serializes the stored result.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * Encrypts an element (or its content) as XML Encryption describes: the data under the
 * symmetric key of the key data, and, with EncryptKey, that key under the key-encryption key
 * (RSA key transport or AES key wrap) in an EncryptedKey. save writes the EncryptedData element.
 */
public class TElXMLEncryptor extends TElXMLEncProcessor
{
	/**
	 * Result of the last encryption, owned here and replaced by each new one.
	 */
	protected TElXMLEncryptedData FEncryptedData;

	public TElXMLEncryptor()
	{
		this(null);
	}

	public TElXMLEncryptor(TObject AOwner)
	{
		super(AOwner);
	}

	@Override
	public void Destroy()
	{
		// freeAndNil clears only the array slot, so the field is set to null separately.
		Object[] os = new Object[] { FEncryptedData };
		SBUtils.freeAndNil(os);
		FEncryptedData = null;
		super.Destroy();
	}

	/**
	 * Encrypts Element (EncryptedDataType 0) or its content (1), written in canonical form with
	 * comments, which keeps the namespaces in force at it.
	 */
	public void encrypt(TElXMLDOMElement Element)
	{
		// Encryption needs a license that includes the XML feature.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. " +
				"Please check if you have a license for the components that you are trying to use.");
		if (Element == null)
			throw new EElXMLEncryptionError(725003, "No XML element available.");
		StringBuilder Text = new StringBuilder();
		// Type 0 serializes the element itself. Any other type joins the serialized children in
		// document order.
		if (FEncryptedDataType == 0)
			Text.append(Element.getOuterXMLCanonical((short) 2));
		else
			for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
				Text.append(Node.getOuterXMLCanonical((short) 2));
		encryptData(SBStrUtils.strToUTF8(Text.toString()), FEncryptedDataType == 0 ? SBXMLEnc.TypeElement : SBXMLEnc.TypeContent);
	}

	protected final void encryptData(byte[] Data, String DataType)
	{
		TElSymmetricKeyMaterial Key = symmetricKeyOf(FKeyData);
		if (Key == null || Key.getKey() == null || Key.getKey().length == 0)
			throw new EElXMLEncryptionError(725520, "No key data available.");
		// The method URI is chosen from the method and the key size in bits; e.g. a 16-byte key
		// gives 128.
		String Algorithm = SBXMLEnc.encryptionMethodToURI(FEncryptionMethod, Key.getKey().length * 8);
		int SymAlg = SBXMLEnc.uriToSymmetricAlgorithm(Algorithm);
		// A URI with no symmetric algorithm gives 0 and stops here, before any earlier result is
		// freed.
		if (SymAlg == 0)
			throw new EElXMLEncryptionError(725521, "Encryption method not supported.");
		Object[] os = new Object[] { FEncryptedData };
		SBUtils.freeAndNil(os);
		FEncryptedData = new TElXMLEncryptedData();
		FEncryptedData.setCryptoProviderManager(FCryptoProviderManager);
		FEncryptedData.setDataType(DataType);
		FEncryptedData.getEncryptionMethod().setAlgorithm(Algorithm);
		FEncryptedData.getCipherData().setCipherValue(symmetricEncrypt(SymAlg, Key.getKey(), Key.getIV(), Data));
		// Without FEncryptKey, the EncryptedData carries no encrypted key.
		if (!FEncryptKey)
			return;
		if (FKeyEncryptionKeyData == null)
			throw new EElXMLEncryptionError(725522, "No key encryption key data available.");
		TElXMLEncryptedKey EncryptedKey = FEncryptedData.getEncryptedKey();
		// FKeyEncryptionType 0 is RSA key transport and 1 is AES key wrap. Any other value raises
		// an error after the data has already been encrypted and stored.
		if (FKeyEncryptionType == 0)
		{
			TElPublicKeyMaterial KEK = TElXMLSigProcessor.keyMaterialOf(FKeyEncryptionKeyData, false);
			// FKeyTransportMethod 1 picks the OAEP URI and adds a digest method. Any other value
			// picks the RSA15URI algorithm with no digest method.
			boolean OAEP = FKeyTransportMethod == 1;
			EncryptedKey.getEncryptionMethod().setAlgorithm(OAEP ? SBXMLEnc.RSAOAEPURI : SBXMLEnc.RSA15URI);
			if (OAEP)
				EncryptedKey.getEncryptionMethod().setDigestMethod(SBXMLSec.digestMethodToURI((short) 1));
			EncryptedKey.getCipherData().setCipherValue(rsaTransport(true, KEK, OAEP, Key.getKey()));
			// The KeyInfo of the EncryptedKey is given the key-encryption key data.
			EncryptedKey.getKeyInfo().setKeyData(FKeyEncryptionKeyData);
		}
		else if (FKeyEncryptionType == 1)
		{
			TElSymmetricKeyMaterial KEK = symmetricKeyOf(FKeyEncryptionKeyData);
			if (KEK == null || KEK.getKey() == null || KEK.getKey().length == 0)
				throw new EElXMLEncryptionError(725522, "No key encryption key data available.");
			// The wrap URI index comes from the KEK length: up to 16 bytes gives 0, 17 to 24 gives
			// 1, and longer gives 2. For example, a 24-byte KEK uses entry 1.
			int i = KEK.getKey().length <= 16 ? 0 : KEK.getKey().length <= 24 ? 1 : 2;
			EncryptedKey.getEncryptionMethod().setAlgorithm(SBXMLEnc.AESKeyWrapURIs[i]);
			EncryptedKey.getCipherData().setCipherValue(aesKeyWrap(true, KEK.getKey(), Key.getKey()));
		}
		else
			throw new EElXMLEncryptionError(725523, "Key encryption type not supported.");
	}

	/**
	 * Writes the EncryptedData element of the last encryption into Document (not put into it).
	 */
	public TElXMLDOMElement save(TElXMLDOMDocument Document)
	{
		// save fails until an encryption has reached the point where FEncryptedData is created.
		if (FEncryptedData == null)
			throw new EElXMLEncryptionError(725524, "No data encrypted.");
		return FEncryptedData.saveToXML(Document);
	}
}
