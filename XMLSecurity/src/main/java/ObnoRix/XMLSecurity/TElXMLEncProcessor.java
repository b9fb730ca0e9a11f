package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XML.EElXMLEncryptionError;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.freepascal.rtl.TObject;

/**
 * Base of the XML encryptor and decryptor: what is encrypted (an element or its content), the
 * encryption method, whether the key is sent encrypted (EncryptedKey) and how, and the keys; with
 * the ciphers they share (see SBXMLEnc for the numbers).
 */
public class TElXMLEncProcessor extends TElXMLProcessor
{
	protected short FEncryptedDataType = 0;
	protected boolean FEncryptKey;
	protected short FEncryptionMethod = 1;
	protected short FKeyTransportMethod = 1;
	protected short FKeyEncryptionType = 0;
	protected TElXMLKeyInfoData FKeyData;
	protected TElXMLKeyInfoData FKeyEncryptionKeyData;

	static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

	public TElXMLEncProcessor()
	{
		this(null);
	}

	public TElXMLEncProcessor(TObject AOwner)
	{
		super(AOwner);
	}

	/**
	 * The symmetric key of key data (a TElXMLKeyInfoSymmetricData); null for other key data.
	 */
	static TElSymmetricKeyMaterial symmetricKeyOf(TElXMLKeyInfoData KeyData)
	{
		return KeyData instanceof TElXMLKeyInfoSymmetricData ? ((TElXMLKeyInfoSymmetricData) KeyData).getKey() : null;
	}

	/**
	 * Encrypts Data with the symmetric algorithm Algorithm in CBC mode (RC4 as a stream) under
	 * Key and IV; the result is the IV followed by the cipher text of the data padded as XML
	 * Encryption pads (the last octet gives the padding length).
	 */
	protected final byte[] symmetricEncrypt(int Algorithm, byte[] Key, byte[] IV, byte[] Data)
	{
		TElSymmetricKeyMaterial Material = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
		TElSymmetricCrypto Crypto = new TElSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
		try
		{
			Material.setKey(Key);
			int BlockSize = Crypto.getIsStreamCipher() ? 0 : Crypto.getBlockSize();
			byte[] Plain = Data;
			if (BlockSize > 0)
			{
				if (IV == null || IV.length != BlockSize)
				{
					IV = new byte[BlockSize];
					RANDOM.nextBytes(IV);
				}
				Material.setIV(IV);
				int Pad = BlockSize - Data.length % BlockSize;
				Plain = java.util.Arrays.copyOf(Data, Data.length + Pad);
				java.util.Arrays.fill(Plain, Data.length, Plain.length, (byte) Pad);
			}
			else
				IV = new byte[0];
			Crypto.setKeyMaterial(Material);
			Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			byte[][] Out = new byte[][] { new byte[Plain.length] };
			int Size = Crypto.encrypt(Plain, 0, Plain.length, Out, 0, Plain.length);
			byte[] result = java.util.Arrays.copyOf(IV, IV.length + Size);
			System.arraycopy(Out[0], 0, result, IV.length, Size);
			return result;
		}
		finally
		{
			Crypto.Free();
			Material.Free();
		}
	}

	/**
	 * Decrypts what symmetricEncrypt gives (the IV, then the cipher text) and strips the padding.
	 */
	protected final byte[] symmetricDecrypt(int Algorithm, byte[] Key, byte[] Data)
	{
		TElSymmetricKeyMaterial Material = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
		TElSymmetricCrypto Crypto = new TElSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
		try
		{
			Material.setKey(Key);
			int BlockSize = Crypto.getIsStreamCipher() ? 0 : Crypto.getBlockSize();
			if (Data.length < 2 * BlockSize || (BlockSize > 0 && Data.length % BlockSize != 0))
				throw new EElXMLEncryptionError(725530, "Invalid encrypted data.");
			Material.setIV(java.util.Arrays.copyOf(Data, BlockSize));
			Crypto.setKeyMaterial(Material);
			Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			int Size = Data.length - BlockSize;
			byte[][] Out = new byte[][] { new byte[Size] };
			Size = Crypto.decrypt(Data, BlockSize, Size, Out, 0, Size);
			if (BlockSize == 0)
				return java.util.Arrays.copyOf(Out[0], Size);
			int Pad = Size == 0 ? 0 : Out[0][Size - 1] & 0xff;
			if (Pad < 1 || Pad > BlockSize)
				throw new EElXMLEncryptionError(725530, "Invalid encrypted data.");
			return java.util.Arrays.copyOf(Out[0], Size - Pad);
		}
		finally
		{
			Crypto.Free();
			Material.Free();
		}
	}

