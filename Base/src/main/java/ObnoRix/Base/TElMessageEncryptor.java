package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Encrypts data into a PKCS#7/CMS message (RFC 5652): EnvelopedData for the certificates of
 * CertStorage (the content key sent with RSA key transport, PKCS#1 v1.5 or OAEP), or EncryptedData
 * with a key the caller gives.
 */
public class TElMessageEncryptor extends TElMessageProcessor
{
	protected TElCustomCertStorage FCertStorage;
	protected int FAlgorithm = 28677;
	protected int FBitsInKey = 0;
	protected boolean FUseOAEP = false;
	protected boolean FUseUndefSize = true;
	protected short FEncryptionOptions;

	public TElMessageEncryptor(TObject AOwner)
	{
		super(AOwner);
	}

	public TElMessageEncryptor()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		FCertStorage = null;
		super.Destroy();
	}

	/** The recipients' certificates. */
	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	/** The content encryption algorithm (e.g. 28675 3DES, 28677..28679 AES). */
	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public void setAlgorithm(int Value)
	{
		FAlgorithm = Value;
	}

	/** The key size in bits for ciphers of variable key size; 0 for the algorithm's default. */
	public int getBitsInKey()
	{
		return FBitsInKey;
	}

	public void setBitsInKey(int Value)
	{
		FBitsInKey = Value;
	}

	public boolean getUseOAEP()
	{
		return FUseOAEP;
	}

	public void setUseOAEP(boolean Value)
	{
		FUseOAEP = Value;
	}

	public boolean getUseUndefSize()
	{
		return FUseUndefSize;
	}

	public void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	public void setEncryptionOptions(short Value)
	{
		FEncryptionOptions = Value;
	}

	/** The key length of the content key, bytes. */
	protected int keyLength()
	{
		if ((FBitsInKey > 0) && ((FAlgorithm == 28673) || (FAlgorithm == 28691)))
			return FBitsInKey >> 3;
		TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
		TElSymmetricKeyAndBlockLengths lens = new TElSymmetricKeyAndBlockLengths();
		boolean known = factory.getDefaultKeyAndBlockLengths(FAlgorithm, lens);
		factory.Free();
		if (!known)
			throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported content encryption algorithm");
		return lens.KeyLen;
	}

	/** The encrypted content info of Data with a new IV under Key. */
	protected void fillEncryptedContent(TElPKCS7EncryptedContent EC, byte[] Data, byte[] Key)
	{
		TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
		TElSymmetricKeyAndBlockLengths lens = new TElSymmetricKeyAndBlockLengths();
		factory.getDefaultKeyAndBlockLengths(FAlgorithm, lens);
		factory.Free();
		byte[] iv = new byte[FAlgorithm == 28673 ? 0 : lens.BlockLen];
		new java.security.SecureRandom().nextBytes(iv);
		byte[] oid = SBConstants.getOIDByAlgorithm(FAlgorithm);
		if (oid.length == 0)
			throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported content encryption algorithm");
		EC.setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
		EC.setContentEncryptionAlgorithm(oid);
		EC.setContentEncryptionAlgorithmParams(writeContentEncryptionParams(FAlgorithm, iv, Key.length << 3));
		EC.setEncryptedContent(cryptContent(true, FAlgorithm, Key, iv, Data));
	}

	protected byte[] envelope(byte[] Data)
	{
		if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
			throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_NO_RECIPIENTS, "No recipient certificates");
		byte[] key = new byte[keyLength()];
		new java.security.SecureRandom().nextBytes(key);
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			msg.setContentType(TSBPKCS7ContentType.ctEnvelopedData);
			msg.setUseUndefSize(FUseUndefSize);
			TElPKCS7EnvelopedData env = msg.getEnvelopedData();
			env.setVersion(0);
			for (int i = 0; i < FCertStorage.getCount(); i++)
			{
				int idx = env.addRecipient();
				if (!fillRecipient(env.getRecipient(idx), FCertStorage.getCertificate(i), key, FUseOAEP))
					env.removeRecipient(idx);
				else if (FAlignEncryptedKey)
				{
					byte[] ek = env.getRecipient(idx).getEncryptedKey();
					int modulus = (FCertStorage.getCertificate(i).getPublicKeySize() + 7) >> 3;
					if (ek.length < modulus)
					{
						byte[] aligned = new byte[modulus];
						System.arraycopy(ek, 0, aligned, modulus - ek.length, ek.length);
						env.getRecipient(idx).setEncryptedKey(aligned);
					}
				}
			}
			if (env.getRecipientCount() == 0)
				throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_NO_RECIPIENTS, "No recipient can receive the key");
			fillEncryptedContent(env.getEncryptedContent(), Data, key);
			return msg.encode();
		}
		finally
		{
			java.util.Arrays.fill(key, (byte)0);
			msg.Free();
		}
	}

	/**
	 * The message of InSize bytes of InBuffer into Out[0]: EnvelopedData for the certificates of
	 * CertStorage, or with Key EncryptedData. Returns 0 or an SB_MESSAGE_ERROR_* code.
	 */
	protected int run(byte[] InBuffer, int InStartIndex, int InSize, byte[] Key, byte[][] Out)
	{
		FErrorInfo = "";
		byte[] data = InBuffer == null ? new byte[0] : java.util.Arrays.copyOfRange(InBuffer, InStartIndex, InStartIndex + InSize);
		try
		{
			if (Key == null)
				Out[0] = envelope(data);
			else
			{
				TElPKCS7Message msg = new TElPKCS7Message();
				try
				{
					msg.setContentType(TSBPKCS7ContentType.ctEncryptedData);
					msg.setUseUndefSize(FUseUndefSize);
					fillEncryptedContent(msg.getEncryptedData().getEncryptedContent(), data, Key);
					Out[0] = msg.encode();
				}
				finally
				{
					msg.Free();
				}
			}
		}
		catch (EElMessageError e)
		{
			FErrorInfo = e.getMessage();
			return e.getErrorCode();
		}
		catch (EElSymmetricCryptoError e)
		{
			FErrorInfo = e.getMessage();
			return SBMessages.SB_MESSAGE_ERROR_ENCRYPTION_FAILED;
		}
		return 0;
	}

	/** As run, the message written to OutBuffer when OutSize has room for it. */
	protected int run(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, byte[] Key)
	{
		byte[][] out = new byte[1][];
		int r = run(InBuffer, InStartIndex, InSize, Key, out);
		return r != 0 ? r : putOutput(out[0], OutBuffer, OutStartIndex, OutSize);
	}

	/**
	 * Encrypts InSize bytes of InBuffer for the certificates of CertStorage (EnvelopedData) into
	 * OutBuffer. Returns 0, or an SB_MESSAGE_ERROR_* code (SB_MESSAGE_ERROR_BUFFER_TOO_SMALL: OutSize
	 * then gets the size needed).
	 */
	public int encrypt(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		return run(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, null);
	}

	public int encrypt(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize)
	{
		return encrypt(InBuffer, 0, SBUtils.getArraySize(InBuffer), OutBuffer, 0, OutSize);
	}

	/** Encrypts with Key (EncryptedData, no recipients). */
	public int encrypt(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, byte[] Key)
	{
		return run(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Key == null ? new byte[0] : Key);
	}

	/** Encrypts InCount bytes of InStream (0: the rest of it) into OutStream. */
	public int encrypt(TElStream InStream, TElStream OutStream, long InCount)
	{
		byte[] in = readStream(InStream, InCount);
		byte[][] out = new byte[1][];
		int r = run(in, 0, in.length, null, out);
		if (r == 0)
			OutStream.write(out[0], 0, out[0].length);
		return r;
	}
}
