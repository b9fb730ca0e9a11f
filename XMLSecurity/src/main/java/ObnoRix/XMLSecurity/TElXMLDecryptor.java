/*
 * Decrypts one XML Encryption EncryptedData in two steps. load parses the element and records the
 * content type, the encryption method and whether an EncryptedKey is present, with its kind.
 * decrypt then recovers the content key, either by unwrapping or RSA-decrypting the EncryptedKey
 * with the key-encryption key data, or by taking the symmetric key data directly. It deciphers the
 * data and, for element or content types, parses the result into a node owned by the given
 * document but not inserted. decrypt returns an SBXMLEnc result code instead of throwing for the
 * failures it handles, so load must come before decrypt.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.TObject;

/**
 * Decrypts an EncryptedData element: load reads it (and tells whether it carries an encrypted
 * key, and of which kind), decrypt recovers the data with the key data (or the key-encryption
 * key data) and, for an encrypted element or content, the node, made in the document given but
 * not put into it. decrypt returns an SBXMLEnc result.
 */
public class TElXMLDecryptor extends TElXMLEncProcessor
{
	/**
	 * Reused across loads; loadFromXML replaces its contents, and Destroy frees it.
	 */
	protected TElXMLEncryptedData FEncryptedData = new TElXMLEncryptedData();
	protected byte[] FDecryptedData = new byte[0];
	/**
	 * Created in the document passed to decrypt, but not attached to it; Destroy only drops the
	 * reference.
	 */
	protected TElXMLDOMNode FDecryptedNode;

	public TElXMLDecryptor()
	{
		this(null);
	}

	public TElXMLDecryptor(TObject AOwner)
	{
		super(AOwner);
	}

	@Override
	public void Destroy()
	{
		FEncryptedData.Free();
		FDecryptedNode = null;
		super.Destroy();
	}

	public void load(TElXMLDOMElement Element)
	{
		// The provider manager is set before loading, so the parsed element uses the same
		// providers as this decryptor.
		FEncryptedData.setCryptoProviderManager(FCryptoProviderManager);
		FEncryptedData.loadFromXML(Element);
		FDecryptedData = new byte[0];
		FDecryptedNode = null;
		FEncryptionMethod = SBXMLEnc.uriToEncryptionMethod(FEncryptedData.getEncryptionMethod().getAlgorithm());
		// 1 means content; an element or any other type gives 0.
		FEncryptedDataType = (short) (SBXMLEnc.TypeContent.equals(FEncryptedData.getDataType()) ? 1 : 0);
		FEncryptKey = FEncryptedData.FEncryptedKey != null && !FEncryptedData.FEncryptedKey.isEmpty();
		if (FEncryptKey)
		{
			String Algorithm = FEncryptedData.getEncryptedKey().getEncryptionMethod().getAlgorithm();
			// 1 marks a key-wrap algorithm, which decrypt unwraps with a symmetric KEK; 0 means
			// key transport.
			FKeyEncryptionType = (short) (SBXMLEnc.isKeyWrapURI(Algorithm) ? 1 : 0);
			// RSA 1.5 gives 0 and every other URI gives 1, which decrypt reads as OAEP; for
			// example, an RSA-OAEP URI gives 1.
			FKeyTransportMethod = (short) (SBXMLEnc.RSA15URI.equals(Algorithm) ? 0 : 1);
		}
	}

