package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Decrypts PKCS#7/CMS messages (RFC 5652): EnvelopedData, with the private key of a recipient
 * certificate of CertStorage, or EncryptedData with a key the caller gives.
 */
public class TElMessageDecryptor extends TElMessageProcessor
{
	protected TElCustomCertStorage FCertStorage;
	protected int FAlgorithm = 32767;
	protected int FBitsInKey;
	protected int FUsedCertificate = -1;
	protected short FDecryptionOptions;
	protected final ArrayList FCertIDs = new ArrayList();
	protected TSBCertIDsEvent FOnCertIDs = new TSBCertIDsEvent();

	public TElMessageDecryptor(TObject AOwner)
	{
		super(AOwner);
	}

	public TElMessageDecryptor()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		clearCertIDs();
		FCertStorage = null;
		super.Destroy();
	}

	protected void clearCertIDs()
	{
		for (int i = 0; i < FCertIDs.getCount(); i++)
			((TElPKCS7Issuer)FCertIDs.getItem(i)).Free();
		FCertIDs.clear();
	}

	/** The certificates (with private keys) to decrypt with. */
	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	/** The content encryption algorithm of the last message. */
	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	/** The key size of the content encryption of the last message, bits. */
	public int getBitsInKey()
	{
		return FBitsInKey;
	}

	/** The index in CertStorage of the certificate that decrypted the last message; -1 if none did. */
	public int getUsedCertificate()
	{
		return FUsedCertificate;
	}

	public void setDecryptionOptions(short Value)
	{
		FDecryptionOptions = Value;
	}

	/** The identifiers of the recipients of the last message. */
	public int getCertIDCount()
	{
		return FCertIDs.getCount();
	}

	public TElPKCS7Issuer getCertID(int Index)
	{
		return (TElPKCS7Issuer)FCertIDs.getItem(Index);
	}

	public TSBCertIDsEvent getOnCertIDs()
	{
		TSBCertIDsEvent result = new TSBCertIDsEvent();
		FOnCertIDs.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertIDs(TSBCertIDsEvent Value)
	{
		Value.fpcDeepCopy(FOnCertIDs);
	}

	protected void readAlgorithm(TElPKCS7EncryptedContent EC)
	{
		FAlgorithm = SBConstants.getAlgorithmByOID(EC.getContentEncryptionAlgorithm(), false);
		int[] bits = new int[1];
		readContentEncryptionParams(FAlgorithm, EC.getContentEncryptionAlgorithmParams(), bits);
		if (bits[0] == 0)
		{
			TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
			TElSymmetricKeyAndBlockLengths lens = new TElSymmetricKeyAndBlockLengths();
			if (factory.getDefaultKeyAndBlockLengths(FAlgorithm, lens))
				bits[0] = lens.KeyLen << 3;
			factory.Free();
		}
		FBitsInKey = bits[0];
	}

	protected byte[] decryptContent(TElPKCS7EncryptedContent EC, byte[] Key)
	{
		int[] bits = new int[1];
		byte[] iv = readContentEncryptionParams(FAlgorithm, EC.getContentEncryptionAlgorithmParams(), bits);
		return cryptContent(false, FAlgorithm, Key, iv, EC.getEncryptedContent());
	}

	protected int run(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, byte[] Key)
	{
		FErrorInfo = "";
		FUsedCertificate = -1;
		clearCertIDs();
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			if (msg.loadFromBuffer(InBuffer, InStartIndex, InSize) != 0)
				return SBMessages.SB_MESSAGE_ERROR_INVALID_FORMAT;
			byte[] content;
			if (Key != null)
			{
				if (msg.getContentType() != TSBPKCS7ContentType.ctEncryptedData)
					return SBMessages.SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA;
				TElPKCS7EncryptedContent ec = msg.getEncryptedData().getEncryptedContent();
				readAlgorithm(ec);
				if (Key.length == 0)
					return SBMessages.SB_MESSAGE_ERROR_KEY_DECRYPTION_FAILED;
				content = decryptContent(ec, Key);
			}
			else
			{
				if (msg.getContentType() != TSBPKCS7ContentType.ctEnvelopedData)
					return SBMessages.SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA;
				TElPKCS7EnvelopedData env = msg.getEnvelopedData();
				readAlgorithm(env.getEncryptedContent());
				for (int i = 0; i < env.getRecipientCount(); i++)
				{
					TElPKCS7Issuer id = new TElPKCS7Issuer();
					id.assign(env.getRecipient(i).getIssuer());
					FCertIDs.add_2(id);
				}
				if (FOnCertIDs.method.code != null)
					FOnCertIDs.invoke(this, FCertIDs);
				if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
				{
					// The content is no longer than its encryption: a size query (a buffer too
					// small for that) is answered before the certificates are given.
					int most = SBUtils.getArraySize(env.getEncryptedContent().getEncryptedContent());
					if ((OutBuffer == null) || (OutSize.value < most) || (OutBuffer.length - OutStartIndex < most))
					{
						OutSize.value = most;
						return SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
					}
					return SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
				}
				byte[] key = null;
				boolean found = false;
				for (int i = 0; (key == null) && (i < env.getRecipientCount()); i++)
					for (int j = 0; (key == null) && (j < FCertStorage.getCount()); j++)
					{
						TElX509Certificate cert = FCertStorage.getCertificate(j);
						if (cert.getPrivateKeyExists() && env.getRecipient(i).getIssuer().matches(cert))
						{
							found = true;
							key = decryptRecipientKey(env.getRecipient(i), cert);
							if (key != null)
							{
								FUsedCertificate = j;
								FAlignEncryptedKey = env.getRecipient(i).getEncryptedKey().length == ((cert.getPublicKeySize() + 7) >> 3);
							}
						}
					}
				if (!found)
					return SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
				if (key == null)
					return SBMessages.SB_MESSAGE_ERROR_KEY_DECRYPTION_FAILED;
				content = decryptContent(env.getEncryptedContent(), key);
			}
			return putOutput(content, OutBuffer, OutStartIndex, OutSize);
		}
		catch (EElSymmetricCryptoError e)
		{
			FErrorInfo = e.getMessage();
			return SBMessages.SB_MESSAGE_ERROR_CONTENT_DECRYPTION_FAILED;
		}
		catch (EElMessageError e)
		{
			FErrorInfo = e.getMessage();
			return e.getErrorCode();
		}
		finally
		{
			msg.Free();
		}
	}

	/**
	 * Decrypts the EnvelopedData in InBuffer into OutBuffer. Returns 0, or an SB_MESSAGE_ERROR_* code
	 * (SB_MESSAGE_ERROR_BUFFER_TOO_SMALL: OutSize then gets the size needed; SB_MESSAGE_ERROR_NO_CERTIFICATE:
	 * CertStorage holds no recipient's certificate with its private key).
	 */
	public int decrypt(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		return run(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, null);
	}

	public int decrypt(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize)
	{
		return decrypt(InBuffer, 0, SBUtils.getArraySize(InBuffer), OutBuffer, 0, OutSize);
	}

	/** Decrypts the EncryptedData in InBuffer with Key. */
	public int decrypt(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, byte[] Key)
	{
		return run(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Key == null ? new byte[0] : Key);
	}

	/** Decrypts the message of InCount bytes of InStream (0: the rest of it) into OutStream. */
	public int decrypt(TElStream InStream, TElStream OutStream, long InCount)
	{
		byte[] in = readStream(InStream, InCount);
		// the content is shorter than the message: one pass
		TSBInteger size = new TSBInteger();
		size.value = in.length;
		byte[] out = new byte[in.length];
		int r = decrypt(in, 0, in.length, out, 0, size);
		if (r == 0)
			OutStream.write(out, 0, size.value);
		return r;
	}
}
