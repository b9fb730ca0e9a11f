package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * An X.509 certificate (RFC 5280) read from its DER or PEM encoding: version, serial number, issuer
 * and subject names, validity, public key (as a key material of the crypto classes), extensions and the
 * CA's signature, which validate and validateWithCA check. A private key may be attached
 * (loadKeyFromBuffer) for signing and decryption.
 */
public class TElX509Certificate extends TSBBaseObject
{
	/** loadFromBufferAuto results. */
	public static final int SB_X509_ERROR_INVALID_DATA = 0x2801;
	public static final int SB_X509_ERROR_INVALID_PASSWORD = 0x2802;

	protected byte[] FCertificateBinary = new byte[0];
	protected byte[] FTBS = new byte[0];
	protected byte FVersion = 1;
	protected byte[] FSerialNumber = new byte[0];
	protected TElAlgorithmIdentifier FSignatureAlgorithmIdentifier;
	protected TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
	protected TElRelativeDistinguishedName FSubjectRDN = new TElRelativeDistinguishedName();
	protected Date FValidFrom = new Date(0);
	protected Date FValidTo = new Date(0);
	protected TElAlgorithmIdentifier FPublicKeyAlgorithmIdentifier;
	protected byte[] FPublicKeyInfo = new byte[0];
	protected byte[] FPublicKeyBlob = new byte[0];
	protected TElPublicKeyMaterial FKeyMaterial;
	protected TElCertificateExtensions FExtensions = new TElCertificateExtensions();
	protected byte[] FSignature = new byte[0];
	protected TElX509CertificateChain FChain;
	protected TElCustomCertStorage FCertStorage;
	/** Where the certificate comes from: 0 a buffer, 2 a PKCS#11 storage. */
	protected int FBelongsTo;
	protected String FStorageName = "";

	public TElX509Certificate()
	{
		super();
	}

	public TElX509Certificate(TObject AOwner)
	{
		this();
	}

	// ---- loading