	public int decrypt(TElXMLDOMDocument Document)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. " +
				"Please check if you have a license for the components that you are trying to use.");
		// Earlier outputs are cleared first, so any early return leaves empty data and a null
		// node.
		FDecryptedData = new byte[0];
		FDecryptedNode = null;
		int SymAlg = SBXMLEnc.uriToSymmetricAlgorithm(FEncryptedData.getEncryptionMethod().getAlgorithm());
		if (SymAlg == 0)
			return SBXMLEnc.xdrUnsupportedAlgorithm;
		byte[] Key;
		if (FEncryptKey)
		{
			TElXMLEncryptedKey EncryptedKey = FEncryptedData.getEncryptedKey();
			String Algorithm = EncryptedKey.getEncryptionMethod().getAlgorithm();
			byte[] Cipher = EncryptedKey.getCipherData().getCipherValue();
			try
			{
				// Uses the type recorded by load, so it reflects the last loaded EncryptedKey
				// unless a setter changed it.
				if (FKeyEncryptionType == 1)
				{
					TElSymmetricKeyMaterial KEK = symmetricKeyOf(FKeyEncryptionKeyData);
					// An unwrap needs non-empty symmetric key data; anything else reports xdrNoKey
					// rather than failing inside the unwrap.
					if (KEK == null || KEK.getKey() == null || KEK.getKey().length == 0)
						return SBXMLEnc.xdrNoKey;
					Key = aesKeyWrap(false, KEK.getKey(), Cipher);
				}
				else
				{
					if (!SBXMLEnc.RSA15URI.equals(Algorithm) && !SBXMLEnc.RSAOAEPURI.equals(Algorithm) && !SBXMLEnc.RSAOAEP11URI.equals(Algorithm))
						return SBXMLEnc.xdrUnsupportedAlgorithm;
					TElPublicKeyMaterial KEK = TElXMLSigProcessor.keyMaterialOf(FKeyEncryptionKeyData, true);
					// Key transport needs key material with a secret part; public-only material
					// reports xdrNoKey.
					if (KEK == null || !KEK.getSecretKey())
						return SBXMLEnc.xdrNoKey;
					Key = rsaTransport(false, KEK, FKeyTransportMethod == 1, Cipher);
				}
			}
			catch (RuntimeException e)
			{
				// A runtime failure while recovering the key becomes xdrKeyDecryptionFailed unless
				// SBUtils.defaultExceptionHandler returns true, in which case it is rethrown.
				if (!SBUtils.defaultExceptionHandler(e))
					return SBXMLEnc.xdrKeyDecryptionFailed;
				throw e;
			}
		}
		else
		{
			TElSymmetricKeyMaterial SymKey = symmetricKeyOf(FKeyData);
			if (SymKey == null || SymKey.getKey() == null || SymKey.getKey().length == 0)
				return SBXMLEnc.xdrNoKey;
			Key = SymKey.getKey();
		}
		try
		{
			FDecryptedData = symmetricDecrypt(SymAlg, Key, FEncryptedData.getCipherData().getCipherValue());
		}
		catch (RuntimeException e)
		{
			// A failure in the data decryption, such as a bad length or bad padding, becomes
			// xdrDataDecryptionFailed under the same handler rule.
			if (!SBUtils.defaultExceptionHandler(e))
				return SBXMLEnc.xdrDataDecryptionFailed;
			throw e;
		}
		String DataType = FEncryptedData.getDataType();
		// Any other data type keeps the plaintext in getDecryptedData and returns xdrBinaryData
		// with no node.
		if (!SBXMLEnc.TypeElement.equals(DataType) && !SBXMLEnc.TypeContent.equals(DataType))
			return SBXMLEnc.xdrBinaryData;
		String Text = SBStrUtils.utf8ToStr(FDecryptedData);
		try
		{
			if (SBXMLEnc.TypeElement.equals(DataType))
			{
				FDecryptedNode = SBXMLUtils.parseElementFromXMLString(Text, Document);
				return SBXMLEnc.xdrOk;
			}
			TElXMLDOMNodeList Nodes = SBXMLUtils.parseNodeListFromXMLString(Text, Document);
			try
			{
				// Content that parses to zero or several nodes yields no node and falls back to
				// xdrBinaryData, with the plaintext still kept.
				if (Nodes.getLength() != 1)
					return SBXMLEnc.xdrBinaryData;
				// The kept node is a deep clone, and the list itself is freed in the finally
				// block.
				FDecryptedNode = Nodes.getItem(0).cloneNode(true);
				return SBXMLEnc.xdrOk;
			}
			finally
			{
				Nodes.Free();
			}
		}
		catch (RuntimeException e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
				return SBXMLEnc.xdrBinaryData;
			throw e;
		}
	}

	public byte[] getDecryptedData()
	{
		return FDecryptedData;
	}

	public TElXMLDOMNode getDecryptedNode()
	{
		return FDecryptedNode;
	}

	public void setDecryptedNode(TElXMLDOMNode Value)
	{
		FDecryptedNode = Value;
	}
}
