package ObnoRix.PKI;

import java.util.Date;

import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;

/**
 * A certificate that is made here (RFC 5280): caGenerate makes a self-signed (CA) certificate,
 * generate one signed by the private key of a parent certificate. The subject, serial
 * number and extensions are set before; a new key pair of the signature algorithm's kind is
 * generated unless PreserveKeyMaterial keeps the key set with setKeyMaterial.
 */
public class TElX509CertificateEx extends TElX509Certificate
{
	protected boolean FPreserveKeyMaterial;

	public TElX509CertificateEx(TObject Owner)
	{
		super(Owner);
	}

	public TElX509CertificateEx()
	{
		this(null);
	}

	/**
	 * The licence that the PKI classes need (ltPKI); TElCMSSignature and
	 * TElCertificateRevocationListEx check it here too.
	 */
	static void checkLicense()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	}

	/**
	 * Makes a self-signed certificate (issuer = subject) signed with SignatureAlgorithm (a
	 * certificate signature algorithm number) by a new Bits-bit key, or by the key set when
	 * PreserveKeyMaterial is on. Basic constraints (CA) and the subject key identifier are added
	 * when not set.
	 */
	public final void caGenerate(int SignatureAlgorithm, int Bits)
	{
		checkLicense();
		internalGenerate(null, SignatureAlgorithm, Bits);
	}

	/**
	 * Makes a certificate issued by Parent (which must hold its private key); the key is made as by
	 * caGenerate (of the kind SignatureAlgorithm signs with), and Parent signs with the hash of
	 * SignatureAlgorithm. The subject key identifier and the
	 * authority key identifier (Parent's subject key identifier) are added when not set.
	 */
	public final void generate(TElX509Certificate Parent, int SignatureAlgorithm, int Bits)
	{
		checkLicense();
		if (Parent == null || !Parent.getPrivateKeyExists())
			throw new EElCertificateError(SBX509Ex.SPrivateKeyNotFound);
		internalGenerate(Parent, SignatureAlgorithm, Bits);
	}

	/** Generates the certificate; Parent null makes it self-signed. */
	final void internalGenerate(TElX509Certificate Parent, int SignatureAlgorithm, int Bits)
	{
		int KeyAlgorithm = publicKeyAlgorithmOf(SignatureAlgorithm);
		TElPublicKeyMaterial Key = FKeyMaterial;
		if (!FPreserveKeyMaterial || Key == null)
			Key = generateKey(KeyAlgorithm, Bits);
		else if (!Key.getSecretKey() && Parent == null)
			throw new EElCertificateError(SBX509Ex.SPrivateKeyNotFound);
		TElAlgorithmIdentifier KeyAlg = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, KeyAlgorithm);
		Key.saveParameters(KeyAlg);
		byte[] PublicKey = encodePublic(Key);
		byte[] SPKI = SBASN1.writeArraySequence(new byte[][] { encode(KeyAlg), SBASN1.writeBitString(PublicKey) });
		// the parent signs with the same hash by its own kind of key
		int SigningAlgorithm = Parent == null ? SignatureAlgorithm : SBConstants.getSigAlgorithmByHashAlgorithm(
			Parent.getPublicKeyAlgorithm(), SBConstants.getHashAlgorithmBySigAlgorithm(SignatureAlgorithm));
		TElAlgorithmIdentifier SigAlg = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigningAlgorithm);
		TElRelativeDistinguishedName Issuer = Parent == null ? FSubjectRDN : Parent.getSubjectRDN();
		byte[] KeyID = TElHashFunction.hash(TElHashFunction.class, 28929, PublicKey, 0, PublicKey.length);
		if ((FExtensions.getIncluded() & 2) == 0)
		{
			FExtensions.getSubjectKeyIdentifier().setKeyIdentifier(KeyID);
			FExtensions.setIncluded(FExtensions.getIncluded() | 2);
		}
		if (Parent == null && (FExtensions.getIncluded() & 0x100) == 0)
		{
			// BasicConstraints ::= SEQUENCE { cA BOOLEAN TRUE }
			FExtensions.getBasicConstraints().setValue(SBASN1.writeArraySequence(new byte[][] { SBASN1.writePrimitive((byte)1, new byte[] { (byte)0xFF }) }));
			FExtensions.getBasicConstraints().setCritical(true);
			FExtensions.setIncluded(FExtensions.getIncluded() | 0x100);
		}
		if (Parent != null && (FExtensions.getIncluded() & 1) == 0 && (Parent.getExtensions().getIncluded() & 2) != 0)
		{
			FExtensions.getAuthorityKeyIdentifier().setKeyIdentifier(Parent.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
			FExtensions.setIncluded(FExtensions.getIncluded() | 1);
		}
		if (FSerialNumber == null || FSerialNumber.length == 0)
		{
			FSerialNumber = new byte[16];
			SBRandom.sbRndGenerate(FSerialNumber, FSerialNumber.length);
			FSerialNumber[0] = (byte)((FSerialNumber[0] & 0x7F) | 0x40);
		}
		Date From = FValidFrom.getTime() <= 0 ? SBUtils.dateTimeUtcNow() : FValidFrom;
		Date To = FValidTo.after(From) ? FValidTo : new Date(From.getTime() + 365L * 86400000L);
		TElExtensionWriter Writer = new TElExtensionWriter(FExtensions, true);
		byte[] Extensions;
		try
		{
			Extensions = FExtensions.getIncluded() != 0 || FExtensions.getOtherCount() > 0 ? Writer.writeExtensions() : null;
		}
		finally
		{
			Writer.Free();
		}
		byte[] TBS = SBASN1.writeArraySequence(new byte[][] {
			SBASN1.writeExplicit(SBASN1.writeInteger(2, (byte)2)),
			SBASN1.writeInteger(FSerialNumber, (byte)2),
			encode(SigAlg),
			Issuer.saveToBuffer(),
			SBASN1.writeArraySequence(new byte[][] { TElCMSSignature.writeTime(From), TElCMSSignature.writeTime(To) }),
			FSubjectRDN.saveToBuffer(),
			SPKI,
			Extensions });
		byte[] Signature = sign(Parent == null ? Key : Parent.getKeyMaterial(), SigningAlgorithm, TBS);
		byte[] Cert = SBASN1.writeArraySequence(new byte[][] { TBS, encode(SigAlg), SBASN1.writeBitString(Signature) });
		loadFromBuffer(Cert);
		FKeyMaterial = Key;
	}

	/** The public key algorithm (0 RSA, 4 DSA, 21 EC) a signature algorithm signs with. */
	static int publicKeyAlgorithmOf(int SignatureAlgorithm)
	{
		for (int KeyAlgorithm : new int[] { 0, 4, 21 })
			if (SBConstants.getSigAlgorithmByHashAlgorithm(KeyAlgorithm, SBConstants.getHashAlgorithmBySigAlgorithm(SignatureAlgorithm)) == SignatureAlgorithm)
				return KeyAlgorithm;
		throw new EElCertificateError(SBX509Ex.SInvalidSignatureAlgorithm);
	}

	private TElPublicKeyMaterial generateKey(int KeyAlgorithm, int Bits)
	{
		switch (KeyAlgorithm)
		{
			case 0:
			{
				TElRSAKeyMaterial Key = new TElRSAKeyMaterial();
				Key.generate(Bits <= 0 ? 2048 : Bits);
				return Key;
			}
			case 4:
			{
				TElDSAKeyMaterial Key = new TElDSAKeyMaterial();
				Key.generate(Bits <= 0 ? 2048 : Bits);
				return Key;
			}
			default:
			{
				TElECKeyMaterial Key = new TElECKeyMaterial();
				Key.setCurveOID(SBUtils.cloneArray(Bits > 384 ? SBConstants.SB_OID_EC_SECP521R1.Data
					: Bits > 256 ? SBConstants.SB_OID_EC_SECP384R1.Data : SBConstants.SB_OID_EC_SECP256R1.Data));
				Key.generate();
				return Key;
			}
		}
	}

	/** The subject public key as the BIT STRING of SubjectPublicKeyInfo holds it. */
	private static byte[] encodePublic(TElPublicKeyMaterial Key)
	{
		if (Key instanceof TElRSAKeyMaterial)
			((TElRSAKeyMaterial)Key).setRawPublicKey(true);
		TSBInteger Size = new TSBInteger();
		Key.savePublic(null, 0, Size);
		byte[] Result = new byte[Size.value];
		Key.savePublic(Result, 0, Size);
		return java.util.Arrays.copyOf(Result, Size.value);
	}

	private static byte[] encode(TElAlgorithmIdentifier Alg)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			Alg.saveToTag(Tag);
			return Tag.encode();
		}
		finally
		{
			Tag.Free();
		}
	}

	/** A UTCTime through 2049, a GeneralizedTime after (RFC 5280, 4.1.2.5). */
	private static byte[] sign(TElPublicKeyMaterial Key, int SignatureAlgorithm, byte[] Data)
	{
		TElPublicKeyCryptoFactory Factory = new TElPublicKeyCryptoFactory((TObject)null);
		TElPublicKeyCrypto Crypto;
		try
		{
			Crypto = Factory.createInstance(SignatureAlgorithm);
		}
		finally
		{
			Factory.Free();
		}
		if (Crypto == null)
			throw new EElCertificateError(SBX509Ex.SUnknownAlgorithm);
		try
		{
			Crypto.setKeyMaterial(Key);
			Crypto.setHashAlgorithm(SBConstants.getHashAlgorithmBySigAlgorithm(SignatureAlgorithm));
			int Size = Crypto.signDetached(Data, 0, Data.length, null, 0, 0);
			byte[] Result = new byte[Size];
			Size = Crypto.signDetached(Data, 0, Data.length, Result, 0, Size);
			return java.util.Arrays.copyOf(Result, Size);
		}
		finally
		{
			Crypto.Free();
		}
	}

	/** Sets the subject name from the usual attributes of Name. */
	public final void setSubject(TName Name)
	{
		fill(FSubjectRDN, Name);
	}

	/** Sets the issuer name from the usual attributes of Name; caGenerate and generate set it anew. */
	public final void setIssuer(TName Name)
	{
		fill(FIssuerRDN, Name);
	}

	private static void fill(TElRelativeDistinguishedName RDN, TName Name)
	{
		RDN.clear();
		put(RDN, SBConstants.SB_CERT_OID_COUNTRY.Data, Name.Country, (byte)19);
		put(RDN, SBConstants.SB_CERT_OID_STATE_OR_PROVINCE.Data, Name.StateOrProvince, (byte)12);
		put(RDN, SBConstants.SB_CERT_OID_LOCALITY.Data, Name.Locality, (byte)12);
		put(RDN, SBConstants.SB_CERT_OID_ORGANIZATION.Data, Name.Organization, (byte)12);
		put(RDN, SBConstants.SB_CERT_OID_ORGANIZATION_UNIT.Data, Name.OrganizationUnit, (byte)12);
		put(RDN, SBConstants.SB_CERT_OID_COMMON_NAME.Data, Name.CommonName, (byte)12);
		put(RDN, SBConstants.SB_CERT_OID_EMAIL.Data, Name.EMail, (byte)22);
	}

	private static void put(TElRelativeDistinguishedName RDN, byte[] OID, String Value, byte Tag)
	{
		if (Value != null && Value.length() > 0)
			RDN.add(OID, Value.getBytes(Tag == 12 ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1), Tag);
	}

	/** The serial number (the content of its INTEGER, at most 20 bytes); a random one is made when empty. */
	public final void setSerialNumber(byte[] Value)
	{
		if (Value != null && Value.length > 20)
			throw new EElCertificateError(SBX509Ex.SSerialTooLong);
		FSerialNumber = SBUtils.cloneArray(Value);
	}

	/** The key the certificate is made for (kept by generation when PreserveKeyMaterial is on). */
	public final void setKeyMaterial(TElPublicKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public final boolean getPreserveKeyMaterial()
	{
		return FPreserveKeyMaterial;
	}

	public final void setPreserveKeyMaterial(boolean Value)
	{
		FPreserveKeyMaterial = Value;
	}
}
