/*
 * Makes and checks PKCS#7 signatures over a given digest, and encrypts for public-key recipient
 * groups or finds the file key with a certificate that fits one of them. For signing, signHash
 * builds the message with the certificates of FCertStorage and keeps it in FSignature. On loading,
 * loadCustomSignatureProps reads SubFilter and Contents, and readSignature fills FCertificates and
 * FCertIDs, which validateHash and getSignerCertificate search through findCertificate. For
 * encryption, groups are added with addRecipientGroup and prepareEncryption makes the seed, one
 * blob per group and the Recipients array; on reading, loadFromEncryptionDict rebuilds the groups
 * and authenticate opens the first one it can. computeKey hashes the seed with every group's blob
 * in list order, so the writer and the reader must list the same groups in the same order.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPKCS7ContentType;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The public-key security handler (ISO 32000-1, 7.6.4 and 12.8.3.3). As a signature handler it
 * makes and checks PKCS#7 signatures (adbe.pkcs7.detached, or adbe.pkcs7.sha1 with the SHA-1
 * digest inside the message) with the certificates of CertStorage. As an encryption handler it
 * encrypts for the recipient groups (adbe.pkcs7.s4 with RC4, adbe.pkcs7.s5 with AES): each group
 * gets a PKCS#7 enveloped message holding the seed and its permissions, and the file key is the
 * SHA-1 (SHA-256 for AES-256) of the seed and every message.
 */
public class TElPDFPublicKeySecurityHandler extends TElPDFSecurityHandler
{
	/**
	 * Set from SubFilter by loadCustomSignatureProps; signHash accepts only pstPKCS7SHA1.
	 */
	protected TSBPDFPublicKeySignatureType FSignatureType;
	/**
	 * True for adbe.pkcs7.detached, where the signer is told its input is already a hash; false
	 * for adbe.pkcs7.sha1 and adbe.x509.rsa_sha1.
	 */
	protected boolean FDetached;
	/**
	 * The hash for detached signing; after loading, the first signer's digest algorithm.
	 * getSignatureInfo reports it as a bare number.
	 */
	public int FHashAlgorithm;
	/**
	 * The SubFilter last read or written, shared by the signature and the encryption paths.
	 */
	protected String FSubfilter;
	/**
	 * The signature value, the /Contents of the signature dictionary.
	 */
	public byte[] FSignature;
	/**
	 * Certificates carried by the signature.
	 */
	protected TElMemoryCertStorage FCertificates;
	/**
	 * Only referenced: finalizeHandler drops it without freeing it.
	 */
	protected TElCustomCertStorage FCertStorage;
	/**
	 * When set, the signer is given it, and getEstimatedSignatureSize reserves 8192 more bytes.
	 */
	public TElCustomTSPClient FTSPClient;
	protected boolean FIgnoreTimestampFailure;
	/**
	 * Filled by decodeRevocationInfo and emptied by reset.
	 */
	public TElPDFPublicKeyRevocationInfo FRevocationInfo;
	/**
	 * Issuer and serial number of each signer of the signature.
	 */
	protected ArrayList FCertIDs;
	/**
	 * Time-stamps found in the signature.
	 */
	protected ArrayList FTimestamps;
	/**
	 * Owned groups, freed in finalizeHandler and before loadFromEncryptionDict reloads. Their
	 * order enters the file key.
	 */
	protected ArrayList FGroups;
	/**
	 * 20 random bytes when encrypting, or the seed of the group that opened in authenticate.
	 */
	protected byte[] FSeed;

	static final String SPDFNoSigningCertificate = "No signing certificate found";
	static final String SPDFSigningFailed = "Signing failed (error %d)";

	public TElPDFPublicKeySecurityHandler()
	{
		super();
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		// Defaults to detached PKCS#7 with hash 28929, which has no case in
		// verifySignerSignature's switch and so falls to its SHA1 default.
		FSignatureType = TSBPDFPublicKeySignatureType.pstPKCS7SHA1;
		FDetached = true;
		FHashAlgorithm = 28929;
		FSubfilter = "";
		FSignature = SBUtils.emptyArray();
		FCertificates = new TElMemoryCertStorage();
		FRevocationInfo = new TElPDFPublicKeyRevocationInfo();
		FCertIDs = new ArrayList();
		FTimestamps = new ArrayList();
		FGroups = new ArrayList();
		FSeed = SBUtils.emptyArray();
	}

