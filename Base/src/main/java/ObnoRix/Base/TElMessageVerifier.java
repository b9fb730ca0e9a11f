package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Checks PKCS#7/CMS signed messages (RFC 5652): SignedData with the content inside (enveloping) or
 * apart (detached), and AuthenticatedData (a MAC whose key is decrypted with a recipient's private
 * key from CertStorage). The signers' certificates are looked for among those of the message and
 * in CertStorage.
 */
public class TElMessageVerifier extends TElMessageProcessor
{
	protected TElCustomCertStorage FCertStorage;
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected final ArrayList FCertIDs = new ArrayList();
	protected TElPKCS7Attributes FAttributes = new TElPKCS7Attributes();
	protected int FHashAlgorithm = 32767;
	protected int FMacAlgorithm = 32767;
	protected TSBMessageSignatureType FSignatureType = TSBMessageSignatureType.mstPublicKey;
	protected Date FSigningTime;
	protected short FVerificationOptions;
	protected TSBCertIDsEvent FOnCertIDs = new TSBCertIDsEvent();

	public TElMessageVerifier(TObject AOwner)
	{
		super(AOwner);
		FSigningTime = SBUtils.dateTimeFromOADate(0.0);
	}

	public TElMessageVerifier()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		clearCertIDs();
		FCertificates.Free();
		FAttributes.Free();
		FCertStorage = null;
		super.Destroy();
	}

	protected void clearCertIDs()
	{
		for (int i = 0; i < FCertIDs.getCount(); i++)
			((TElPKCS7Issuer)FCertIDs.getItem(i)).Free();
		FCertIDs.clear();
	}

	/** Certificates (besides those of the message) among which the signers' certificates are looked for. */
	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	/** The certificates the last message carried. */
	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	/** The identifiers of the signers (or of the recipients of a MAC message) of the last message. */
	public int getCertIDCount()
	{
		return FCertIDs.getCount();
	}

	public TElPKCS7Issuer getCertID(int Index)
	{
		return (TElPKCS7Issuer)FCertIDs.getItem(Index);
	}

	/** The signed attributes of the (first) signer of the last message. */
	public TElPKCS7Attributes getAttributes()
	{
		return FAttributes;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public int getMacAlgorithm()
	{
		return FMacAlgorithm;
	}

	public TSBMessageSignatureType getSignatureType()
	{
		return FSignatureType;
	}

	/** The signing time attribute of the (first) signer; the empty date when there is none. */
	public Date getSigningTime()
	{
		return FSigningTime;
	}

	public short getVerificationOptions()
	{
		return FVerificationOptions;
	}

	public void setVerificationOptions(short Value)
	{
		FVerificationOptions = Value;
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

	protected void reset()
	{
		FErrorInfo = "";
		clearCertIDs();
		FCertificates.clear();
		FAttributes.clear();
		FHashAlgorithm = 32767;
		FMacAlgorithm = 32767;
		FSigningTime = SBUtils.dateTimeFromOADate(0.0);
	}

	/**
	 * Checks the signed message in InBuffer and extracts its content to OutBuffer. Returns 0, or an
	 * SB_MESSAGE_ERROR_* code: SB_MESSAGE_ERROR_BUFFER_TOO_SMALL (OutSize then gets the size of the
	 * content), SB_MESSAGE_ERROR_NO_CERTIFICATE, SB_MESSAGE_ERROR_INVALID_SIGNATURE...
	 */
	public int verify(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		reset();
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			if (msg.loadFromBuffer(InBuffer, InStartIndex, InSize) != 0)
				return SBMessages.SB_MESSAGE_ERROR_INVALID_FORMAT;
			byte[] content;
			if (msg.getContentType() == TSBPKCS7ContentType.ctSignedData)
				content = msg.getSignedData().getContent();
			else if (msg.getContentType() == TSBPKCS7ContentType.ctAuthenticatedData)
				content = msg.getAuthenticatedData().getContent();
			else
				return SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
			if ((content.length > 0) && ((OutBuffer == null) || (OutSize.value < content.length) || (OutBuffer.length - OutStartIndex < content.length)))
			{
				OutSize.value = content.length;
				return SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
			}
			int r = verifyMessage(msg, null);
			if ((r == 0) || (r == SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE) || (r == SBMessages.SB_MESSAGE_ERROR_INVALID_SIGNATURE))
			{
				if (content.length > 0)
					System.arraycopy(content, 0, OutBuffer, OutStartIndex, content.length);
				OutSize.value = content.length;
			}
			return r;
		}
		finally
		{
			msg.Free();
		}
	}

	public int verify(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize)
	{
		return verify(InBuffer, 0, SBUtils.getArraySize(InBuffer), OutBuffer, 0, OutSize);
	}

	/** Checks the signed message of InCount bytes of InStream (0: the rest of it), writing its content to OutStream. */
	public int verify(TElStream InStream, TElStream OutStream, long InCount)
	{
		byte[] in = readStream(InStream, InCount);
		// the content is shorter than the message: one pass
		TSBInteger size = new TSBInteger();
		size.value = in.length;
		byte[] out = new byte[in.length];
		int r = verify(in, 0, in.length, out, 0, size);
		if ((OutStream != null) && ((r == 0) || (r == SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE) || (r == SBMessages.SB_MESSAGE_ERROR_INVALID_SIGNATURE)))
			OutStream.write(out, 0, size.value);
		return r;
	}

	/**
	 * Checks the detached signature in SigBuffer over the data in Buffer. Returns 0 or an
	 * SB_MESSAGE_ERROR_* code.
	 */
	public int verifyDetached(byte[] Buffer, int StartIndex, int Size, byte[] SigBuffer, int SigStartIndex, int SigSize)
	{
		TElASN1DataSource data = new TElASN1DataSource();
		try
		{
			data.init(Buffer == null ? new byte[0] : Buffer, StartIndex, Size);
			return verifyDetached(data, SigBuffer, SigStartIndex, SigSize);
		}
		finally
		{
			data.Free();
		}
	}

	public int verifyDetached(byte[] Buffer, byte[] Signature)
	{
		return verifyDetached(Buffer, 0, SBUtils.getArraySize(Buffer), Signature, 0, SBUtils.getArraySize(Signature));
	}

	/** Checks the detached signature of SigCount bytes of SigStream over InCount bytes of InStream (0: the rest). */
	public int verifyDetached(TElStream InStream, TElStream SigStream, long InCount, long SigCount)
	{
		byte[] sig = readStream(SigStream, SigCount);
		long count = InCount == 0 ? InStream.getLength() - InStream.getPosition() : InCount;
		TElASN1DataSource data = new TElASN1DataSource();
		try
		{
			data.init(InStream, InStream.getPosition(), count);
			return verifyDetached(data, sig, 0, sig.length);
		}
		finally
		{
			data.Free();
		}
	}

	protected int verifyDetached(TElASN1DataSource Data, byte[] SigBuffer, int SigStartIndex, int SigSize)
	{
		reset();
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			if (msg.loadFromBuffer(SigBuffer, SigStartIndex, SigSize) != 0)
				return SBMessages.SB_MESSAGE_ERROR_INVALID_FORMAT;
			if ((msg.getContentType() != TSBPKCS7ContentType.ctSignedData) && (msg.getContentType() != TSBPKCS7ContentType.ctAuthenticatedData))
				return SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
			return verifyMessage(msg, Data);
		}
		finally
		{
			msg.Free();
		}
	}

	/** Checks the signatures (or the MAC) of Msg over Data, or over the content of Msg when Data is null. */
	protected int verifyMessage(TElPKCS7Message Msg, TElASN1DataSource Data)
	{
		if (Msg.getContentType() == TSBPKCS7ContentType.ctAuthenticatedData)
			return verifyMAC(Msg.getAuthenticatedData(), Data);
		FSignatureType = TSBMessageSignatureType.mstPublicKey;
		TElPKCS7SignedData sd = Msg.getSignedData();
		sd.getCertificates().exportTo(FCertificates);
		for (int i = 0; i < sd.getSignerCount(); i++)
		{
			TElPKCS7Issuer id = new TElPKCS7Issuer();
			id.assign(sd.getSigner(i).getIssuer());
			FCertIDs.add_2(id);
		}
		if (FOnCertIDs.method.code != null)
			FOnCertIDs.invoke(this, FCertIDs);
		if (sd.getSignerCount() == 0)
			return SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
		TElASN1DataSource content = Data != null ? Data : sd.getDataSource();
		int result = 0;
		for (int i = 0; i < sd.getSignerCount(); i++)
		{
			TElPKCS7Signer signer = sd.getSigner(i);
			int hashAlg = SBConstants.getHashAlgorithmByOID(signer.getDigestAlgorithm());
			if (i == 0)
			{
				FHashAlgorithm = hashAlg;
				signer.getAuthenticatedAttributes().copy(FAttributes);
				readSigningTime(signer.getAuthenticatedAttributes());
			}
			byte[] digest = calculateDigest(null, 0, 0, hashAlg, null, content, true);
			int r;
			if (digest.length == 0)
				r = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM;
			else
			{
				TElX509Certificate cert = SBPKCS7.findSignerCertificate(signer.getIssuer(), FCertificates, FCertStorage);
				if (cert == null)
					r = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
				else
					r = SBPKCS7.checkSigner(signer, cert, digest, sd.getContentType());
			}
			if ((r != 0) && (result == 0))
			{
				result = r;
				FErrorInfo = "Signature #" + (i + 1) + " could not be verified (error " + r + ")";
			}
		}
		return result;
	}

	protected void readSigningTime(TElPKCS7Attributes Attributes)
	{
		int i = Attributes.findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME));
		if ((i >= 0) && (Attributes.getValue(i).getCount() > 0))
		{
			Date t = SBPKCS7Utils.readTime(SBPKCS7Utils.parseSingle(Attributes.getValue(i).getItem(0)));
			if (t != null)
				FSigningTime = t;
		}
	}

	/** Checks the MAC of AuthenticatedData, with the key decrypted with a recipient certificate of CertStorage. */
	protected int verifyMAC(TElPKCS7AuthenticatedData AuthData, TElASN1DataSource Data)
	{
		FSignatureType = TSBMessageSignatureType.mstMAC;
		AuthData.getOriginatorCerts().exportTo(FCertificates);
		for (int i = 0; i < AuthData.getRecipientCount(); i++)
		{
			TElPKCS7Issuer id = new TElPKCS7Issuer();
			id.assign(AuthData.getRecipient(i).getIssuer());
			FCertIDs.add_2(id);
		}
		if (FOnCertIDs.method.code != null)
			FOnCertIDs.invoke(this, FCertIDs);
		FMacAlgorithm = SBConstants.getAlgorithmByOID(AuthData.getMacAlgorithm(), false);
		AuthData.getAuthenticatedAttributes().copy(FAttributes);
		readSigningTime(AuthData.getAuthenticatedAttributes());
		byte[] key = null;
		for (int i = 0; (key == null) && (i < AuthData.getRecipientCount()); i++)
		{
			TElX509Certificate cert = findRecipientCertificate(AuthData.getRecipient(i), FCertStorage);
			if (cert != null)
				key = decryptRecipientKey(AuthData.getRecipient(i), cert);
		}
		if (key == null)
			return SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
		TElASN1DataSource content = Data != null ? Data : AuthData.getDataSource();
		byte[][] mac = new byte[1][];
		boolean r;
		if (AuthData.getAuthenticatedAttributes().getCount() > 0)
		{
			FHashAlgorithm = SBConstants.getHashAlgorithmByOID(AuthData.getDigestAlgorithm());
			byte[] digest = calculateDigest(null, 0, 0, FHashAlgorithm, null, content, true);
			TElPKCS7Attributes attrs = AuthData.getAuthenticatedAttributes();
			int i = attrs.findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
			TElASN1CustomTag v = (i < 0) || (attrs.getValue(i).getCount() != 1) ? null : SBPKCS7Utils.parseSingle(attrs.getValue(i).getItem(0));
			if ((digest.length == 0) || (v == null) || !java.security.MessageDigest.isEqual(SBPKCS7Utils.content(v), digest))
				return SBMessages.SB_MESSAGE_ERROR_INVALID_DIGEST;
			byte[] plain = AuthData.getAuthenticatedAttributesPlain();
			r = calculateMAC(plain, 0, plain.length, key, mac, FMacAlgorithm, null, null, false);
		}
		else
			r = calculateMAC(null, 0, 0, key, mac, FMacAlgorithm, null, content, true);
		if (!r)
			return SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
		return java.security.MessageDigest.isEqual(mac[0], AuthData.getMac()) ? 0 : SBMessages.SB_MESSAGE_ERROR_INVALID_MAC;
	}
}