	/**
	 * Encrypts (Encrypt) or decrypts a key with an RSA key, by PKCS#1 v1.5 or OAEP.
	 */
	protected final byte[] rsaTransport(boolean Encrypt, TElPublicKeyMaterial Key, boolean OAEP, byte[] Data)
	{
		if (!(Key instanceof TElRSAKeyMaterial))
			throw new EElXMLEncryptionError(725531, "RSA key expected.");
		TElRSAPublicKeyCrypto Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
		try
		{
			Crypto.setKeyMaterial(Key);
			Crypto.setCryptoType(OAEP ? TSBRSAPublicKeyCryptoType.rsapktOAEP : TSBRSAPublicKeyCryptoType.rsapktPKCS1);
			Crypto.setHashAlgorithm(28929);
			int Size = Encrypt ? Crypto.encrypt(Data, 0, Data.length, null, 0, 0) : Crypto.decrypt(Data, 0, Data.length, null, 0, 0);
			byte[] Out = new byte[Size];
			Size = Encrypt ? Crypto.encrypt(Data, 0, Data.length, Out, 0, Size) : Crypto.decrypt(Data, 0, Data.length, Out, 0, Size);
			return java.util.Arrays.copyOf(Out, Size);
		}
		finally
		{
			Crypto.Free();
		}
	}

	/**
	 * Wraps (Wrap) or unwraps a key with an AES key-encryption key (RFC 3394).
	 */
	protected static byte[] aesKeyWrap(boolean Wrap, byte[] KEK, byte[] Data)
	{
		AESWrapEngine Engine = new AESWrapEngine();
		Engine.init(Wrap, new KeyParameter(KEK));
		try
		{
			return Wrap ? Engine.wrap(Data, 0, Data.length) : Engine.unwrap(Data, 0, Data.length);
		}
		catch (InvalidCipherTextException e)
		{
			throw new EElXMLEncryptionError(725532, "Key unwrapping failed.");
		}
	}

	public void setEncryptedDataType(short Value)
	{
		FEncryptedDataType = Value;
	}

	public boolean getEncryptKey()
	{
		return FEncryptKey;
	}

	public void setEncryptKey(boolean Value)
	{
		FEncryptKey = Value;
	}

	public short getEncryptionMethod()
	{
		return FEncryptionMethod;
	}

	public void setEncryptionMethod(short Value)
	{
		FEncryptionMethod = Value;
	}

	public void setKeyTransportMethod(short Value)
	{
		FKeyTransportMethod = Value;
	}

	public short getKeyEncryptionType()
	{
		return FKeyEncryptionType;
	}

	public void setKeyEncryptionType(short Value)
	{
		FKeyEncryptionType = Value;
	}

	public TElXMLKeyInfoData getKeyData()
	{
		return FKeyData;
	}

	/**
	 * The key data stays the caller's.
	 */
	public void setKeyData(TElXMLKeyInfoData Value)
	{
		FKeyData = Value;
	}

	/**
	 * The key data stays the caller's.
	 */
	public void setKeyEncryptionKeyData(TElXMLKeyInfoData Value)
	{
		FKeyEncryptionKeyData = Value;
	}
}