	@Override
	protected void finalizeHandler()
	{
		clearCertIDs();
		clearTimestamps();
		for (int I = 0; I < FGroups.getCount(); I++)
			((TElPDFPublicKeyRecipientGroup)FGroups.getItem(I)).Free();
		FGroups.clear();
		FCertificates.Free();
		FRevocationInfo.Free();
		FCertStorage = null;
		FTSPClient = null;
		super.finalizeHandler();
	}

	@Override
	public void reset()
	{
		// Clears only the state of a loaded signature. Groups, FCertStorage, FTSPClient,
		// FSignatureType, FDetached and FHashAlgorithm keep their values.
		super.reset();
		FSubfilter = "";
		FSignature = SBUtils.emptyArray();
		FCertificates.clear();
		FRevocationInfo.clear();
		clearCertIDs();
		clearTimestamps();
	}

	@Override
	public String getName()
	{
		return "Adobe.PPKLite";
	}

	@Override
	public String getDescription()
	{
		return "Public-key security handler";
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	/**
	 * The signing certificates (with private keys), or the recipient certificates to decrypt
	 * with.
	 */
	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public TElCustomTSPClient getTSPClient()
	{
		return FTSPClient;
	}

	public void setTSPClient(TElCustomTSPClient Value)
	{
		FTSPClient = Value;
	}

	public TSBPDFPublicKeySignatureType getSignatureType()
	{
		return FSignatureType;
	}

	protected final void clearCertIDs()
	{
		for (int I = 0; I < FCertIDs.getCount(); I++)
			((TElPKCS7Issuer)FCertIDs.getItem(I)).Free();
		FCertIDs.clear();
	}

	protected final void clearTimestamps()
	{
		for (int I = 0; I < FTimestamps.getCount(); I++)
			((TElClientTSPInfo)FTimestamps.getItem(I)).Free();
		FTimestamps.clear();
	}

	/**
	 * The certificate of the first signer of the loaded signature, or null.
	 */
	public TElX509Certificate getSignerCertificate()
	{
		if (FCertIDs.getCount() == 0)
			return null;
		return findCertificate((TElPKCS7Issuer)FCertIDs.getItem(0));
	}

	protected final TElX509Certificate findCertificate(TElPKCS7Issuer ID)
	{
		// Certificates carried in the signature are searched before the caller's storage; a null
		// FCertStorage is skipped by the loop condition.
		TElCustomCertStorage[] Storages = new TElCustomCertStorage[] { FCertificates, FCertStorage };
		for (int S = 0; S < Storages.length; S++)
			for (int I = 0; (Storages[S] != null) && (I < Storages[S].getCount()); I++)
			{
				TElX509Certificate Cert = Storages[S].getCertificate(I);
				// A certificate matches when both its issuer name and its serial number fit the
				// signer identifier.
				if (SBPDFSecurity.compareRDNARBug(ID.getIssuer(), Cert.getIssuerRDN()) && SBX509.serialNumberCorresponds(Cert, ID.getSerialNumber()))
					return Cert;
			}
		return null;
	}

	/**
	 * Reads an adbe-revocationInfoArchival value (12.8.3.3.2) into RevocationInfo: the CRLs of
	 * its [0] and the OCSP responses of its [1].
	 */
	protected final void decodeRevocationInfo(byte[] Value)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// The value must parse to at least one constructed tag, whose children are the
			// context-tagged entries.
			if (!Tag.loadFromBuffer(Value) || (Tag.getCount() == 0) || !Tag.getField(0).getIsConstrained())
				throw new EElPDFPublicKeySecurityHandlerError(721415, "Invalid revocation information");
			TElASN1ConstrainedTag Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			for (int I = 0; I < Seq.getCount(); I++)
			{
				TElASN1CustomTag Item = Seq.getField(I);
				// Tag byte 0xA0 gives Kind 0 (CRLs) and 0xA1 gives Kind 1 (OCSP responses). Other
				// kinds, and entries that are not constructed, are empty or do not wrap a
				// constructed list, are skipped.
				int Kind = (Item.getTagId() & 255) - 0xa0;
				if (!Item.getIsConstrained() || (((TElASN1ConstrainedTag)Item).getCount() == 0) || !((TElASN1ConstrainedTag)Item).getField(0).getIsConstrained())
					continue;
				TElASN1ConstrainedTag List = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Item).getField(0);
				for (int K = 0; K < List.getCount(); K++)
				{
					byte[] Der = List.getField(K).encode();
					if (Kind == 0)
					{
						// The CRL slot is added first and removed again when its DER fails to
						// load, so a bad CRL leaves no entry.
						int Idx = FRevocationInfo.addCRL();
						if (FRevocationInfo.getCRL(Idx).loadFromBuffer(Der) != 0)
							FRevocationInfo.removeCRL(Idx);
					}
					else if (Kind == 1)
					{
						// An OCSP response already held is not added a second time.
						if (!FRevocationInfo.containsOCSPResponse(Der))
							FRevocationInfo.setOCSPResponse(FRevocationInfo.addOCSPResponse(), Der);
					}
				}
			}
		}
		finally
		{
			Tag.Free();
		}
	}

	// Signatures

	protected final void checkLicense()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPDF))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	}

	/**
	 * Tells whether a signature dictionary SubFilter can be processed by this handler.
	 */
	protected boolean isSignatureFormatSupported(String Format)
	{
		return (SBUtils.compareStr(Format, "adbe.pkcs7.detached") == 0) || (SBUtils.compareStr(Format, "adbe.pkcs7.sha1") == 0);
	}

	protected final String subfilterName()
	{
		// An X.509 signature type gives adbe.x509.rsa_sha1 whatever FDetached is.
		if (FSignatureType == TSBPDFPublicKeySignatureType.pstX509RSASHA1)
			return "adbe.x509.rsa_sha1";
		return FDetached ? "adbe.pkcs7.detached" : "adbe.pkcs7.sha1";
	}

	@Override
	protected void saveCustomSignatureProps(TElPDFDictionary Dict)
	{
		// SubFilter follows the current type and FDetached at the time the dictionary is written.
		FSubfilter = subfilterName();
		SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", FSubfilter);
	}

	@Override
	protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType)
	{
		FSubfilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
		FSignature = SBPDFCore.getStringObjectFromDictionary(Dict, "Contents", false);
		// adbe.x509.rsa_sha1 is recorded but not parsed. Any other SubFilter, even an empty or
		// unknown one, is read as PKCS#7 and counts as detached unless it is exactly
		// adbe.pkcs7.sha1.
		if (SBUtils.compareStr(FSubfilter, "adbe.x509.rsa_sha1") == 0)
		{
			FSignatureType = TSBPDFPublicKeySignatureType.pstX509RSASHA1;
			FDetached = false;
		}
		else
		{
			FSignatureType = TSBPDFPublicKeySignatureType.pstPKCS7SHA1;
			FDetached = SBUtils.compareStr(FSubfilter, "adbe.pkcs7.sha1") != 0;
			readSignature();
		}
	}

	/**
	 * Takes the certificates and signer identifiers of the PKCS#7 signature loaded.
	 */
	protected final void readSignature()
	{
		FCertificates.clear();
		clearCertIDs();
		clearTimestamps();
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			// Empty Contents, a blob that does not parse, or content other than signed data leaves
			// the lists empty and raises no error.
			if ((FSignature.length == 0) || (Msg.loadFromBuffer(FSignature) != 0) || (Msg.getContentType() != TSBPKCS7ContentType.ctSignedData))
				return;
			Msg.getSignedData().getCertificates().exportTo(FCertificates);
			// Adds one issuer copy per signer, in signer order; only the first signer sets
			// FHashAlgorithm.
			for (int I = 0; I < Msg.getSignedData().getSignerCount(); I++)
			{
				TElPKCS7Signer Signer = Msg.getSignedData().getSigner(I);
				TElPKCS7Issuer ID = new TElPKCS7Issuer();
				ID.assign(Signer.getIssuer());
				FCertIDs.add(ID);
				if (I == 0)
					FHashAlgorithm = SBConstants.getHashAlgorithmByOID(Signer.getDigestAlgorithm());
			}
		}
		finally
		{
			Msg.Free();
		}
	}

	/**
	 * The certificates' sizes with room for the signed attributes and, with a TSP client, for a
	 * time-stamp token.
	 */
	@Override
	protected int getEstimatedSignatureSize(boolean AsyncMode)
	{
		// For example, two certificates of 1000 and 1500 bytes plus a TSP client give 2048 + 1512
		// + 2012 + 8192 = 13764 bytes.
		int result = 2048;
		for (int I = 0; (FCertStorage != null) && (I < FCertStorage.getCount()); I++)
			result += FCertStorage.getCertificate(I).getCertificateSize() + 512;
		if (FTSPClient != null)
			result += 8192;
		return result;
	}

	protected final int signingCertificateIndex()
	{
		// The first certificate with a private key, or -1 when there is none or no storage.
		for (int I = 0; (FCertStorage != null) && (I < FCertStorage.getCount()); I++)
			if (FCertStorage.getCertificate(I).getPrivateKeyExists())
				return I;
		return -1;
	}

	/**
	 * Signs Hash, the digest of the signed byte ranges, into a PKCS#7 message: a detached
	 * signature of the digest, or for adbe.pkcs7.sha1 a message holding the digest.
	 */
	@Override
	protected byte[] signHash(byte[] Hash, int StartIndex, int Count)
	{
		checkLicense();
		if (FSignatureType != TSBPDFPublicKeySignatureType.pstPKCS7SHA1)
			throw new EElPDFPublicKeySecurityHandlerError(721412, "Bad signature type (only PKCS#7 signatures are supported by this handler)");
		if (signingCertificateIndex() < 0)
			throw new EElPDFPublicKeySecurityHandlerError(721413, SPDFNoSigningCertificate);
		TElMessageSigner Signer = new TElMessageSigner(null);
		try
		{
			Signer.setCertStorage(FCertStorage);
			Signer.setIncludeCertificates(true);
			Signer.setTSPClient(FTSPClient);
			byte[] Data = SBUtils.cloneArray(Hash, StartIndex, Count);
			// Detached: the digest is signed as a hash with FHashAlgorithm. Otherwise the digest
			// becomes the message content, which is hashed again with 28929.
			if (FDetached)
			{
				Signer.setHashAlgorithm(FHashAlgorithm);
				Signer.setInputIsHash(true);
			}
			else
				Signer.setHashAlgorithm(28929);
			TSBInteger Size = new TSBInteger();
			// The first call, with a null buffer, is used only to fill Size. The second writes
			// into a buffer of that size, and the result is trimmed to Size afterwards.
			Signer.sign(Data, 0, Data.length, null, 0, Size, FDetached);
			byte[] Out = new byte[TSBInteger.assign(Size)];
			int R = Signer.sign(Data, 0, Data.length, Out, 0, Size, FDetached);
			if (R != 0)
				throw new EElPDFPublicKeySecurityHandlerError(721414, SPDFSigningFailed, R);
			FSignature = SBUtils.cloneArray(Out, 0, TSBInteger.assign(Size));
			// Set again here, so a signature made after a type change carries the SubFilter that
			// matches it.
			FSubfilter = subfilterName();
			return FSignature;
		}
		finally
		{
			Signer.Free();
		}
	}

	/**
	 * Checks the loaded PKCS#7 signature against Hash: the signer's message digest attribute (or
	 * the message content for adbe.pkcs7.sha1) must equal it and the signature over the signed
	 * attributes must verify with the signer's certificate.
	 */
	@Override
	protected boolean validateHash(byte[] Hash, int StartIndex, int Count)
	{
		checkLicense();
		byte[] Digest = SBUtils.cloneArray(Hash, StartIndex, Count);
		// With adbe.pkcs7.sha1, the verifier returns the embedded content, which must equal the
		// digest byte for byte. A failed verification returns false.
		if (!FDetached)
		{
			TElMessageVerifier Verifier = new TElMessageVerifier(null);
			try
			{
				Verifier.setCertStorage(FCertStorage);
				TSBInteger Size = new TSBInteger();
				// Size query, as in signHash.
				Verifier.verify(FSignature, 0, FSignature.length, null, 0, Size);
				byte[] Content = new byte[TSBInteger.assign(Size)];
				if (Verifier.verify(FSignature, 0, FSignature.length, Content, 0, Size) != 0)
					return false;
				return SBPDFCore.arrCmp(SBUtils.cloneArray(Content, 0, TSBInteger.assign(Size)), Digest);
			}
			finally
			{
				Verifier.Free();
			}
		}
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			// Only the first signer is checked. A blob that does not parse, is not signed data or
			// has no signer fails.
			if ((Msg.loadFromBuffer(FSignature) != 0) || (Msg.getContentType() != TSBPKCS7ContentType.ctSignedData) || (Msg.getSignedData().getSignerCount() == 0))
				return false;
			TElPKCS7Signer Signer = Msg.getSignedData().getSigner(0);
			int Idx = Signer.getAuthenticatedAttributes().findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
			if ((Idx < 0) || (Signer.getAuthenticatedAttributes().getValue(Idx).getCount() == 0))
				return false;
			TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
			try
			{
				byte[] Value = Signer.getAuthenticatedAttributes().getValue(Idx).getItem(0);
				// The attribute value must decode to a primitive tag, and its content must equal
				// the digest.
				if (!Tag.loadFromBuffer(Value) || (Tag.getCount() == 0) || Tag.getField(0).getIsConstrained())
					return false;
				if (!SBPDFCore.arrCmp(((TElASN1SimpleTag)Tag.getField(0)).getContent(), Digest))
					return false;
			}
			finally
			{
				Tag.Free();
			}
			// The certificate is taken from the signature or from FCertStorage; none found means
			// the check fails.
			TElX509Certificate Cert = findCertificate(Signer.getIssuer());
			if (Cert == null)
				return false;
			// The signature covers the plain signed attributes and uses the signer's own digest
			// algorithm, not FHashAlgorithm.
			return verifySignerSignature(Cert, SBConstants.getHashAlgorithmByOID(Signer.getDigestAlgorithm()), Signer.getAuthenticatedAttributesPlain(), Signer.getEncryptedDigest());
		}
		finally
		{
			Msg.Free();
		}
	}

	/**
	 * Checks Signature over Data with the public key of Cert (RSA PKCS#1 v1.5, DSA or ECDSA)
	 * through the JDK.
	 */
	static final boolean verifySignerSignature(TElX509Certificate Cert, int HashAlgorithm, byte[] Data, byte[] SignatureValue)
	{
		String Hash;
		// Ids without a case use SHA1. For example, 28933 with an RSA key gives SHA384withRSA.
		switch (HashAlgorithm)
		{
			case 28930: Hash = "MD5"; break;
			case 28932: Hash = "SHA256"; break;
			case 28933: Hash = "SHA384"; break;
			case 28934: Hash = "SHA512"; break;
			case 28935: Hash = "SHA224"; break;
			default: Hash = "SHA1"; break;
		}
		try
		{
			X509Certificate X = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Cert.getCertificateBinary()));
			String KeyAlg = X.getPublicKey().getAlgorithm();
			// The JDK names EC keys EC, but its signature names use ECDSA, for example
			// SHA256withECDSA. RSA and DSA keys give SHA256withRSA and SHA256withDSA.
			Signature S = Signature.getInstance(Hash + "with" + (KeyAlg.equals("EC") ? "ECDSA" : KeyAlg));
			S.initVerify(X.getPublicKey());
			S.update(Data);
			return S.verify(SignatureValue);
		}
		catch (GeneralSecurityException E)
		{
			// Any JDK failure, such as an unknown algorithm name or a certificate that does not
			// parse, counts as a failed check.
			return false;
		}
	}

	@Override
	protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo)
	{
		// All three outputs are cleared first, so callers never see values from an earlier call.
		Header[0] = "";
		SignerInfo[0] = "";
		AlgoInfo[0] = "";
		if (FSignature.length == 0)
			return false;
		Header[0] = "PKCS#7 signature (" + FSubfilter + ")";
		// SignerInfo stays empty when the signer's certificate is not found.
		TElX509Certificate Cert = getSignerCertificate();
		if (Cert != null)
			SignerInfo[0] = Cert.getSubjectRDN().saveToDNString();
		AlgoInfo[0] = "Hash algorithm " + FHashAlgorithm;
		return true;
	}

	// Encryption (7.6.4)

	public final TElPDFPublicKeyRecipientGroup getRecipientGroup(int Index)
	{
		return (TElPDFPublicKeyRecipientGroup)FGroups.getItem(Index);
	}

	/**
	 * A new empty group of recipients, to be filled with addRecipient before encrypting.
	 */
	public final int addRecipientGroup()
	{
		TElPDFPublicKeyRecipientGroup Group = new TElPDFPublicKeyRecipientGroup();
		// Gives the group a link back to this handler.
		Group.FParent = this;
		return FGroups.add(Group);
	}

	/**
	 * Takes the encryption dictionary of a file: the /Recipients of the encryption dictionary
	 * (adbe.pkcs7.s3, s4) or of its crypt filter (adbe.pkcs7.s5).
	 */
	protected void loadFromEncryptionDict(TElPDFDictionary Dict)
	{
		loadEncryptionProps(Dict);
		FSubfilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
		TElPDFArray Recipients = SBPDFCore.getArrayObjectFromDictionary(Dict, "Recipients", false);
		// With no top-level Recipients, the crypt filter form is read: StmF names the filter in CF
		// (DefaultCryptFilter by default), and that filter must have Recipients.
		if (Recipients == null)
		{
			String Name = SBPDFCore.getNameObjectFromDictionary(Dict, "StmF", "DefaultCryptFilter", false);
			TElPDFDictionary CF = SBPDFCore.getDictionaryObjectFromDictionary(SBPDFCore.getDictionaryObjectFromDictionary(Dict, "CF", false), Name, false);
			Recipients = SBPDFCore.getArrayObjectFromDictionary(CF, "Recipients", true);
			// The filter's EncryptMetadata is used only when it is a boolean.
			TElPDFObject EM = CF.getItemByName("EncryptMetadata");
			if (EM instanceof TElPDFBoolean)
				FEncryptMetadata = ((TElPDFBoolean)EM).getBool();
		}
		for (int I = 0; I < FGroups.getCount(); I++)
			((TElPDFPublicKeyRecipientGroup)FGroups.getItem(I)).Free();
		FGroups.clear();
		for (int I = 0; I < Recipients.getCount(); I++)
		{
			// References are resolved; entries that are not strings are skipped.
			TElPDFObject Item = SBPDFCore.resolve(Recipients.getItems(I));
			if (!(Item instanceof TElPDFString))
				continue;
			byte[] Blob = SBUtils.bytesOfString(((TElPDFString)Item).getStr());
			TElPKCS7Message Msg = new TElPKCS7Message();
			// A blob that is not enveloped data aborts loading with an error. Groups added before
			// it stay in FGroups.
			if ((Msg.loadFromBuffer(Blob) != 0) || (Msg.getContentType() != TSBPKCS7ContentType.ctEnvelopedData))
			{
				Msg.Free();
				throw new EElPDFPublicKeySecurityHandlerError(721415, "Invalid recipient information");
			}
			TElPDFPublicKeyRecipientGroup Group = new TElPDFPublicKeyRecipientGroup(Msg, this);
			// The raw blob is kept because computeKey hashes it.
			Group.setRecipientBlob(Blob);
			FGroups.add(Group);
		}
		// No key until authenticate succeeds.
		FKey = SBUtils.emptyArray();
	}

	/**
	 * Finds the seed with a certificate of CertStorage that fits a recipient of some group and
	 * makes the file key from it; false when no group can be opened.
	 */
	public boolean authenticate()
	{
		// The first group that FCertStorage can decrypt wins; later groups are not tried.
		for (int I = 0; I < FGroups.getCount(); I++)
		{
			TElPDFPublicKeyRecipientGroup Group = (TElPDFPublicKeyRecipientGroup)FGroups.getItem(I);
			if (Group.decryptSessionKey(FCertStorage))
			{
				FSeed = Group.getDecryptionSeed();
				FKey = computeKey();
				return true;
			}
		}
		return false;
	}

	protected final byte[] computeKey()
	{
		int Len = FSeed.length;
		for (int I = 0; I < FGroups.getCount(); I++)
			Len += ((TElPDFPublicKeyRecipientGroup)FGroups.getItem(I)).FRecipientBlob.length;
		// For example, a 20-byte seed, blobs of 300 and 400 bytes and EncryptMetadata false give
		// 20 + 300 + 400 + 4 = 724 bytes, the last four set to 0xFF.
		byte[] Buf = new byte[Len + (FEncryptMetadata ? 0 : 4)];
		int K = 0;
		SBUtils.sbMove(FSeed, 0, Buf, 0, FSeed.length);
		K += FSeed.length;
		for (int I = 0; I < FGroups.getCount(); I++)
		{
			byte[] Blob = ((TElPDFPublicKeyRecipientGroup)FGroups.getItem(I)).FRecipientBlob;
			SBUtils.sbMove(Blob, 0, Buf, K, Blob.length);
			K += Blob.length;
		}
		for (int I = K; I < Buf.length; I++)
			Buf[I] = (byte)0xff;
		int Alg = FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES256 ? 28932 : 28929;
		byte[] H = TElHashFunction.hash(TElHashFunction.class, Alg, Buf, 0, Buf.length);
		// Cut to the key length in bytes; for example, 128 bits keeps 16 bytes of the hash.
		return SBUtils.cloneArray(H, 0, FKeyLength >>> 3);
	}

	/**
	 * Makes the seed, one enveloped message per recipient group (the seed and the group's
	 * permissions), the key and the encryption dictionary for encrypting file F.
	 */
	protected void prepareEncryption(TElPDFFile F)
	{
		FPDFFile = F;
		if (FGroups.getCount() == 0)
			throw new EElPDFPublicKeySecurityHandlerError(721416, "No recipients");
		FSeed = new byte[20];
		new SecureRandom().nextBytes(FSeed);
		// Every algorithm other than RC4 uses the s5 form, with the recipients in the crypt
		// filter.
		boolean S5 = FEncryptionAlgorithm != SB_PDF_ENCRYPTION_RC4;
		FSubfilter = S5 ? "adbe.pkcs7.s5" : "adbe.pkcs7.s4";
		for (int I = 0; I < FGroups.getCount(); I++)
		{
			TElPDFPublicKeyRecipientGroup Group = (TElPDFPublicKeyRecipientGroup)FGroups.getItem(I);
			// 24 bytes: the seed at 0 to 19 and the group's permissions at 20 to 23.
			byte[] Payload = new byte[24];
			SBUtils.sbMove(FSeed, 0, Payload, 0, 20);
			// Saved as revision 3, so bits 9 to 12 follow the group's flags.
			int P = Group.getPermissions().save(3);
			// the same byte order processDecryptedSessionKey reads
			SBUtils.getByteArrayFromDWordBE(P, Payload, 20);
			TElMemoryCertStorage Certs = new TElMemoryCertStorage();
			TElMessageEncryptor Encryptor = new TElMessageEncryptor(null);
			try
			{
				for (int K = 0; K < Group.getRecipientCount(); K++)
					Certs.add(Group.getRecipient(K), false);
				Encryptor.setCertStorage(Certs);
				Encryptor.setAlgorithm(Group.getKeyEncryptionAlgorithm());
				TSBInteger Size = new TSBInteger();
				// Size query, then the real encryption into a buffer of that size, as in signHash.
				Encryptor.encrypt(Payload, 0, Payload.length, null, 0, Size);
				byte[] Out = new byte[TSBInteger.assign(Size)];
				int R = Encryptor.encrypt(Payload, 0, Payload.length, Out, 0, Size);
				if (R != 0)
					throw new EElPDFPublicKeySecurityHandlerError(721417, "Encryption for the recipients failed (error %d)", R);
				Group.setRecipientBlob(SBUtils.cloneArray(Out, 0, TSBInteger.assign(Size)));
			}
			finally
			{
				Encryptor.Free();
				Certs.Free();
			}
		}
		// Computed only after every group has its new blob, since the key hashes them all.
		FKey = computeKey();
		TElPDFArray Recipients = new TElPDFArray(F);
		for (int I = 0; I < FGroups.getCount(); I++)
		{
			TElPDFString S = new TElPDFString(F);
			S.setEncoding(TPDFStringEncoding.seHexadecimal);
			S.setStr(SBUtils.stringOfBytes(((TElPDFPublicKeyRecipientGroup)FGroups.getItem(I)).FRecipientBlob));
			Recipients.add(S);
		}
		Recipients.setRender(true);
		TElPDFDictionary Dict = saveEncryptionProps("Adobe.PubSec", FSubfilter, "DefaultCryptFilter");
		// Placed where loadFromEncryptionDict looks for it: in CF's DefaultCryptFilter for s5, and
		// in the encryption dictionary itself for s4.
		if (S5)
			SBPDFCore.getDictionaryObjectFromDictionary(SBPDFCore.getDictionaryObjectFromDictionary(Dict, "CF", true), "DefaultCryptFilter", true).setItemByName("Recipients", Recipients);
		else
			Dict.setItemByName("Recipients", Recipients);
	}
}
