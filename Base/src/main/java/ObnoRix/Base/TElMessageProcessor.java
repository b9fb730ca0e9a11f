package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The base of the PKCS#7/CMS message processors: the crypto provider manager they use, the
 * progress event, the text of the last error, and the digest, MAC and key operations they share.
 */
public class TElMessageProcessor extends TSBBaseObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected String FErrorInfo = "";
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	protected TObject FOwner;
	protected boolean FAlignEncryptedKey;

	public TElMessageProcessor(TObject AOwner)
	{
		super();
		FOwner = AOwner;
	}

	public TElMessageProcessor()
	{
		this(null);
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		return FCryptoProviderManager;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/** The text of the error that ended the last operation; empty when there was none. */
	public String getErrorInfo()
	{
		return FErrorInfo;
	}

	/**
	 * Encrypting: pad each encrypted key with leading zeros to the size of the recipient's modulus.
	 * Decrypting: whether the key of the last message was of that size.
	 */
	public boolean getAlignEncryptedKey()
	{
		return FAlignEncryptedKey;
	}

	public void setAlignEncryptedKey(boolean Value)
	{
		FAlignEncryptedKey = Value;
	}

	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent Value)
	{
		Value.fpcDeepCopy(FOnProgress);
	}

	/** Reports progress; false when the handler asked to cancel the operation. */
	protected boolean doProgress(long Total, long Current)
	{
		if (FOnProgress.method.code == null)
			return true;
		TSBBoolean cancel = new TSBBoolean();
		cancel.value = false;
		FOnProgress.invoke(this, Total, Current, cancel);
		return !cancel.value;
	}

	protected void raiseCancelledByUserError()
	{
		throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_CANCELLED_BY_USER, "Operation cancelled by user");
	}

	/** Feeds the data (a buffer part, a stream from its position, or a data source) to Feed, reporting progress. */
	private void feed(byte[] Buffer, int StartIndex, int Size, TElStream Stream, TElASN1DataSource DataSource,
		boolean FireProgress, java.util.function.BiConsumer<byte[], Integer> Feed)
	{
		byte[] chunk = new byte[65536];
		if (DataSource != null)
		{
			long total = DataSource.getSize();
			long done = 0;
			while (done < total)
			{
				int n = DataSource.read(chunk, 0, (int)Math.min(chunk.length, total - done), done);
				if (n <= 0)
					break;
				Feed.accept(chunk, n);
				done += n;
				if (FireProgress && !doProgress(total, done))
					raiseCancelledByUserError();
			}
		}
		else if (Stream != null)
		{
			long total = Stream.getLength() - Stream.getPosition();
			long done = 0;
			int n;
			while ((n = Stream.read(chunk, 0, chunk.length)) > 0)
			{
				Feed.accept(chunk, n);
				done += n;
				if (FireProgress && !doProgress(total, done))
					raiseCancelledByUserError();
			}
		}
		else
		{
			if (Size > 0)
				Feed.accept(java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size), Size);
			if (FireProgress && !doProgress(Size, Size))
				raiseCancelledByUserError();
		}
	}

	/** The Algorithm digest of the data; empty when the algorithm is not supported. */
	protected byte[] calculateDigest(byte[] Buffer, int StartIndex, int Size, int Algorithm, TElStream Stream,
		TElASN1DataSource DataSource, boolean FireProgress)
	{
		final TElHashFunction hash;
		try
		{
			hash = new TElHashFunction(Algorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
		}
		catch (EElHashFunctionUnsupportedError e)
		{
			return new byte[0];
		}
		try
		{
			feed(Buffer, StartIndex, Size, Stream, DataSource, FireProgress, (b, n) -> hash.update(b, 0, n));
			return hash.finish();
		}
		finally
		{
			hash.Free();
		}
	}

	/** Runs the data through each TElHashFunction of HashFunctions; their results go to Results. */
	protected void calculateDigests(byte[] Buffer, int StartIndex, int Size, ArrayList HashFunctions, TElByteArrayList Results,
		TElStream Stream, TElASN1DataSource DataSource, boolean FireProgress)
	{
		feed(Buffer, StartIndex, Size, Stream, DataSource, FireProgress, (b, n) -> {
			for (int i = 0; i < HashFunctions.getCount(); i++)
				((TElHashFunction)HashFunctions.getItem(i)).update(b, 0, n);
		});
		Results.clear();
		for (int i = 0; i < HashFunctions.getCount(); i++)
			Results.add(((TElHashFunction)HashFunctions.getItem(i)).finish());
	}

	/** The MacAlgorithm (HMAC) value of the data under Key into Mac[0]; false when the algorithm is not supported. */
	protected boolean calculateMAC(byte[] Buffer, int StartIndex, int Size, byte[] Key, byte[][] Mac, int MacAlgorithm,
		TElStream Stream, TElASN1DataSource DataSource, boolean FireProgress)
	{
		final TElHashFunction hash;
		TElHMACKeyMaterial km = new TElHMACKeyMaterial(FCryptoProviderManager, null);
		try
		{
			km.setKey(Key);
			hash = new TElHashFunction(MacAlgorithm, km, FCryptoProviderManager, (TElCustomCryptoProvider)null);
		}
		catch (EElHashFunctionUnsupportedError e)
		{
			km.Free();
			FErrorInfo = e.getMessage();
			return false;
		}
		try
		{
			feed(Buffer, StartIndex, Size, Stream, DataSource, FireProgress, (b, n) -> hash.update(b, 0, n));
			Mac[0] = hash.finish();
			return true;
		}
		finally
		{
			hash.Free();
			km.Free();
		}
	}

	/** The PKCS#1 v1.5 signature of Digest (made with the DigestAlgorithm OID hash) with Certificate's private key. */
	protected boolean signRSA(TElX509Certificate Certificate, byte[] Digest, byte[] DigestAlgorithm, byte[][] Signature)
	{
		TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
		try
		{
			crypto.setKeyMaterial(Certificate.getKeyMaterial());
			crypto.setInputIsHash(true);
			crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(DigestAlgorithm));
			int size = crypto.signDetached(Digest, 0, Digest.length, null, 0, 0);
			Signature[0] = new byte[size];
			size = crypto.signDetached(Digest, 0, Digest.length, Signature[0], 0, size);
			Signature[0] = java.util.Arrays.copyOf(Signature[0], size);
			return true;
		}
		catch (EElPublicKeyCryptoError e)
		{
			FErrorInfo = e.getMessage();
			return false;
		}
		finally
		{
			crypto.Free();
		}
	}

	/**
	 * Fills Recipient for Certificate: names it by issuer and serial number, and encrypts Key with
	 * its RSA public key (PKCS#1 v1.5, or OAEP with UseOAEP). False when the key can't be encrypted.
	 */
	protected boolean fillRecipient(TElPKCS7Recipient Recipient, TElX509Certificate Certificate, byte[] Key)
	{
		return fillRecipient(Recipient, Certificate, Key, false);
	}

	protected boolean fillRecipient(TElPKCS7Recipient Recipient, TElX509Certificate Certificate, byte[] Key, boolean UseOAEP)
	{
		int pk = Certificate.getPublicKeyAlgorithm();
		if ((pk != 0) && (pk != 12))
			return false;
		Recipient.setVersion(0);
		Recipient.getIssuer().setFromCertificate(Certificate);
		TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
		try
		{
			crypto.setKeyMaterial(Certificate.getKeyMaterial());
			if (UseOAEP || (pk == 12))
			{
				crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
				crypto.setHashAlgorithm(28929);
				Recipient.setKeyEncryptionAlgorithm(SBStrUtils.strToOID("1.2.840.113549.1.1.7"));
				// RSAES-OAEP-params with the defaults (SHA-1, MGF1 with SHA-1): an empty SEQUENCE
				Recipient.setKeyEncryptionAlgorithmParams(new byte[]{0x30, 0});
			}
			else
			{
				crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
				Recipient.setKeyEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
				Recipient.setKeyEncryptionAlgorithmParams(new byte[0]);
			}
			int size = crypto.encrypt(Key, 0, Key.length, null, 0, 0);
			byte[] enc = new byte[size];
			size = crypto.encrypt(Key, 0, Key.length, enc, 0, size);
			Recipient.setEncryptedKey(java.util.Arrays.copyOf(enc, size));
			return true;
		}
		catch (RuntimeException e)
		{
			FErrorInfo = e.getMessage();
			return false;
		}
		finally
		{
			crypto.Free();
		}
	}

	/**
	 * The key that Recipient carries, decrypted with the private key of Certificate; null when it
	 * can't be decrypted.
	 */
	protected byte[] decryptRecipientKey(TElPKCS7Recipient Recipient, TElX509Certificate Certificate)
	{
		if (!Certificate.getPrivateKeyExists())
			return null;
		TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
		try
		{
			crypto.setKeyMaterial(Certificate.getKeyMaterial());
			if (java.util.Arrays.equals(Recipient.getKeyEncryptionAlgorithm(), SBStrUtils.strToOID("1.2.840.113549.1.1.7")))
			{
				crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
				crypto.setHashAlgorithm(oaepHash(Recipient.getKeyEncryptionAlgorithmParams()));
			}
			else
				crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
			byte[] in = Recipient.getEncryptedKey();
			int size = crypto.decrypt(in, 0, in.length, null, 0, 0);
			byte[] out = new byte[size];
			size = crypto.decrypt(in, 0, in.length, out, 0, size);
			return java.util.Arrays.copyOf(out, size);
		}
		catch (RuntimeException e)
		{
			FErrorInfo = e.getMessage();
			return null;
		}
		finally
		{
			crypto.Free();
		}
	}

	/** The hash of RSAES-OAEP-params (RFC 4055): SHA-1 unless [0] names another. */
	private static int oaepHash(byte[] Params)
	{
		TElRSAOAEPAlgorithmIdentifier oaep = new TElRSAOAEPAlgorithmIdentifier();
		oaep.loadParameters(SBPKCS7Utils.parseSingle(Params));
		return oaep.getHashAlgorithm();
	}

	/** Runs Data through the Algorithm cipher (CBC with PKCS#5 padding for block ciphers) with Key and IV. */
	protected byte[] cryptContent(boolean Encrypt, int Algorithm, byte[] Key, byte[] IV, byte[] Data)
	{
		TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
		factory.setCryptoProviderManager(FCryptoProviderManager);
		boolean stream = Algorithm == 28673;
		TElSymmetricCrypto crypto = factory.createInstance(Algorithm, stream ? TSBSymmetricCryptoMode.cmDefault : TSBSymmetricCryptoMode.cmCBC);
		factory.Free();
		if (crypto == null)
			throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported content encryption algorithm");
		TElSymmetricKeyMaterial km = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
		try
		{
			km.setKey(Key);
			km.setIV(IV);
			crypto.setKeyMaterial(km);
			if (!stream)
				crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
			byte[][] out = new byte[][]{new byte[0]};
			int size = Encrypt ? crypto.encrypt(Data, 0, Data.length, out, 0, 0) : crypto.decrypt(Data, 0, Data.length, out, 0, 0);
			out[0] = new byte[size];
			size = Encrypt ? crypto.encrypt(Data, 0, Data.length, out, 0, size) : crypto.decrypt(Data, 0, Data.length, out, 0, size);
			return java.util.Arrays.copyOf(out[0], size);
		}
		finally
		{
			km.Free();
			crypto.Free();
		}
	}

	/** The IV and the key size (bits, 0: as the algorithm fixes it) in the parameters of a content-encryption AlgorithmIdentifier. */
	protected static byte[] readContentEncryptionParams(int Algorithm, byte[] Params, int[] KeyBits)
	{
		KeyBits[0] = 0;
		TElASN1CustomTag p = SBPKCS7Utils.parseSingle(Params);
		if (p == null)
			return new byte[0];
		if (p.checkType((byte)4, false))
			return SBPKCS7Utils.content(p);
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(p);
		byte[] iv = new byte[0];
		for (int i = 0; (seq != null) && (i < seq.getCount()); i++)
		{
			if (seq.getField(i).checkType((byte)4, false))
				iv = SBPKCS7Utils.content(seq.getField(i));
			else if (seq.getField(i).checkType((byte)2, false) && (Algorithm == 28691))
				KeyBits[0] = SBPKCS7Utils.readInteger(seq.getField(i));
		}
		return iv;
	}

	/** The parameters of a content-encryption AlgorithmIdentifier: the IV (CAST5: with the key size). */
	protected static byte[] writeContentEncryptionParams(int Algorithm, byte[] IV, int KeyBits)
	{
		if (Algorithm == 28673)
			return new byte[0];
		if (Algorithm == 28691)
			return SBPKCS7Utils.seq(SBASN1.writeOctetString(IV), SBASN1.writeInteger(KeyBits, (byte)2));
		return SBASN1.writeOctetString(IV);
	}

	/** Finds the certificate with a private key that Recipient names, in Storage; null if there is none. */
	protected static TElX509Certificate findRecipientCertificate(TElPKCS7Recipient Recipient, TElCustomCertStorage Storage)
	{
		for (int i = 0; (Storage != null) && (i < Storage.getCount()); i++)
			if (Recipient.getIssuer().matches(Storage.getCertificate(i)) && Storage.getCertificate(i).getPrivateKeyExists())
				return Storage.getCertificate(i);
		return null;
	}

	/** Copies Data to OutBuffer at OutStartIndex when OutSize has room; 0, or SB_MESSAGE_ERROR_BUFFER_TOO_SMALL. */
	protected static int putOutput(byte[] Data, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		return TElPublicKeyMaterial.writeOut(Data, OutBuffer, OutStartIndex, OutSize) ? 0 : SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
	}

	/** Count bytes of Stream from its position (the rest of it when Count is 0). */
	protected static byte[] readStream(TElStream Stream, long Count)
	{
		long count = Count == 0 ? Stream.getLength() - Stream.getPosition() : Count;
		byte[][] buf = new byte[1][];
		int done = SBStreams.streamRead(Stream, buf, 0, (int)Math.max(count, 0));
		return done == buf[0].length ? buf[0] : java.util.Arrays.copyOf(buf[0], done);
	}
}
