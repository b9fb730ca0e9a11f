package ObnoRix.PKI;

import java.util.Date;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCErrorMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElDCPKCS7SignParameters;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBDCMDCCheckResult;
import ObnoRix.Base.TSBPKCS7IssuerType;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import org.freepascal.rtl.TObject;

/**
 * One signature (SignerInfo, RFC 5652, 5.3) of a TElSignedCMSMessage, of a timestamp
 * (TElCMSTimestamp) or, as a countersignature, of another signature. Its signed attributes are made
 * when it is signed: content type, message digest, signing time (SigningOptions), the signing
 * certificate (ESS signingCertificate(V2)), the included properties and the custom signed
 * attributes. Its unsigned attributes (timestamps, countersignatures, revocation values, the custom
 * unsigned attributes) are written when the message is saved.
 */
public class TElCMSSignature extends TSBBaseObject
{
	protected TObject FSubject;
	protected TElPKCS7Signer FPKCS7Signer = new TElPKCS7Signer();
	protected TElPKCS7Attributes FCustomSignedAttributes = new TElPKCS7Attributes();
	protected TElPKCS7Attributes FCustomUnsignedAttributes = new TElPKCS7Attributes();
	protected boolean FLiberalMode;
	protected int FDigestAlgorithm = 28932;
	protected int FFingerprintAlgorithm = 28929;
	protected int FSigningOptions = SBCMS.csoInsertMessageDigests | SBCMS.csoInsertSigningTime;
	protected Date FSigningTime = SBUtils.dateTimeFromOADate(0);
	protected byte[] FContentType = SBUtils.emptyArray();
	protected byte[] FMessageDigest = SBUtils.emptyArray();
	protected TElCMSCommitmentTypeIndication FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
	protected TElCMSSigningCertificate FSigningCertificate = new TElCMSSigningCertificate();
	protected TElCMSRevocationValues FRevocationValues = new TElCMSRevocationValues();
	protected TElCMSCertificateValues FCertificateValues = new TElCMSCertificateValues();
	protected ArrayList FTimestamps = new ArrayList();
	protected ArrayList FValidationTimestamps = new ArrayList();
	protected ArrayList FCountersignatures = new ArrayList();

	/** A new signature of Subject (a message, a timestamp or, for a countersignature, a signature). */
	public TElCMSSignature(TObject Subject)
	{
		super();
		FSubject = Subject;
		FRevocationValues.setSigned(false);
	}

	/** The signature of Subject that Signer (as read) holds. */
	public TElCMSSignature(TObject Subject, TElPKCS7Signer Signer)
	{
		this(Subject);
		FPKCS7Signer.assign(Signer);
		loadAttributes();
		TElSignedCMSMessage Msg = getMessage();
		if (!FCertificateValues.getIncluded() && Msg != null && FSubject == Msg)
			for (int i = 0; i < Msg.FCertificates.getCount(); i++)
				if (!matches(FPKCS7Signer.getIssuer(), Msg.FCertificates.getCertificate(i)))
					FCertificateValues.getCertificates().add(Msg.FCertificates.getCertificate(i), false);
	}

	public void Destroy()
	{
		clearList(FTimestamps);
		clearList(FValidationTimestamps);
		clearList(FCountersignatures);
		FPKCS7Signer.Free();
		FCustomSignedAttributes.Free();
		FCustomUnsignedAttributes.Free();
		FCommitmentTypeIndication.Free();
		FSigningCertificate.Free();
		FRevocationValues.Free();
		FCertificateValues.Free();
		super.Destroy();
	}

	private static void clearList(ArrayList List)
	{
		for (int i = 0; i < List.getCount(); i++)
			((TObject)List.getItem(i)).Free();
		List.clear();
	}

	// ---- reading

	private static boolean isOID(byte[] OID, TByteArrayConst Const)
	{
		return SBUtils.compareContent(OID, TByteArrayConst.assign(Const));
	}

	/** The content of the single element encoded in Value; null when Value is not one element. */
	private static TElASN1CustomTag parseValue(TElASN1ConstrainedTag Holder, byte[] Value)
	{
		if (!Holder.loadFromBuffer(Value) || Holder.getCount() != 1)
			return null;
		return Holder.getField(0);
	}