	/** Reads a DER (or PEM) certificate from Size bytes of Buffer at StartIndex. */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		byte[] data = Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size);
		if (SBPEM.isPEM(data))
		{
			loadFromBufferPEM(data, "");
			return;
		}
		TElASN1ConstrainedTag root = new TElASN1ConstrainedTag();
		try
		{
			int len = root.loadFromBufferSingle(data);
			if (len < 0 || !root.getField(0).checkType((byte) 0x30, true))
				throw new EElCertificateError("Invalid certificate data");
			parse((TElASN1ConstrainedTag) root.getField(0), Arrays.copyOf(data, len));
		}
		catch (EElASN1Error | ClassCastException | IndexOutOfBoundsException | NullPointerException e)
		{
			throw new EElCertificateError("Invalid certificate data");
		}
		finally
		{
			root.Free();
		}
	}

	public void loadFromBuffer(byte[] Buffer)
	{
		loadFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	/** Reads the first CERTIFICATE block of PEM text. */
	public void loadFromBufferPEM(byte[] Buffer, String Passphrase)
	{
		// the decoded data is shorter than its PEM text
		byte[][] out = new byte[][] { new byte[SBUtils.getArraySize(Buffer)] };
		int[] size = new int[] { out[0].length };
		if (SBPEM.decode(Buffer, out, Passphrase, size, new String[1]) != 0)
			throw new EElCertificateError("Invalid PEM data");
		loadFromBuffer(Arrays.copyOf(out[0], size[0]));
	}

	/** Reads a certificate from the rest of Stream. */
	public void loadFromStream(TElStream Stream)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int r;
		while ((r = Stream.read(buf, 0, buf.length)) > 0)
			out.write(buf, 0, r);
		loadFromBuffer(out.toByteArray());
	}

	/**
	 * Reads a certificate in DER, PEM or PKCS#12 (with its private key) form; returns 0, or
	 * SB_X509_ERROR_INVALID_DATA / SB_X509_ERROR_INVALID_PASSWORD.
	 */
	public int loadFromBufferAuto(byte[] Buffer, int StartIndex, int Size, String Password)
	{
		byte[] data = Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size);
		try
		{
			loadFromBuffer(data);
			return 0;
		}
		catch (EElCertificateError e)
		{
			// not a certificate: a PKCS#12 file below
		}
		try
		{
			java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
			char[] pass = Password == null ? new char[0] : Password.toCharArray();
			ks.load(new java.io.ByteArrayInputStream(data), pass);
			java.util.Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				java.security.cert.Certificate c = ks.getCertificate(alias);
				if (c == null)
					continue;
				loadFromBuffer(c.getEncoded());
				if (ks.isKeyEntry(alias))
				{
					java.security.Key k = ks.getKey(alias, pass);
					if (k != null && k.getEncoded() != null)
						loadKeyFromBuffer(k.getEncoded());
				}
				return 0;
			}
			return SB_X509_ERROR_INVALID_DATA;
		}
		catch (java.io.IOException e)
		{
			return e.getCause() instanceof java.security.UnrecoverableKeyException ? SB_X509_ERROR_INVALID_PASSWORD
				: SB_X509_ERROR_INVALID_DATA;
		}
		catch (java.security.GeneralSecurityException | RuntimeException e)
		{
			return SB_X509_ERROR_INVALID_DATA;
		}
	}

	protected void parse(TElASN1ConstrainedTag Cert, byte[] Binary)
	{
		if (Cert.getCount() != 3 || !Cert.getField(0).checkType((byte) 0x30, true)
			|| !Cert.getField(1).checkType((byte) 0x30, true) || !Cert.getField(2).checkType((byte) 3, false))
			throw new EElCertificateError("Invalid certificate data");
		TElASN1ConstrainedTag tbs = (TElASN1ConstrainedTag) Cert.getField(0);
		int p = 0;
		byte version = 1;
		if (tbs.getField(p).checkType((byte) 0xA0, true))
		{
			TElASN1ConstrainedTag v = (TElASN1ConstrainedTag) tbs.getField(p++);
			version = (byte) (SBX509Ext.readInteger(v.getField(0)) + 1);
		}
		if (!tbs.getField(p).checkType((byte) 2, false))
			throw new EElCertificateError("Invalid certificate data");
		byte[] serial = ((TElASN1SimpleTag) tbs.getField(p++)).getContent();
		p++; // the signature algorithm inside TBSCertificate, the same as the outer one
		TElRelativeDistinguishedName issuer = new TElRelativeDistinguishedName();
		TElRelativeDistinguishedName subject = new TElRelativeDistinguishedName();
		TElASN1CustomTag validity;
		if (!issuer.loadFromTag((TElASN1ConstrainedTag) tbs.getField(p++), false)
			|| !(validity = tbs.getField(p++)).checkType((byte) 0x30, true)
			|| ((TElASN1ConstrainedTag) validity).getCount() != 2
			|| !subject.loadFromTag((TElASN1ConstrainedTag) tbs.getField(p++), false))
			throw new EElCertificateError("Invalid certificate data");
		Date from = SBASN1Tree.readTime(((TElASN1ConstrainedTag) validity).getField(0));
		Date to = SBASN1Tree.readTime(((TElASN1ConstrainedTag) validity).getField(1));
		TElASN1CustomTag spki = tbs.getField(p++);
		if (from == null || to == null || !spki.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) spki).getCount() != 2
			|| !((TElASN1ConstrainedTag) spki).getField(1).checkType((byte) 3, false))
			throw new EElCertificateError("Invalid certificate data");
		TElAlgorithmIdentifier keyAlg = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
			(TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) spki).getField(0));
		byte[] bits = ((TElASN1SimpleTag) ((TElASN1ConstrainedTag) spki).getField(1)).getContent();
		TElCertificateExtensions exts = new TElCertificateExtensions();
		TElExtensionReader reader = new TElExtensionReader(exts, false);
		for (; p < tbs.getCount(); p++)
		{
			TElASN1CustomTag f = tbs.getField(p);
			if (f.checkType((byte) 0xA3, true) && ((TElASN1ConstrainedTag) f).getCount() == 1
				&& ((TElASN1ConstrainedTag) f).getField(0).checkType((byte) 0x30, true))
				reader.readExtensions((TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) f).getField(0));
		}
		byte[] sig = ((TElASN1SimpleTag) Cert.getField(2)).getContent();
		FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
			(TElASN1ConstrainedTag) Cert.getField(1));
		FCertificateBinary = Binary;
		FTBS = Arrays.copyOfRange(Binary, (int) tbs.getTagOffset(), (int) (tbs.getTagOffset() + tbs.getTagSize()));
		FVersion = version;
		FSerialNumber = serial;
		FIssuerRDN = issuer;
		FSubjectRDN = subject;
		FValidFrom = from;
		FValidTo = to;
		FPublicKeyAlgorithmIdentifier = keyAlg;
		FPublicKeyInfo = spki.encode();
		FPublicKeyBlob = bits.length > 0 ? Arrays.copyOfRange(bits, 1, bits.length) : bits;
		FSignature = sig.length > 0 ? Arrays.copyOfRange(sig, 1, sig.length) : sig;
		FExtensions = exts;
		FKeyMaterial = null;
	}

	// ---- saving

	public byte[] getCertificateBinary()
	{
		return FCertificateBinary;
	}

	public int getCertificateSize()
	{
		return FCertificateBinary.length;
	}

	/** Writes the DER certificate to Buffer[0] when Size[0] has room for it; Size[0] gets its size either way. */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		return TElPublicKeyMaterial.writeOut(FCertificateBinary, Buffer, 0, Size);
	}

	/** Buffer[0] gets the DER certificate. */
	public void saveToBuffer(byte[][] Buffer)
	{
		Buffer[0] = SBUtils.cloneArray(FCertificateBinary);
	}

	/** PEM text of the certificate (two-pass like saveToBuffer). */
	public boolean saveToBufferPEM(byte[][] Buffer, int[] Size)
	{
		return SBPEM.encode(FCertificateBinary, Buffer, Size, "CERTIFICATE", false, "");
	}

	public void saveToStream(ByteArrayOutputStream Stream)
	{
		Stream.write(FCertificateBinary, 0, FCertificateBinary.length);
	}

	public void saveToStream(TElStream Stream)
	{
		Stream.write(FCertificateBinary, 0, FCertificateBinary.length);
	}

	/** The DER encoding of the issuer name. */
	public byte[] writeIssuer()
	{
		return FIssuerRDN.saveToBuffer();
	}

	// ---- fields

	public byte getVersion()
	{
		return FVersion;
	}

	/** The serial number as the content of its DER INTEGER. */
	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	public TElRelativeDistinguishedName getIssuerRDN()
	{
		return FIssuerRDN;
	}

	public TElRelativeDistinguishedName getSubjectRDN()
	{
		return FSubjectRDN;
	}

	public TName getIssuerName()
	{
		return TName.of(FIssuerRDN);
	}

	public TName getSubjectName()
	{
		return TName.of(FSubjectRDN);
	}

	public Date getValidFrom()
	{
		return FValidFrom;
	}

	public Date getValidTo()
	{
		return FValidTo;
	}

	public TElCertificateExtensions getExtensions()
	{
		return FExtensions;
	}

	public int getSignatureAlgorithm()
	{
		return FSignatureAlgorithmIdentifier == null ? 32767 : FSignatureAlgorithmIdentifier.getAlgorithm();
	}

	public TElAlgorithmIdentifier getSignatureAlgorithmIdentifier()
	{
		return FSignatureAlgorithmIdentifier;
	}

	/** The signature value (the content of the BIT STRING). */
	public byte[] getSignature()
	{
		return FSignature;
	}

	/** The public key algorithm: 0 RSA, 4 DSA, 11 RSA-PSS, 12 RSA-OAEP, 21 EC, 23/24 GOST; 32767 if unknown. */
	public int getPublicKeyAlgorithm()
	{
		return FPublicKeyAlgorithmIdentifier == null ? 32767 : FPublicKeyAlgorithmIdentifier.getAlgorithm();
	}

	public TElAlgorithmIdentifier getPublicKeyAlgorithmIdentifier()
	{
		return FPublicKeyAlgorithmIdentifier;
	}

	/** Buffer[0] gets the subject public key (the bits of the BIT STRING of SubjectPublicKeyInfo). */
	public void getPublicKeyBlob(byte[][] Buffer)
	{
		Buffer[0] = SBUtils.cloneArray(FPublicKeyBlob);
	}

	/** True when the issuer name is the subject name. */
	public boolean getSelfSigned()
	{
		return SBRDN.compareRDN(FIssuerRDN, FSubjectRDN);
	}

	public TElX509CertificateChain getChain()
	{
		return FChain;
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public int getBelongsTo()
	{
		return FBelongsTo;
	}

	public String getStorageName()
	{
		return FStorageName;
	}

	/** The SHA-1 fingerprint of the certificate. */
	public TMessageDigest160 getHashSHA1()
	{
		TMessageDigest160 r = new TMessageDigest160();
		SBUtils.byteArrayToDigest160(TElPublicKeyMaterial.hash(28929, FCertificateBinary, 0, FCertificateBinary.length), 0, r);
		return r;
	}

	/** The MD5 fingerprint of the certificate. */
	public TMessageDigest128 getHashMD5()
	{
		TMessageDigest128 r = new TMessageDigest128();
		SBUtils.byteArrayToDigest128(TElPublicKeyMaterial.hash(28930, FCertificateBinary, 0, FCertificateBinary.length), 0, r);
		return r;
	}

	/** The identifier of the certificate in a ZIP strong encryption recipient list: SHA-1 of the public key. */
	public byte[] getZIPCertIdentifier()
	{
		return TElPublicKeyMaterial.hash(28929, FPublicKeyBlob, 0, FPublicKeyBlob.length);
	}

	// ---- keys

	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/** The manager of the cryptographic providers the certificate's key works with. */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/** The key material of the certificate's public key (with the private key when one is loaded); null for an unknown algorithm. */
	public TElPublicKeyMaterial getKeyMaterial()
	{
		if (FKeyMaterial == null && FPublicKeyAlgorithmIdentifier != null)
			FKeyMaterial = createPublicKeyMaterial();
		return FKeyMaterial;
	}

	protected TElPublicKeyMaterial createPublicKeyMaterial()
	{
		TElAlgorithmIdentifier alg = FPublicKeyAlgorithmIdentifier;
		try
		{
			if (alg instanceof TElRSAAlgorithmIdentifier || alg instanceof TElRSAPSSAlgorithmIdentifier
				|| alg instanceof TElRSAOAEPAlgorithmIdentifier)
			{
				TElRSAKeyMaterial k = new TElRSAKeyMaterial();
				k.loadPublic(FPublicKeyBlob, 0, FPublicKeyBlob.length);
				if (alg instanceof TElRSAPSSAlgorithmIdentifier)
					setPSSParameters(k, (TElRSAPSSAlgorithmIdentifier) alg);
				return k;
			}
			if (alg instanceof TElDSAAlgorithmIdentifier)
			{
				TElDSAKeyMaterial k = new TElDSAKeyMaterial();
				k.loadPublic(FPublicKeyInfo, 0, FPublicKeyInfo.length);
				return k;
			}
			if (alg instanceof TElECAlgorithmIdentifier)
			{
				TElECKeyMaterial k = new TElECKeyMaterial();
				k.setCurveOID(((TElECAlgorithmIdentifier) alg).getCurveOID());
				k.loadPublic(FPublicKeyBlob, 0, FPublicKeyBlob.length);
				return k;
			}
			if (alg instanceof TElGOST3410AlgorithmIdentifier && alg.getAlgorithm() == 24)
			{
				TElGOST2001KeyMaterial k = new TElGOST2001KeyMaterial();
				TElGOST3410AlgorithmIdentifier g = (TElGOST3410AlgorithmIdentifier) alg;
				if (g.getPublicKeyParamSet().length > 0)
					k.setParamSet(g.getPublicKeyParamSet());
				k.loadPublic(FPublicKeyBlob, 0, FPublicKeyBlob.length);
				return k;
			}
		}
		catch (EObnoRixError e)
		{
			return null;
		}
		return null;
	}

	static void setPSSParameters(TElRSAKeyMaterial Key, TElRSAPSSAlgorithmIdentifier Alg)
	{
		Key.setHashAlgorithm(Alg.getHashAlgorithm());
		Key.setSaltSize(Alg.getSaltSize());
		Key.setMGFAlgorithm(Alg.getMGFHashAlgorithm());
		Key.setTrailerField(Alg.getTrailerField());
	}

	/** The size of the public key in bits; 0 when the key can't be read. */
	public int getPublicKeySize()
	{
		TElPublicKeyMaterial key = getKeyMaterial();
		return key == null ? 0 : key.getBits();
	}

	/** True when the key can encrypt (an RSA key whose key usage, if given, allows key or data encipherment). */
	public boolean getCanEncrypt()
	{
		int alg = getPublicKeyAlgorithm();
		if (alg != 0 && alg != 12)
			return false;
		if ((FExtensions.getIncluded() & 4) == 0)
			return true;
		return FExtensions.getKeyUsage().getKeyEncipherment() || FExtensions.getKeyUsage().getDataEncipherment();
	}

	/**
	 * The modulus and public exponent of an RSA key, each written when its Size has room for it (each
	 * Size gets the size needed); false when the key is not RSA or a Size is too small.
	 */
	public boolean getRSAParams(byte[][] Modulus, int[] ModulusSize, byte[][] PublicExponent, int[] PublicExponentSize)
	{
		if (!(getKeyMaterial() instanceof TElRSAKeyMaterial))
			return false;
		TElRSAKeyMaterial key = (TElRSAKeyMaterial) getKeyMaterial();
		boolean m = TElPublicKeyMaterial.writeOut(key.getPublicModulus(), Modulus, 0, ModulusSize);
		boolean e = TElPublicKeyMaterial.writeOut(key.getPublicExponent(), PublicExponent, 0, PublicExponentSize);
		return m && e;
	}

	/** True when a private key is attached. */
	public boolean getPrivateKeyExists()
	{
		return FKeyMaterial != null && FKeyMaterial.getSecretKey();
	}

	/** Attaches the private key in Buffer (PKCS#8, PKCS#1, DSA or EC private key; DER or PEM). */
	public void loadKeyFromBuffer(byte[] Buffer)
	{
		loadKeyFromBufferPEM(Buffer, "");
	}

	public void loadKeyFromBufferPEM(byte[] Buffer, String Passphrase)
	{
		byte[] data = Buffer;
		if (SBPEM.isPEM(Buffer))
		{
			byte[][] out = new byte[][] { new byte[Buffer.length] };
			int[] size = new int[] { Buffer.length };
			int r = SBPEM.decode(Buffer, out, Passphrase, size, new String[1]);
			if (r != 0)
				throw new EElCertificateError(r == SBPEM.PEM_DECODE_RESULT_INVALID_PASSPHRASE ? "Invalid password"
					: "Invalid private key data");
			data = Arrays.copyOf(out[0], size[0]);
		}
		TElPublicKeyCryptoFactory factory = new TElPublicKeyCryptoFactory((TObject) null);
		TElPublicKeyMaterial key;
		try
		{
			key = factory.createKeyInstance(data, 0, data.length, Passphrase);
		}
		catch (EElPublicKeyCryptoError e)
		{
			throw new EElCertificateError("Invalid private key data");
		}
		finally
		{
			factory.Free();
		}
		if (!key.getSecretKey())
			throw new EElCertificateError("Invalid private key data");
		if (key instanceof TElRSAKeyMaterial && FPublicKeyAlgorithmIdentifier instanceof TElRSAPSSAlgorithmIdentifier)
			setPSSParameters((TElRSAKeyMaterial) key, (TElRSAPSSAlgorithmIdentifier) FPublicKeyAlgorithmIdentifier);
		FKeyMaterial = key;
	}

	// ---- signature checks

	/** True when the certificate's signature is valid under CACertificate's public key. */
	public boolean validateWithCA(TElX509Certificate CACertificate)
	{
		if (CACertificate == null || CACertificate.getKeyMaterial() == null)
			return false;
		return checkSignature(CACertificate.getKeyMaterial(), FSignatureAlgorithmIdentifier, FTBS, FSignature);
	}

	/** True when the certificate is signed with its own key (a valid self-signed certificate). */
	public boolean validate()
	{
		return validateWithCA(this);
	}

	/** Checks Signature of Data made with the key of Key under the signature algorithm Alg. */
	static boolean checkSignature(TElPublicKeyMaterial Key, TElAlgorithmIdentifier Alg, byte[] Data, byte[] Signature)
	{
		if (Alg == null || Key == null)
			return false;
		TElPublicKeyCryptoFactory factory = new TElPublicKeyCryptoFactory((TObject) null);
		TElPublicKeyCrypto crypto;
		try
		{
			crypto = factory.createInstance(Alg.getAlgorithm());
		}
		finally
		{
			factory.Free();
		}
		if (crypto == null)
			return false;
		try
		{
			TElPublicKeyMaterial key = Key;
			if (crypto instanceof TElRSAPublicKeyCrypto)
			{
				if (Alg instanceof TElRSAPSSAlgorithmIdentifier)
				{
					key = Key.clone();
					setPSSParameters((TElRSAKeyMaterial) key, (TElRSAPSSAlgorithmIdentifier) Alg);
					((TElRSAPublicKeyCrypto) crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
				}
				else
					((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
			}
			int hash = Alg.getSignatureHashAlgorithm();
			if (hash != 32767)
				crypto.setHashAlgorithm(hash);
			crypto.setKeyMaterial(key);
			return crypto.verifyDetached(Data, 0, Data.length, Signature, 0, Signature.length)
				== TSBPublicKeyVerificationResult.pkvrSuccess;
		}
		catch (EObnoRixError e)
		{
			return false;
		}
		finally
		{
			crypto.Free();
		}
	}

	// ---- copies

	/** Makes Dest a copy of this certificate, with the private key when CopyPrivateKey is set. */
	public void clone(TElX509Certificate Dest, boolean CopyPrivateKey)
	{
		Dest.loadFromBuffer(FCertificateBinary);
		Dest.FBelongsTo = FBelongsTo;
		Dest.FStorageName = FStorageName;
		if (CopyPrivateKey && getPrivateKeyExists())
			Dest.FKeyMaterial = FKeyMaterial.clone();
	}

	/** True when both are the same certificate (the same encoding). */
	public boolean equals(TElX509Certificate Other)
	{
		return Other != null && (Other == this || Arrays.equals(FCertificateBinary, Other.FCertificateBinary));
	}
}