	/** Sorts the attributes of the signer into the properties, timestamps, countersignatures and custom lists. */
	protected final void loadAttributes()
	{
		FDigestAlgorithm = SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
		FCustomSignedAttributes.clear();
		FCustomUnsignedAttributes.clear();
		TElASN1ConstrainedTag Holder = TElASN1ConstrainedTag.createInstance();
		try
		{
			TElPKCS7Attributes Attrs = FPKCS7Signer.getAuthenticatedAttributes();
			for (int i = 0; i < Attrs.getCount(); i++)
			{
				byte[] OID = Attrs.getAttribute(i);
				TElByteArrayList Values = Attrs.getValue(i);
				TElASN1CustomTag V = Values.getCount() > 0 ? parseValue(Holder, Values.getItem(0)) : null;
				if (isOID(OID, SBConstants.SB_OID_CONTENT_TYPE) && V != null && V.checkType((byte)6, false))
					FContentType = ((TElASN1SimpleTag)V).getContent();
				else if (isOID(OID, SBConstants.SB_OID_MESSAGE_DIGEST) && V != null && V.checkType((byte)4, false))
					FMessageDigest = ((TElASN1SimpleTag)V).getContent();
				else if (isOID(OID, SBConstants.SB_OID_SIGNING_TIME) && V != null && readTime(V) != null)
					FSigningTime = readTime(V);
				else if (!loadProperty(OID, Values, true))
					copyAttribute(Attrs, i, FCustomSignedAttributes);
			}
			Attrs = FPKCS7Signer.getUnauthenticatedAttributes();
			for (int i = 0; i < Attrs.getCount(); i++)
			{
				byte[] OID = Attrs.getAttribute(i);
				TElByteArrayList Values = Attrs.getValue(i);
				if (isOID(OID, SBConstants.SB_OID_TIMESTAMP_TOKEN))
					for (int k = 0; k < Values.getCount(); k++)
						FTimestamps.add(new TElCMSTimestamp(this, Values.getItem(k)));
				else if (isOID(OID, SBCMS.SB_OID_ESC_TIMESTAMP) || isOID(OID, SBCMS.SB_OID_CERT_CRL_TIMESTAMP))
					for (int k = 0; k < Values.getCount(); k++)
					{
						TElCMSTimestamp TS = new TElCMSTimestamp(this, Values.getItem(k));
						TS.FTimestampType = isOID(OID, SBCMS.SB_OID_ESC_TIMESTAMP) ? TSBCMSTimestampType.cvtESC : TSBCMSTimestampType.cvtCertsAndCRLs;
						FValidationTimestamps.add(TS);
					}
				else if (isOID(OID, SBConstants.SB_OID_COUNTER_SIGNATURE))
					for (int k = 0; k < Values.getCount(); k++)
					{
						TElASN1CustomTag V = parseValue(Holder, Values.getItem(k));
						TElPKCS7Signer Signer = new TElPKCS7Signer();
						try
						{
							if (V == null || SBPKCS7.processSignerInfo(V, Signer) != 0)
								throw new EElCMSError(9252, "Invalid countersignature");
							FCountersignatures.add(new TElCMSSignature(this, Signer));
						}
						finally
						{
							Signer.Free();
						}
					}
				else if (!loadProperty(OID, Values, false))
					copyAttribute(Attrs, i, FCustomUnsignedAttributes);
			}
		}
		finally
		{
			Holder.Free();
		}
	}

	/** Hands the attribute to the property of type OID; false when no property has that type. */
	private boolean loadProperty(byte[] OID, TElByteArrayList Values, boolean Signed)
	{
		TElCMSProperty Prop;
		if (isOID(OID, SBConstants.SB_OID_COMMITMENT_TYPE))
			Prop = FCommitmentTypeIndication;
		else if (isOID(OID, SBConstants.SB_OID_REVOCATION_VALUES))
			Prop = FRevocationValues;
		else if (isOID(OID, TElCMSCertificateValues.SB_OID_CERTIFICATE_VALUES))
			Prop = FCertificateValues;
		else if (isOID(OID, SBCMS.SB_OID_SIGNING_CERTIFICATE_V2) || isOID(OID, SBCMS.SB_OID_SIGNING_CERTIFICATE))
		{
			FSigningCertificate.FV2 = isOID(OID, SBCMS.SB_OID_SIGNING_CERTIFICATE_V2);
			Prop = FSigningCertificate;
		}
		else
			return false;
		Prop.setValues(Values);
		Prop.setIncluded(true);
		Prop.setSigned(Signed);
		return true;
	}

	private static void copyAttribute(TElPKCS7Attributes Source, int Index, TElPKCS7Attributes Dest)
	{
		int k = Dest.getCount();
		Dest.setCount(k + 1);
		Dest.setAttribute(k, Source.getAttribute(Index));
		for (int j = 0; j < Source.getValue(Index).getCount(); j++)
			Dest.getValue(k).add(SBUtils.cloneArray(Source.getValue(Index).getItem(j)));
	}

	/** The time of a UTCTime or GeneralizedTime element; null for another element. */
	private static Date readTime(TElASN1CustomTag Tag)
	{
		if (Tag.checkType((byte)23, false))
			return SBUtils.utcTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)Tag).getContent()), false);
		if (Tag.checkType((byte)24, false))
			return SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)Tag).getContent()));
		return null;
	}

	// ---- writing

	private static void addAttribute(TElPKCS7Attributes Attrs, byte[] OID, byte[]... Values)
	{
		int k = Attrs.getCount();
		Attrs.setCount(k + 1);
		Attrs.setAttribute(k, OID);
		for (byte[] V : Values)
			Attrs.getValue(k).add(V);
	}

	private static void addProperty(TElPKCS7Attributes Attrs, TElCMSProperty Prop)
	{
		int k = Attrs.getCount();
		Attrs.setCount(k + 1);
		Attrs.setAttribute(k, Prop.getObjectID());
		Prop.getValues(Attrs.getValue(k));
	}

	/**
	 * Rewrites the unsigned attributes of the signer: the included unsigned properties, the
	 * timestamps, the countersignatures, the custom unsigned attributes and the validation
	 * timestamps. The signed attributes are those made when signing (or read).
	 */
	protected final void beforeSave()
	{
		TElPKCS7Attributes Attrs = FPKCS7Signer.getUnauthenticatedAttributes();
		Attrs.clear();
		TElCMSProperty[] Props = { FSigningCertificate, FCommitmentTypeIndication, FCertificateValues, FRevocationValues };
		for (TElCMSProperty Prop : Props)
			if (Prop.getIncluded() && !Prop.getSigned())
				addProperty(Attrs, Prop);
		for (int i = 0; i < getTimestampCount(); i++)
			addAttribute(Attrs, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN), getTimestamp(i).getCMS());
		if (getCountersignatureCount() > 0)
		{
			byte[][] Values = new byte[getCountersignatureCount()][];
			TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
			try
			{
				for (int i = 0; i < Values.length; i++)
				{
					getCountersignature(i).beforeSave();
					SBPKCS7.saveSignerInfo(Tag, getCountersignature(i).FPKCS7Signer);
					Values[i] = Tag.encode();
				}
			}
			finally
			{
				Tag.Free();
			}
			addAttribute(Attrs, TByteArrayConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE), Values);
		}
		for (int i = 0; i < FCustomUnsignedAttributes.getCount(); i++)
			copyAttribute(FCustomUnsignedAttributes, i, Attrs);
		for (int i = 0; i < getValidationTimestampCount(); i++)
			addAttribute(Attrs, TByteArrayConst.assign(getValidationTimestamp(i).getTimestampType() == TSBCMSTimestampType.cvtESC
				? SBCMS.SB_OID_ESC_TIMESTAMP : SBCMS.SB_OID_CERT_CRL_TIMESTAMP), getValidationTimestamp(i).getCMS());
	}

	/** The message the signature belongs to (through timestamps and countersignatures); null if none. */
	protected final TElSignedCMSMessage getMessage()
	{
		TObject Obj = FSubject;
		while (Obj instanceof TElCMSSignature || Obj instanceof TElCMSTimestamp)
			Obj = Obj instanceof TElCMSSignature ? ((TElCMSSignature)Obj).FSubject : ((TElCMSTimestamp)Obj).FSubject;
		return (TElSignedCMSMessage)Obj;
	}

	/**
	 * The digest (made with HashAlgorithm) of what the signature covers: the content of the message
	 * (the content itself when it is a hash, or a known hash of it), the TSTInfo of a timestamp, the
	 * signature value of the countersigned signature.
	 */
	protected final byte[] calculateContentDigest(int HashAlgorithm)
	{
		if (FSubject instanceof TElCMSSignature)
		{
			byte[] Value = ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest();
			return TElHashFunction.hash(TElHashFunction.class, HashAlgorithm, Value, 0, Value.length);
		}
		if (FSubject instanceof TElCMSTimestamp)
		{
			byte[] Value = ((TElCMSTimestamp)FSubject).FTSTInfo;
			return TElHashFunction.hash(TElHashFunction.class, HashAlgorithm, Value, 0, Value == null ? 0 : Value.length);
		}
		TElSignedCMSMessage Msg = (TElSignedCMSMessage)FSubject;
		TElCMSContent Content = Msg.getContent();
		if (Content.getContentIsHash())
			return Msg.readContent();
		for (int i = 0; i < Content.getKnownHashCount(); i++)
			if (Content.getKnownHashes(i).getHashAlgorithm() == HashAlgorithm)
				return SBUtils.cloneArray(Content.getKnownHashes(i).getHashValue());
		TElHashFunction Hash = new TElHashFunction(HashAlgorithm, (ObnoRix.Base.TElCustomCryptoProvider)null);
		try
		{
			byte[] Buf = new byte[65536];
			long Offset = 0;
			while (Offset < Content.getSize())
			{
				int Read = Content.read(Buf, 0, Buf.length, Offset);
				if (Read <= 0)
					throw new EElCMSError(9281, "Unexpected end of data");
				Hash.update(Buf, 0, Read);
				Offset += Read;
			}
			return Hash.finish();
		}
		finally
		{
			Hash.Free();
		}
	}

	/**
	 * Fills the signer for signing with Cert: its identifier, the algorithms, and the signed
	 * attributes; Cert and the certificates of Chain go into the message.
	 */
	protected final void prepareSigning(TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		int PKAlg = Cert.getPublicKeyAlgorithm();
		byte[] SigOID = PKAlg == 0 ? TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION)
			: SBConstants.getOIDByAlgorithm(SBConstants.getSigAlgorithmByHashAlgorithm(PKAlg, FDigestAlgorithm));
		byte[] DigestOID = SBConstants.getOIDByHashAlgorithm(FDigestAlgorithm);
		if (SigOID.length == 0 || DigestOID.length == 0)
			throw new EElCMSError(9253, "Unsupported signature algorithm");
		FPKCS7Signer.setVersion(1);
		TElPKCS7Issuer Issuer = FPKCS7Signer.getIssuer();
		if (Issuer.getIssuerType() == TSBPKCS7IssuerType.itSubjectKeyIdentifier && (Cert.getExtensions().getIncluded() & 2) == 2)
			Issuer.setSubjectKeyIdentifier(SBUtils.cloneArray(Cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier()));
		else
		{
			Issuer.setIssuerType(TSBPKCS7IssuerType.itIssuerAndSerialNumber);
			Issuer.getIssuer().assign(Cert.getIssuerRDN());
			Issuer.setSerialNumber(SBUtils.cloneArray(Cert.getSerialNumber()));
		}
		FPKCS7Signer.setDigestAlgorithm(DigestOID);
		FPKCS7Signer.setDigestAlgorithmParams(SBUtils.emptyArray());
		FPKCS7Signer.setDigestEncryptionAlgorithm(SigOID);
		FPKCS7Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
		TElSignedCMSMessage Msg = getMessage();
		if (Msg != null)
		{
			addCertificate(Msg.FCertificates, Cert);
			for (int i = 0; Chain != null && i < Chain.getCount(); i++)
				addCertificate(Msg.FCertificates, Chain.getCertificate(i));
		}
		FCertificateValues.getCertificates().clear();
		for (int i = 0; Chain != null && i < Chain.getCount(); i++)
			if (!Chain.getCertificate(i).equals(Cert))
				FCertificateValues.getCertificates().add(Chain.getCertificate(i), false);
		TElPKCS7Attributes Attrs = FPKCS7Signer.getAuthenticatedAttributes();
		Attrs.clear();
		if ((FSigningOptions & SBCMS.csoInsertMessageDigests) != 0)
		{
			byte[] ContentType = FContentType.length > 0 ? FContentType : Msg != null ? Msg.getContentType()
				: TByteArrayConst.assign(SBConstants.SB_OID_TSTINFO);
			addAttribute(Attrs, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE), SBASN1.writeOID(ContentType));
			if ((FSigningOptions & SBCMS.csoInsertSigningTime) != 0)
			{
				if (FSigningTime.equals(SBUtils.dateTimeFromOADate(0)))
					FSigningTime = SBUtils.dateTimeUtcNow();
				addAttribute(Attrs, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME), writeTime(FSigningTime));
			}
			FMessageDigest = calculateContentDigest(FDigestAlgorithm);
			addAttribute(Attrs, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST), SBASN1.writeOctetString(FMessageDigest));
			if ((FSigningOptions & SBCMS.csoIncludeCertToAttributes) != 0)
			{
				FSigningCertificate.setCertificate(Cert, FFingerprintAlgorithm,
					FFingerprintAlgorithm != 28929 || (FSigningOptions & SBCMS.csoForceSigningCertificateV2Usage) != 0);
				FSigningCertificate.setIncluded(true);
			}
			TElCMSProperty[] Props = { FSigningCertificate, FCommitmentTypeIndication, FCertificateValues, FRevocationValues };
			for (TElCMSProperty Prop : Props)
				if (Prop.getIncluded() && Prop.getSigned())
					addProperty(Attrs, Prop);
			for (int i = 0; i < FCustomSignedAttributes.getCount(); i++)
				copyAttribute(FCustomSignedAttributes, i, Attrs);
			Attrs.sortLexicographically();
		}
		FPKCS7Signer.recalculateAuthenticatedAttributes();
	}

	private static void addCertificate(TElCustomCertStorage Storage, TElX509Certificate Cert)
	{
		if (Storage.indexOf(Cert) < 0)
			Storage.add(Cert, false);
	}

	/** A UTCTime for 1950 to 2049, a GeneralizedTime otherwise (RFC 5652, 11.3). */
	/** UTCTime for 1950-2049, GeneralizedTime otherwise (RFC 5280). */
	static byte[] writeTime(Date Time)
	{
		java.util.Calendar C = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		C.setTime(Time);
		int Year = C.get(java.util.Calendar.YEAR);
		if (Year >= 1950 && Year < 2050)
			return SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(Time, false));
		return SBASN1.writeGeneralizedTime(Time);
	}

	/** The hash the signature value is made over: of the signed attributes, or of the content when there are none. */
	protected final byte[] calculateSigningHash()
	{
		if (FPKCS7Signer.getAuthenticatedAttributes().getCount() == 0)
			return calculateContentDigest(FDigestAlgorithm);
		byte[] Plain = FPKCS7Signer.getAuthenticatedAttributesPlain();
		return TElHashFunction.hash(TElHashFunction.class, FDigestAlgorithm, Plain, 0, Plain.length);
	}

	private static TElPublicKeyCrypto createCrypto(byte[] SigAlgorithmOID, TElX509Certificate Cert)
	{
		int Alg = SBConstants.getAlgorithmByOID(SigAlgorithmOID, false);
		if (Alg == 32767)
			Alg = Cert.getPublicKeyAlgorithm();
		TElPublicKeyCryptoFactory Factory = new TElPublicKeyCryptoFactory((TObject)null);
		try
		{
			TElPublicKeyCrypto Crypto = Factory.createInstance(Alg);
			if (Crypto == null)
				throw new EElCMSError(9253, "Unsupported signature algorithm");
			return Crypto;
		}
		finally
		{
			Factory.Free();
		}
	}

	/**
	 * Signs with Cert (which must hold its private key); Chain (may be null) holds the
	 * certificates that go into the message with it.
	 */
	public final void sign(TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		TElX509CertificateEx.checkLicense();
		internalSign(Cert, Chain);
	}

	/** sign, behind its licence check. */
	final void internalSign(TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		if (Cert == null || !Cert.getPrivateKeyExists())
			throw new EElCMSError(9254, "The signing certificate has no private key");
		prepareSigning(Cert, Chain);
		byte[] Hash = calculateSigningHash();
		TElPublicKeyCrypto Crypto = createCrypto(FPKCS7Signer.getDigestEncryptionAlgorithm(), Cert);
		try
		{
			Crypto.setKeyMaterial(Cert.getKeyMaterial());
			Crypto.setInputIsHash(true);
			Crypto.setHashAlgorithm(FDigestAlgorithm);
			int Size = Crypto.signDetached(Hash, 0, Hash.length, null, 0, 0);
			byte[] Sig = new byte[Size];
			Size = Crypto.signDetached(Hash, 0, Hash.length, Sig, 0, Size);
			FPKCS7Signer.setEncryptedDigest(java.util.Arrays.copyOf(Sig, Size));
		}
		finally
		{
			Crypto.Free();
		}
	}

	/**
	 * Signs with the key of Cert held elsewhere: Callback gets the hash to sign (Param passed on)
	 * and returns the signature value.
	 */
	public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback Callback, TObject Param, TElCustomCertStorage Chain)
	{
		TElX509CertificateEx.checkLicense();
		internalSignRemote(Cert, Callback, false, Param, Chain);
	}

	/**
	 * As signRemote above; with ExternalHashCalculation the callback gets the data to sign (the
	 * signed attributes, or the content when there are none) and hashes it itself.
	 */
	public final void signRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback Callback, boolean ExternalHashCalculation, TObject Param, TElCustomCertStorage Chain)
	{
		TElX509CertificateEx.checkLicense();
		internalSignRemote(Cert, Callback, ExternalHashCalculation, Param, Chain);
	}

	/** signRemote, behind its licence check. */
	final void internalSignRemote(TElX509Certificate Cert, TSBCMSRemoteSignCallback Callback, boolean ExternalHashCalculation, TObject Param, TElCustomCertStorage Chain)
	{
		prepareSigning(Cert, Chain);
		byte[] Data = !ExternalHashCalculation ? calculateSigningHash()
			: FPKCS7Signer.getAuthenticatedAttributes().getCount() == 0
				? (FSubject instanceof TElCMSSignature ? ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest() : getMessage().readContent())
			: FPKCS7Signer.getAuthenticatedAttributesPlain();
		byte[][] Signed = new byte[][] { SBUtils.emptyArray() };
		if (!Callback.invoke(this, Param, Data, Signed) || Signed[0] == null || Signed[0].length == 0)
			throw new EElCMSError(9255, "Remote signing failed");
		FPKCS7Signer.setEncryptedDigest(Signed[0]);
	}

	/**
	 * Prepares an asynchronous signing with Cert: State[0] gets the request for the signature value
	 * (PKCS#1), or for a whole signature (PKCS#7), that completeAsyncSign takes the answer of.
	 * AsyncSignMethod applies when Pars is null.
	 */
	public final void initiateAsyncSign(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars,
		TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TElDCAsyncState[] State)
	{
		TSBDCAsyncSignMethod Method = Pars != null ? Pars.getAsyncSignMethod() : AsyncSignMethod;
		if (Method == TSBDCAsyncSignMethod.asmPKCS7)
		{
			initiateAsyncSign(Pars, Method, AdditionalData, State);
			return;
		}
		prepareSigning(Cert, Chain);
		byte[] Hash = calculateSigningHash();
		FPKCS7Signer.setEncryptedDigest(SBUtils.emptyArray());
		State[0] = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("", Hash, FDigestAlgorithm, false, AdditionalData, Pars, new TSBString());
	}

	/**
	 * Prepares an asynchronous signing whose signer is chosen by the remote side: State[0] gets the
	 * request for a whole (PKCS#7) signature of the content digest.
	 */
	public final void initiateAsyncSign(TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TElDCAsyncState[] State)
	{
		byte[] Digest = calculateContentDigest(FDigestAlgorithm);
		TElDCPKCS7SignParameters P7Pars = new TElDCPKCS7SignParameters();
		try
		{
			TElSignedCMSMessage Msg = getMessage();
			P7Pars.setContentType(FContentType.length > 0 ? FContentType : Msg != null ? Msg.getContentType() : TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA));
			if ((FSigningOptions & SBCMS.csoInsertSigningTime) != 0)
				P7Pars.setSigningTime(FSigningTime.equals(SBUtils.dateTimeFromOADate(0)) ? SBUtils.dateTimeUtcNow() : FSigningTime);
			State[0] = SBDCDef.defaultDCRequestFactory().createPKCS7SignRequest("", Digest, FDigestAlgorithm, P7Pars, AdditionalData, Pars, new TSBString());
		}
		finally
		{
			P7Pars.Free();
		}
	}

	/**
	 * Completes an asynchronous signing with the answer in State: a signature value (PKCS#1) becomes
	 * the signature's value, a PKCS#7 signature replaces the signer (its certificates go into the
	 * message).
	 */
	public final void completeAsyncSign(TElDCAsyncState State)
	{
		for (int i = 0; i < State.getMessages().getCount(); i++)
			if (State.getMessages().getMessage(i) instanceof TElDCErrorMessage)
			{
				TElDCErrorMessage Err = (TElDCErrorMessage)State.getMessages().getMessage(i);
				throw new EElCMSError(Err.getCode(), Err.getErrorMessage());
			}
		if (SBDCDef.defaultDCRequestFactory().verifyResponseMDC(State) != TSBDCMDCCheckResult.mdcValid)
			throw new EElCMSError(9256, "The asynchronous signing state holds no valid response");
		TElDCOperationResponseMessage Resp = (TElDCOperationResponseMessage)State.findMessageByType(TElDCOperationResponseMessage.class);
		switch (Resp.getOperation())
		{
			case dcoPKCS1Sign:
				FPKCS7Signer.setEncryptedDigest(Resp.getOperationResult());
				break;
			case dcoPKCS7Sign:
			{
				TElPKCS7Message Msg = new TElPKCS7Message();
				try
				{
					if (Msg.loadFromBuffer(Resp.getOperationResult()) != 0 || Msg.getSignedData().getSignerCount() == 0)
						throw new EElCMSError(9256, "The asynchronous signing state holds no valid response");
					FPKCS7Signer.assign(Msg.getSignedData().getSigner(0));
					clearList(FTimestamps);
					clearList(FValidationTimestamps);
					clearList(FCountersignatures);
					loadAttributes();
					TElSignedCMSMessage Owner = getMessage();
					for (int i = 0; Owner != null && i < Msg.getSignedData().getCertificates().getCount(); i++)
						addCertificate(Owner.FCertificates, Msg.getSignedData().getCertificates().getCertificate(i));
				}
				finally
				{
					Msg.Free();
				}
				break;
			}
			default:
				throw new EElCMSError(9256, "The asynchronous signing state holds no valid response");
		}
	}

	/** The additional data the asynchronous signing request of State was made with. */
	public static byte[] extractAdditionalDataFromAsyncState(Class<? extends TElCMSSignature> c, TElDCAsyncState State)
	{
		return SBDCDef.defaultDCRequestFactory().extractAdditionalData(State);
	}

	/** Time-stamps the signature value with Client; the timestamp joins the signature's timestamps. */
	public final int addTimestamp(TElCustomTSPClient Client)
	{
		byte[] Value = FPKCS7Signer.getEncryptedDigest();
		byte[] Hash = TElHashFunction.hash(TElHashFunction.class, Client.getHashAlgorithm(), Value, 0, Value.length);
		TElTSPReply Reply = new TElTSPReply();
		int R = Client.timestamp(Hash, Reply);
		if (R != 0 || Reply.ReplyCMS.length == 0)
			throw new EElCMSError(9257, R, "Timestamping failed (error %d)", R);
		return FTimestamps.add(new TElCMSTimestamp(this, Reply.ReplyCMS));
	}

	// ---- checking

	/** True when Cert is the certificate Issuer names. */
	private static boolean matches(TElPKCS7Issuer Issuer, TElX509Certificate Cert)
	{
		if (Issuer.getIssuerType() == TSBPKCS7IssuerType.itSubjectKeyIdentifier)
			return (Cert.getExtensions().getIncluded() & 2) == 2
				&& SBUtils.compareContent(Cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier(), Issuer.getSubjectKeyIdentifier());
		return SBX509.serialNumberCorresponds(Cert, Issuer.getSerialNumber()) && SBRDN.compareRDN(Cert.getIssuerRDN(), Issuer.getIssuer());
	}

	/**
	 * The certificate of the signer: in the certificates of the message (or of the timestamp the
	 * signature belongs to) and in the message's CertStorage; null when none is.
	 */
	public final TElX509Certificate findSigningCertificate()
	{
		java.util.List<TElCustomCertStorage> Storages = new java.util.ArrayList<TElCustomCertStorage>();
		if (FSubject instanceof TElCMSTimestamp)
			Storages.add(((TElCMSTimestamp)FSubject).getCertificates());
		TElSignedCMSMessage Msg = getMessage();
		if (Msg != null)
		{
			Storages.add(Msg.FCertificates);
			if (Msg.FCertStorage != null)
				Storages.add(Msg.FCertStorage);
		}
		for (TElCustomCertStorage Storage : Storages)
			for (int i = 0; i < Storage.getCount(); i++)
				if (matches(FPKCS7Signer.getIssuer(), Storage.getCertificate(i)))
					return Storage.getCertificate(i);
		return null;
	}

	/**
	 * Checks the signature: the message digest attribute against the digest of what is signed, and
	 * the signature value with the public key of the signer's certificate.
	 */
	public final TSBCMSSignatureValidity validate()
	{
		TElX509Certificate Cert = findSigningCertificate();
		if (Cert == null)
			return TSBCMSSignatureValidity.csvSignerNotFound;
		int HashAlg = SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
		if (HashAlg == 32767)
			return TSBCMSSignatureValidity.csvGeneralFailure;
		try
		{
			byte[] Digest = calculateContentDigest(HashAlg);
			byte[] Hash = Digest;
			if (FPKCS7Signer.getAuthenticatedAttributes().getCount() > 0)
			{
				if (!SBUtils.compareContent(FMessageDigest, Digest))
					return TSBCMSSignatureValidity.csvInvalid;
				byte[] Plain = FPKCS7Signer.getAuthenticatedAttributesPlain();
				Hash = TElHashFunction.hash(TElHashFunction.class, HashAlg, Plain, 0, Plain.length);
			}
			TElPublicKeyCrypto Crypto = createCrypto(FPKCS7Signer.getDigestEncryptionAlgorithm(), Cert);
			try
			{
				Crypto.setKeyMaterial(Cert.getKeyMaterial());
				Crypto.setInputIsHash(true);
				Crypto.setHashAlgorithm(HashAlg);
				byte[] Sig = FPKCS7Signer.getEncryptedDigest();
				return Crypto.verifyDetached(Hash, 0, Hash.length, Sig, 0, Sig.length) == TSBPublicKeyVerificationResult.pkvrSuccess
					? TSBCMSSignatureValidity.csvValid : TSBCMSSignatureValidity.csvInvalid;
			}
			finally
			{
				Crypto.Free();
			}
		}
		catch (EObnoRixError E)
		{
			return TSBCMSSignatureValidity.csvGeneralFailure;
		}
	}

	/**
	 * The message imprint a validation timestamp of type Type covers, made with HashAlgorithm: for
	 * a CAdES-C timestamp the signature value, the signature timestamps and the complete
	 * certificate and revocation references; for a certs-and-CRLs timestamp the references only
	 * (ETSI TS 101 733, 6.3.5, 6.3.6). Other types have no imprint here (empty).
	 */
	protected final byte[] calculateValidationTimestampImprint(TSBCMSTimestampType Type, int HashAlgorithm, int Index, boolean LiberalMode,
		byte[][] BuggyImprint, byte[][] AnotherBuggyImprint, Date Time, byte[][] ATSHashIndex)
	{
		BuggyImprint[0] = SBUtils.emptyArray();
		AnotherBuggyImprint[0] = SBUtils.emptyArray();
		if (Type != TSBCMSTimestampType.cvtESC && Type != TSBCMSTimestampType.cvtCertsAndCRLs)
			return SBUtils.emptyArray();
		java.io.ByteArrayOutputStream Data = new java.io.ByteArrayOutputStream();
		TElPKCS7Attributes Attrs = FPKCS7Signer.getUnauthenticatedAttributes();
		if (Type == TSBCMSTimestampType.cvtESC)
		{
			Data.writeBytes(SBASN1.writeOctetString(FPKCS7Signer.getEncryptedDigest()));
			for (int i = 0; i < Attrs.getCount(); i++)
				if (isOID(Attrs.getAttribute(i), SBConstants.SB_OID_TIMESTAMP_TOKEN))
					Data.writeBytes(encodeAttribute(Attrs, i));
		}
		for (int i = 0; i < Attrs.getCount(); i++)
			if (isOID(Attrs.getAttribute(i), SBCMS.SB_OID_COMPLETE_CERT_REFS) || isOID(Attrs.getAttribute(i), SBCMS.SB_OID_COMPLETE_REVOCATION_REFS))
				Data.writeBytes(encodeAttribute(Attrs, i));
		byte[] Bytes = Data.toByteArray();
		return TElHashFunction.hash(TElHashFunction.class, HashAlgorithm, Bytes, 0, Bytes.length);
	}

	/** Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }. */
	private static byte[] encodeAttribute(TElPKCS7Attributes Attrs, int Index)
	{
		byte[][] Values = new byte[Attrs.getValue(Index).getCount()][];
		for (int j = 0; j < Values.length; j++)
			Values[j] = Attrs.getValue(Index).getItem(j);
		return SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(Attrs.getAttribute(Index)), SBASN1.writeSet(Values) });
	}

	// ---- properties

	/** The signer's certificate identifier (issuer and serial number, or subject key identifier). */
	public final TElPKCS7Issuer getSigner()
	{
		return FPKCS7Signer.getIssuer();
	}

	public final int getDigestAlgorithm()
	{
		return FDigestAlgorithm;
	}

	public final void setDigestAlgorithm(int Value)
	{
		FDigestAlgorithm = Value;
	}

	public final void setFingerprintAlgorithm(int Value)
	{
		FFingerprintAlgorithm = Value;
	}

	/** SBCMS.cso* flags. */
	public final int getSigningOptions()
	{
		return FSigningOptions;
	}

	public final void setSigningOptions(int Value)
	{
		FSigningOptions = Value;
	}

	public final Date getSigningTime()
	{
		return FSigningTime;
	}

	public final void setSigningTime(Date Value)
	{
		FSigningTime = Value;
	}

	/** The content type (OID content bytes) of the content type attribute; the message's when empty. */
	public final byte[] getContentType()
	{
		return FContentType;
	}

	public final void setContentType(byte[] Value)
	{
		FContentType = SBUtils.cloneArray(Value);
	}

	/** The message digest attribute: as read, or as made when signing. */
	public final byte[] getMessageDigest()
	{
		return FMessageDigest;
	}

	/** Signed attributes that no property of the signature handles. */
	public final TElPKCS7Attributes getCustomSignedAttributes()
	{
		return FCustomSignedAttributes;
	}

	/** Unsigned attributes that no property of the signature handles. */
	public final TElPKCS7Attributes getCustomUnsignedAttributes()
	{
		return FCustomUnsignedAttributes;
	}

	public final TElCMSCommitmentTypeIndication getCommitmentTypeIndication()
	{
		return FCommitmentTypeIndication;
	}

	public final TElCMSSigningCertificate getSigningCertificate()
	{
		return FSigningCertificate;
	}

	public final TElCMSRevocationValues getRevocationValues()
	{
		return FRevocationValues;
	}

	/**
	 * The certificates of the signature's chain: the chain it was signed with, or as read, the
	 * certificate-values attribute or else the message's certificates other than the signer's.
	 */
	public final TElCMSCertificateValues getCertificateValues()
	{
		return FCertificateValues;
	}

	/** The signature timestamps (over the signature value). */
	public final int getTimestampCount()
	{
		return FTimestamps.getCount();
	}

	public final TElCMSTimestamp getTimestamp(int Index)
	{
		return (TElCMSTimestamp)FTimestamps.getItem(Index);
	}

	/** The validation timestamps (CAdES-C and certs-and-CRLs timestamps). */
	public final int getValidationTimestampCount()
	{
		return FValidationTimestamps.getCount();
	}

	public final TElCMSTimestamp getValidationTimestamp(int Index)
	{
		return (TElCMSTimestamp)FValidationTimestamps.getItem(Index);
	}

	public final int getCountersignatureCount()
	{
		return FCountersignatures.getCount();
	}

	public final TElCMSSignature getCountersignature(int Index)
	{
		return (TElCMSSignature)FCountersignatures.getItem(Index);
	}
}
