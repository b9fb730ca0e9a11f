/*
 * Holds one SSH key of kind RSA, DSS or ECDSA as unsigned big-endian byte arrays plus a comment,
 * and converts it between those fields and several encodings. Loaders sniff the input, parse it
 * into the fields through shared readers such as readStr, readInt and parsePublicBlob, and record
 * the format they found in FKeyFormat. Savers pick their encoding from FKeyFormat and hand the
 * bytes to writeOut, which implements the measure-then-fill buffer contract. Key generation, DER
 * decoding and X.509 import all go through setFromMaterial, which pulls the values out of a
 * library key material. The buffer-based load and save methods catch runtime errors and turn them
 * into numeric codes through errorCode.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBEOLMarker;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An SSH key: RSA, DSS or ECDSA (Algorithm, SBSSHKeyStorage.ALGORITHM_*; the curve of an ECDSA key
 * is an SSH_EC_* code), its public values, its private values when it is private, and a comment.
 * Keys are generated, or loaded and saved in the format of KeyFormat (see TSBSSHKeyFormat; loading
 * recognizes the format and sets KeyFormat). The load and save methods return 0 or one of the
 * SB_ERROR_SSH_KEYS_* codes of SBSSHKeyStorage. Saving into a buffer follows the two-pass rule: when
 * Size is smaller than the data, Size gets the size needed and SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL is
 * returned. The public key blob is the SSH wire form (RFC 4253 section 6.6, RFC 5656 section 3.1);
 * fingerprints are taken over it.
 */
public class TElSSHKey extends TSBBaseObject
{
	/**
	 * Stays ALGORITHM_NOT_SPECIFIED until a load, generate or import sets it. It selects which
	 * group of value fields below is meaningful, and it drives algorithmName, publicBlob and
	 * privateDER.
	 */
	protected int FAlgorithm = SBSSHKeyStorage.ALGORITHM_NOT_SPECIFIED;
	/**
	 * Chooses the encoding of the next save. loadPublicKey and loadPrivateKey overwrite it with
	 * the format they recognized, so a load followed by a save keeps that format.
	 */
	protected TSBSSHKeyFormat FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
	/**
	 * True only when the private fields of the current algorithm were filled. While it is false,
	 * savePrivateKey returns SB_ERROR_SSH_KEYS_NO_PRIVATE_KEY before encoding anything.
	 */
	protected boolean FIsPrivate;
	protected String FComment = "";
	/**
	 * Index into the SBSSHConstants curve tables, valid from SSH_EC_FIRST up to but not including
	 * SSH_EC_CURVE25519. algorithmName, getBits and curveMaterial check that range before
	 * indexing.
	 */
	protected int FCurveID;
	/**
	 * RSA values as unsigned big-endian bytes, which the loaders here store with leading zeros
	 * trimmed by unsigned. FRSAU holds the CRT coefficient, taken from position 8 of a PKCS#1
	 * sequence or read from the key file.
	 */
	protected byte[] FRSAPublicModulus;
	protected byte[] FRSAPublicExponent;
	protected byte[] FRSAPrivateExponent;
	protected byte[] FRSAP;
	protected byte[] FRSAQ;
	protected byte[] FRSAU;
	/**
	 * DSS group P, Q and G, public Y and private X, in the same unsigned byte form.
	 */
	protected byte[] FDSSP;
	protected byte[] FDSSQ;
	protected byte[] FDSSG;
	protected byte[] FDSSY;
	protected byte[] FDSSX;
	/**
	 * ECDSA public point as X and Y halves of equal length, as split by setPoint, plus the private
	 * scalar D. getPoint rejoins X and Y behind the 04 prefix.
	 */
	protected byte[] FECCQX;
	protected byte[] FECCQY;
	protected byte[] FECCD;
	/**
	 * Set only by import_. savePublicKeyToBlob and the kfX509 branch of savePublicKey write this
	 * certificate instead of the raw key values.
	 */
	protected TElX509Certificate FCertificate;
	/**
	 * Passed to the RSA, DSA and EC key materials built in generate and loadDER. copy shares the
	 * same manager rather than copying it.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/**
	 * PEM label and binary magic of the openssh-key-v1 private key format read by loadOpenSSHV1.
	 */
	static final String OPENSSH_V1_LABEL = "OPENSSH PRIVATE KEY";
	static final String OPENSSH_V1_MAGIC = "openssh-key-v1";

	public TElSSHKey()
	{
		super();
	}

	/** A new empty key of the same class as this one. */
	public TElSSHKey createObjectInstance()
	{
		try
		{
			// Each subclass needs a public no-argument constructor, since copy and clone_2 create
			// their target through it. When it is missing, the reflection failure surfaces as
			// EObnoRixError.
			return getClass().getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new EObnoRixError(e.getMessage());
		}
	}

	/** Copies this key into Dest.value, which gets a new key of this class when it holds none. */
	public void copy(TSBObject Dest)
	{
		// A Dest holding anything other than a TElSSHKey, null included, gets a fresh instance of
		// this object's own class, so a subclass copies into its own type.
		if (!(Dest.value instanceof TElSSHKey))
			Dest.value = createObjectInstance();
		TElSSHKey k = (TElSSHKey) Dest.value;
		k.FAlgorithm = FAlgorithm;
		k.FKeyFormat = FKeyFormat;
		k.FIsPrivate = FIsPrivate;
		k.FComment = FComment;
		k.FCurveID = FCurveID;
		// The arrays are cloned, so later changes to either key through the setters leave the
		// other unchanged.
		k.FRSAPublicModulus = SBUtils.cloneArray(FRSAPublicModulus);
		k.FRSAPublicExponent = SBUtils.cloneArray(FRSAPublicExponent);
		k.FRSAPrivateExponent = SBUtils.cloneArray(FRSAPrivateExponent);
		k.FRSAP = SBUtils.cloneArray(FRSAP);
		k.FRSAQ = SBUtils.cloneArray(FRSAQ);
		k.FRSAU = SBUtils.cloneArray(FRSAU);
		k.FDSSP = SBUtils.cloneArray(FDSSP);
		k.FDSSQ = SBUtils.cloneArray(FDSSQ);
		k.FDSSG = SBUtils.cloneArray(FDSSG);
		k.FDSSY = SBUtils.cloneArray(FDSSY);
		k.FDSSX = SBUtils.cloneArray(FDSSX);
		k.FECCQX = SBUtils.cloneArray(FECCQX);
		k.FECCQY = SBUtils.cloneArray(FECCQY);
		k.FECCD = SBUtils.cloneArray(FECCD);
		// Reset to null first, so a reused target does not keep its previous certificate; a held
		// certificate is cloned into a new object.
		k.FCertificate = null;
		if (FCertificate != null)
		{
			k.FCertificate = new TElX509Certificate();
			FCertificate.clone(k.FCertificate, true);
		}
		// The provider manager is shared by reference, not copied.
		k.FCryptoProviderManager = FCryptoProviderManager;
	}

	/** A copy of this key. */
	public TElSSHKey clone_2()
	{
		// An empty holder makes copy create the new instance through createObjectInstance.
		TSBObject P = new TSBObject();
		copy(P);
		return (TElSSHKey) P.value;
	}

	/** Forgets the key: no algorithm, no values, no comment, no certificate. */
	public void clear()
	{
		// Resets the key values but keeps FKeyFormat and FCryptoProviderManager, so a format or
		// provider chosen before a load or generate survives it.
		FAlgorithm = SBSSHKeyStorage.ALGORITHM_NOT_SPECIFIED;
		FIsPrivate = false;
		FComment = "";
		FCurveID = 0;
		FRSAPublicModulus = FRSAPublicExponent = FRSAPrivateExponent = FRSAP = FRSAQ = FRSAU = null;
		FDSSP = FDSSQ = FDSSG = FDSSY = FDSSX = null;
		FECCQX = FECCQY = FECCD = null;
		FCertificate = null;
	}

	// ---- generation

	/**
	 * Generates a new private key of Algorithm: RSA and DSS keys of Bits bits; for ECDSA, Bits
	 * selects the curve (256, 384 and 521 the NIST prime curves, other sizes the first curve of the
	 * SSH_EC_* list with a field of that size).
	 */
	public void generate(int Algorithm, int Bits)
	{
		TElPublicKeyMaterial KM;
		switch (Algorithm)
		{
			// The key is generated before clear runs, so an unsupported algorithm or a failing
			// generation leaves the current key untouched.
			case SBSSHKeyStorage.ALGORITHM_RSA:
				KM = new TElRSAKeyMaterial(FCryptoProviderManager, null);
				KM.generate(Bits);
				break;
			case SBSSHKeyStorage.ALGORITHM_DSS:
				KM = new TElDSAKeyMaterial(FCryptoProviderManager, null);
				KM.generate(Bits);
				break;
			case SBSSHKeyStorage.ALGORITHM_ECDSA:
				// For ECDSA, Bits is first mapped to a curve code. curveByBits throws unsupported
				// curve when no curve has that field size.
				KM = curveMaterial(curveByBits(Bits));
				((TElECKeyMaterial) KM).generate();
				break;
			default:
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		}
		clear();
		setFromMaterial(KM);
	}

	/**
	 * Bits 384 returns SSH_EC_NIST_P384 directly. Bits 192 scans the codes from SSH_EC_FIRST up to
	 * but not including SSH_EC_CURVE25519 and returns the first code whose field has 192 bits. A
	 * key material is built for each code tried.
	 */
	static int curveByBits(int Bits)
	{
		if (Bits == 256 || Bits == 384 || Bits == 521)
			return Bits == 256 ? SBSSHConstants.SSH_EC_NIST_P256 : Bits == 384 ? SBSSHConstants.SSH_EC_NIST_P384
				: SBSSHConstants.SSH_EC_NIST_P521;
		for (int i = SBSSHConstants.SSH_EC_FIRST; i < SBSSHConstants.SSH_EC_CURVE25519; i++)
			if (curveMaterial(i).getFieldBits() == Bits)
				return i;
		throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE, "Unsupported curve");
	}

	/** The EC key material on the curve of the SSH_EC_* code CurveID. */
	static TElECKeyMaterial curveMaterial(int CurveID)
	{
		// Rejects codes outside the EC table range before the conversion table is indexed, so
		// callers get SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE instead of an array index error.
		if (CurveID < SBSSHConstants.SSH_EC_FIRST || CurveID >= SBSSHConstants.SSH_EC_CURVE25519)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE, "Unsupported curve");
		TElECKeyMaterial KM = new TElECKeyMaterial();
		KM.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[CurveID]);
		return KM;
	}

	/** Takes the key (and its secret part when there is one) from a key material. */
	protected void setFromMaterial(TElPublicKeyMaterial KM)
	{
		if (KM instanceof TElRSAKeyMaterial)
		{
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
			FRSAPublicModulus = ((TElRSAKeyMaterial) KM).getPublicModulus();
			FRSAPublicExponent = ((TElRSAKeyMaterial) KM).getPublicExponent();
			// getSecretKey tells whether the material holds private parts; the secret is exported
			// only in that case.
			FIsPrivate = KM.getSecretKey();
			if (FIsPrivate)
			{
				// The exported secret is read as a PKCS#1 RSAPrivateKey sequence (version, n, e,
				// d, p, q, dP, dQ, coefficient). Positions 3, 4, 5 and 8 are therefore d, p, q and
				// the coefficient; the CRT exponents are not kept.
				BigInteger[] V = derIntegers(secretOf(KM));
				FRSAPrivateExponent = unsigned(V[3]);
				FRSAP = unsigned(V[4]);
				FRSAQ = unsigned(V[5]);
				FRSAU = unsigned(V[8]);
			}
		}
		else if (KM instanceof TElDSAKeyMaterial)
		{
			TElDSAKeyMaterial D = (TElDSAKeyMaterial) KM;
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_DSS;
			FDSSP = D.getP();
			FDSSQ = D.getQ();
			FDSSG = D.getG();
			FDSSY = D.getY();
			FIsPrivate = KM.getSecretKey();
			// Position 5 of the DSA private key sequence (version, p, q, g, y, x) is the secret x.
			if (FIsPrivate)
				FDSSX = unsigned(derIntegers(secretOf(KM))[5]);
		}
		else if (KM instanceof TElECKeyMaterial)
		{
			TElECKeyMaterial E = (TElECKeyMaterial) KM;
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_ECDSA;
			// -1 marks no match. The scan compares the material's curve with each conversion table
			// entry in range, and a curve with no entry is reported as unsupported.
			FCurveID = -1;
			for (int i = SBSSHConstants.SSH_EC_FIRST; i < SBSSHConstants.SSH_EC_CURVE25519; i++)
				if (SBSSHConstants.SSH2EllipticCurvesConversionTable[i] == E.getCurve())
					FCurveID = i;
			if (FCurveID < 0)
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE, "Unsupported curve");
			setPoint(E.getQ());
			FIsPrivate = KM.getSecretKey();
			if (FIsPrivate)
				FECCD = E.getD();
		}
		else
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
	}

	/**
	 * Two calls are made. The first, with a null buffer, only fills Size with the needed length;
	 * the second writes into a buffer of exactly that size.
	 */
	static byte[] secretOf(TElPublicKeyMaterial KM)
	{
		TSBInteger Size = new TSBInteger();
		KM.saveSecret(null, 0, Size);
		byte[] Buf = new byte[Size.value];
		KM.saveSecret(Buf, 0, Size);
		return Buf;
	}

	/** Splits the uncompressed point 04 | X | Y into ECCQX and ECCQY. */
	protected void setPoint(byte[] Q)
	{
		// An uncompressed point is one 0x04 byte plus two halves of equal length, so the total
		// must be odd. For a 256-bit curve, 65 bytes give Len 32, X from bytes 1 to 32 and Y from
		// bytes 33 to 64. Points with any other first byte are refused as invalid public keys.
		if (Q == null || Q.length < 3 || Q[0] != 4 || (Q.length & 1) == 0)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY, "Invalid public key");
		int Len = (Q.length - 1) >>> 1;
		FECCQX = Arrays.copyOfRange(Q, 1, 1 + Len);
		FECCQY = Arrays.copyOfRange(Q, 1 + Len, Q.length);
	}

	protected byte[] getPoint()
	{
		// Inverse of setPoint: X and Y are joined as stored, so they must have equal length for a
		// later setPoint to split them back the same way.
		return SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getByteArrayFromByte((byte) 4), FECCQX, FECCQY });
	}

	// ---- public key blob

	/** The SSH name of the key's algorithm ("ssh-rsa", "ssh-dss", "ecdsa-sha2-nistp256", ...). */
	protected String algorithmName()
	{
		// The ECDSA name comes through two tables: the curve code selects a public key algorithm
		// index, which then selects the name string.
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				return SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_RSA];
			case SBSSHKeyStorage.ALGORITHM_DSS:
				return SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_DSS];
			case SBSSHKeyStorage.ALGORITHM_ECDSA:
				if (FCurveID < SBSSHConstants.SSH_EC_FIRST || FCurveID >= SBSSHConstants.SSH_EC_CURVE25519)
					throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE, "Unsupported curve");
				return SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[FCurveID]];
			default:
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		}
	}

	/** The public key blob: string name, then mpint e, n (RSA), mpint p, q, g, y (DSS) or string curve, string point. */
	protected byte[] publicBlob()
	{
		// algorithmName runs first and throws for an unknown algorithm or an out-of-range curve.
		// The default branch below is therefore reached only by ECDSA with a valid curve code.
		byte[] Name = SBSSHUtils.writeString(SBUtils.bytesOfString(algorithmName()), false);
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				// RSA lists e before n here, while the openssh-key-v1 private section read by
				// loadOpenSSHV1 lists n first.
				return SBUtils.sbConcatMultipleArrays(new byte[][] { Name, mpint(FRSAPublicExponent), mpint(FRSAPublicModulus) });
			case SBSSHKeyStorage.ALGORITHM_DSS:
				return SBUtils.sbConcatMultipleArrays(new byte[][] { Name, mpint(FDSSP), mpint(FDSSQ), mpint(FDSSG), mpint(FDSSY) });
			default:
				return SBUtils.sbConcatMultipleArrays(new byte[][] { Name,
					SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[FCurveID]), false),
					SBSSHUtils.writeString(getPoint(), false) });
		}
	}

	/** Reads a public key blob at Pos[0] (up to End) and moves Pos[0] past it. */
	protected void parsePublicBlob(byte[] Blob, int[] Pos, int End)
	{
		// The name is read before clear runs. The fields are then filled in blob order, while
		// Pos[0] advances past each length-prefixed item.
		String Name = SBUtils.stringOfBytes(readStr(Blob, Pos, End));
		clear();
		if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_RSA]))
		{
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
			FRSAPublicExponent = readInt(Blob, Pos, End);
			FRSAPublicModulus = readInt(Blob, Pos, End);
			return;
		}
		if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_DSS]))
		{
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_DSS;
			FDSSP = readInt(Blob, Pos, End);
			FDSSQ = readInt(Blob, Pos, End);
			FDSSG = readInt(Blob, Pos, End);
			FDSSY = readInt(Blob, Pos, End);
			return;
		}
		for (int i = SBSSHConstants.SSH_EC_FIRST; i < SBSSHConstants.SSH_EC_CURVE25519; i++)
			if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[i]]))
			{
				// The curve identifier string inside the blob is skipped; the curve code comes
				// from the key name matched above.
				readStr(Blob, Pos, End);
				FAlgorithm = SBSSHKeyStorage.ALGORITHM_ECDSA;
				FCurveID = i;
				setPoint(readStr(Blob, Pos, End));
				return;
			}
		// Reached when the name matches none of the RSA, DSS or ECDSA names. The key has already
		// been cleared at this point.
		throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
	}

	/**
	 * Loads the public key from the blob in Size bytes of Blob at Offset. For the X.509 algorithms
	 * (x509v3-sign-rsa, x509v3-sign-dss) the blob is the name followed by the DER certificate.
	 */
	public int loadPublicKeyFromBlob(String AlgName, byte[] Blob, int Offset, int Size)
	{
		try
		{
			// Pos starts at Offset and End marks the end of the blob, so a blob embedded in a
			// larger buffer is read in place.
			int[] Pos = new int[] { Offset };
			int End = Offset + Size;
			// The name is read without moving Pos, only to choose between the X.509 path and the
			// plain blob path.
			String Name = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Blob, Offset, End));
			if (Name.equals(SBSSHConstants.SSH_X509_SIGN_RSA_ID_STR) || Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_X509_SIGN_DSS]))
			{
				TElX509Certificate Cert = new TElX509Certificate();
				// Skips the 4-byte length and the name, one byte per character, to reach the DER
				// certificate that fills the rest of the blob.
				Pos[0] += 4 + Name.length();
				Cert.loadFromBuffer(Blob, Pos[0], End - Pos[0]);
				// import_ sets FKeyFormat to kfX509 and keeps a clone of the certificate. The
				// plain path below leaves FKeyFormat as it was.
				import_(Cert);
				return 0;
			}
			parsePublicBlob(Blob, Pos, End);
			return 0;
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY);
		}
	}

	/** Writes the public key blob and gives the algorithm name in AlgName. */
	public int savePublicKeyToBlob(TSBString AlgName, byte[] Blob, int Offset, TSBInteger Size)
	{
		try
		{
			byte[] Data;
			// The certificate form is written only when the key is marked kfX509, holds a
			// certificate and is not ECDSA. Every other case falls back to the plain blob.
			if (FKeyFormat == TSBSSHKeyFormat.kfX509 && FCertificate != null && FAlgorithm != SBSSHKeyStorage.ALGORITHM_ECDSA)
			{
				AlgName.value = SBSSHConstants.SSH2PublicStrings[FAlgorithm == SBSSHKeyStorage.ALGORITHM_DSS
					? SBSSHConstants.SSH_PK_X509_SIGN_DSS : SBSSHConstants.SSH_PK_X509_SIGN_RSA];
				Data = SBUtils.sbConcatArrays(SBSSHUtils.writeString(SBUtils.bytesOfString(AlgName.value), false),
					FCertificate.getCertificateBinary());
			}
			else
			{
				Data = publicBlob();
				AlgName.value = algorithmName();
			}
			// Size carries the buffer capacity in and the written or needed length out.
			return writeOut(Data, Blob, Offset, Size);
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY);
		}
	}

	// ---- fingerprints

	public TMessageDigest128 getFingerprintMD5()
	{
		TMessageDigest128 result = new TMessageDigest128();
		byte[] Blob = publicBlob();
		// The digest covers publicBlob, that is the name and the public values, but not the
		// comment or the certificate. Errors from publicBlob are not caught here and reach the
		// caller.
		SBUtils.byteArrayToDigest128(TElHashFunction.hash(TElHashFunction.class, 28930, Blob, 0, Blob.length), 0, result);
		return result;
	}

	public TMessageDigest160 getFingerprintSHA1()
	{
		TMessageDigest160 result = new TMessageDigest160();
		byte[] Blob = publicBlob();
		SBUtils.byteArrayToDigest160(TElHashFunction.hash(TElHashFunction.class, 28929, Blob, 0, Blob.length), 0, result);
		return result;
	}

	/** The SHA-1 fingerprint as lower-case hex bytes separated by colons. */
	public String getFingerprintSHA1String()
	{
		// Each digest byte becomes two hex digits, and the pairs are joined with ':'. The result
		// is lower-cased with the root locale, so it does not depend on the default locale.
		return SBUtils.beautifyBinaryString(SBUtils.binaryToString(SBUtils.digestToBinary160(getFingerprintSHA1())), ':')
			.toLowerCase(java.util.Locale.ROOT);
	}

	// ---- public keys

	/** Loads a public key from Size bytes of Buffer, in any of the formats. */
	public int loadPublicKey(byte[] Buffer, int Size)
	{
		try
		{
			// ISO-8859-1 maps each byte to one character, so the text tests also work on binary
			// input. The trimmed copy is used for the marker tests.
			String Text = text(Buffer, 0, Size).trim();
			// A leading zero byte marks a binary blob, whose first field is a big-endian 4-byte
			// length. It is tested on the raw buffer, before any trimming could apply.
			if (Size > 0 && Buffer[0] == 0)
			{
				parsePublicBlob(Buffer, new int[] { 0 }, Size);
				FKeyFormat = TSBSSHKeyFormat.kfBinary;
			}
			else if (Text.startsWith(SBSSHConstants.SSHKEY_BEGIN_MARKER_STR))
			{
				String[] Comment = new String[1];
				// The Comment header of the block becomes the key comment, or "" when the block
				// has none.
				byte[] Blob = readIETFBlock(Text, SBSSHConstants.SSHKEY_BEGIN_MARKER_STR, SBSSHConstants.SSHKEY_END_MARKER_STR, Comment);
				parsePublicBlob(Blob, new int[] { 0 }, Blob.length);
				FComment = Comment[0];
				FKeyFormat = TSBSSHKeyFormat.kfIETF;
			}
			else if (Text.startsWith("-----BEGIN CERTIFICATE-----"))
			{
				TElX509Certificate Cert = new TElX509Certificate();
				// The whole buffer goes to the certificate loader; import_ then sets the key
				// values and FKeyFormat.
				Cert.loadFromBuffer(Buffer, 0, Size);
				import_(Cert);
			}
			else if (Text.length() > 0 && Character.isDigit(Text.charAt(0)))
			{
				// SSH1: bits, public exponent and modulus in decimal, then the comment
				String[] T = Text.split("\\s+", 4);
				clear();
				FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
				// The split limit of four keeps a comment containing spaces whole in T[3]. T[0],
				// the bit count, is not used.
				FRSAPublicExponent = unsigned(new BigInteger(T[1]));
				FRSAPublicModulus = unsigned(new BigInteger(T[2]));
				FComment = T.length > 3 ? T[3] : "";
				FKeyFormat = TSBSSHKeyFormat.kfSSH1;
			}
			else
			{
				// Example: the line "no-pty ssh-rsa AAAA... user@host" gives the tokens no-pty,
				// ssh-rsa, AAAA... and user@host. The scan stops at i = 1, the blob is token 2 and
				// the comment is "user@host". When no known name is found, i ends on the last
				// token, and reading past it raises an error that is reported as an invalid public
				// key.
				String[] T = Text.split("\\s+");
				int i = 0;
				// authorized_keys lines may start with options
				while (i < T.length - 1 && !isKeyName(T[i]))
					i++;
				byte[] Blob = SBEncoding.base64DecodeArray(T[i + 1]);
				parsePublicBlob(Blob, new int[] { 0 }, Blob.length);
				// The comment tokens are rejoined with single spaces, so runs of whitespace inside
				// the comment collapse to one space.
				FComment = String.join(" ", Arrays.copyOfRange(T, i + 2, T.length));
				FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY);
		}
	}

	static boolean isKeyName(String S)
	{
		// Null and empty entries of the name table are skipped, so an empty token never counts as
		// a key name.
		for (String N : SBSSHConstants.SSH2PublicStrings)
			if (N != null && N.length() > 0 && N.equals(S))
				return true;
		return false;
	}

	public int loadPublicKey(String FileName)
	{
		byte[] Data;
		try
		{
			// Only an I/O failure gives FILE_READ_ERROR here; parsing errors come back from the
			// buffer overload.
			Data = Files.readAllBytes(Paths.get(FileName));
		}
		catch (IOException e)
		{
			return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_FILE_READ_ERROR;
		}
		return loadPublicKey(Data, Data.length);
	}

	/**
	 * Writes the public key in the format of KeyFormat; lines end with EOL (with emNone the last
	 * line has no line end and the lines of a block are separated by LF).
	 */
	public int savePublicKey(byte[] Buffer, TSBInteger Size, TSBEOLMarker EOL)
	{
		try
		{
			// With emCRLF every line ends in CRLF. Otherwise the block lines are separated by LF
			// and nothing follows the last line, which lets savePublicKey(String) add its own
			// final LF.
			String Sep = EOL == TSBEOLMarker.emCRLF ? "\r\n" : "\n";
			String Last = EOL == TSBEOLMarker.emCRLF ? "\r\n" : "";
			String Out;
			switch (FKeyFormat)
			{
				case kfOpenSSH:
					// One line: the name, the base64 blob without line breaks, and the comment
					// after a space only when there is one.
					Out = algorithmName() + " " + SBEncoding.base64EncodeArray(publicBlob(), false)
						+ (FComment.length() > 0 ? " " + FComment : "") + Last;
					break;
				case kfIETF:
				// kfPuTTY public keys are written as the same RFC 4716 block as kfIETF.
				case kfPuTTY:
					Out = writeIETFBlock(publicBlob(), SBSSHConstants.SSHKEY_BEGIN_MARKER_STR, SBSSHConstants.SSHKEY_END_MARKER_STR, Sep) + Last;
					break;
				case kfSSH1:
					// Only RSA keys have a kfSSH1 public form. The code is returned directly,
					// without throwing.
					if (FAlgorithm != SBSSHKeyStorage.ALGORITHM_RSA)
						return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
					// The fields are the modulus bit count, the exponent and the modulus, all in
					// decimal, in the order the SSH1 branch of loadPublicKey reads them back. For
					// example, a 2048-bit key with exponent 65537 starts with "2048 65537 ".
					Out = (new BigInteger(1, FRSAPublicModulus).bitLength()) + " " + new BigInteger(1, FRSAPublicExponent) + " "
						+ new BigInteger(1, FRSAPublicModulus) + (FComment.length() > 0 ? " " + FComment : "") + Last;
					break;
				case kfX509:
				{
					if (FCertificate == null)
						return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY;
					// PEM is written in two passes: the first call reports the size in Sz, and the
					// second fills a buffer of that size. The EOL choice does not apply to this
					// branch.
					byte[][] Buf = new byte[1][];
					int[] Sz = new int[1];
					FCertificate.saveToBufferPEM(Buf, Sz);
					Buf[0] = new byte[Sz[0]];
					FCertificate.saveToBufferPEM(Buf, Sz);
					return writeOut(Arrays.copyOf(Buf[0], Sz[0]), Buffer, 0, Size);
				}
				case kfBinary:
					return writeOut(publicBlob(), Buffer, 0, Size);
				default:
					return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
			}
			// The text is encoded one byte per character with ISO-8859-1, the same mapping that
			// text() uses when keys are read back.
			return writeOut(Out.getBytes(StandardCharsets.ISO_8859_1), Buffer, 0, Size);
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY);
		}
	}

	/** Writes the public key to the file FileName, ending with a line end. */
	public int savePublicKey(String FileName)
	{
		// This first pass only measures: with a null buffer, the needed size comes back in Size.
		// Its result code is ignored, because any real error shows up again in the second call.
		TSBInteger Size = new TSBInteger();
		savePublicKey(null, Size, TSBEOLMarker.emNone);
		byte[] Buf = new byte[Size.value];
		int R = savePublicKey(Buf, Size, TSBEOLMarker.emNone);
		if (R != 0)
			return R;
		// Text formats get one LF appended, since emNone leaves the last line open. The binary
		// blob is written as it is.
		return writeFile(FileName, FKeyFormat == TSBSSHKeyFormat.kfBinary ? Buf : SBUtils.sbConcatArrays(Buf, new byte[] { 10 }));
	}

	// ---- private keys

	/** Loads a private key from Size bytes of Buffer, in any of the formats. */
	public int loadPrivateKey(byte[] Buffer, int Size, String Passphrase)
	{
		// null counts as no passphrase, so the format code can test the length without null
		// checks.
		if (Passphrase == null)
			Passphrase = "";
		try
		{
			String Text = text(Buffer, 0, Size);
			String T = Text.trim();
			// The checks run from the most specific marker to the least. The openssh-key-v1 label
			// must be tested before the generic "-----BEGIN " test, which would also match it. The
			// SSH1 file is binary and starts with its identification string, so it is tested on
			// the untrimmed text and parsed from the raw bytes.
			if (T.startsWith(SBSSHConstants.PUTTYKEY_ID_V2_STR.trim()))
				loadPuTTY(T, Passphrase);
			else if (T.startsWith(SBSSHConstants.SSHKEY_PRIVATE_BEGIN_MARKER_STR))
				loadSSHCom(T, Passphrase);
			else if (Text.startsWith(SBSSHConstants.SSH1KEY_BEGIN_STR))
				loadSSH1(Arrays.copyOf(Buffer, Size), Passphrase);
			else if (T.startsWith("-----BEGIN " + OPENSSH_V1_LABEL))
				loadOpenSSHV1(T);
			else if (T.startsWith("-----BEGIN "))
				loadPEM(Arrays.copyOf(Buffer, Size), Passphrase);
			else
			{
				// The key kind is unknown here, so loadDER gets an empty label and tries RSA, EC
				// and DSA in turn.
				loadDER(Arrays.copyOf(Buffer, Size), "");
				FKeyFormat = TSBSSHKeyFormat.kfBinary;
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY);
		}
	}

	public int loadPrivateKey(String FileName, String Passphrase)
	{
		byte[] Data;
		try
		{
			Data = Files.readAllBytes(Paths.get(FileName));
		}
		catch (IOException e)
		{
			return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_FILE_READ_ERROR;
		}
		return loadPrivateKey(Data, Data.length, Passphrase);
	}

	/**
	 * Writes the private key in the format of KeyFormat, encrypted under Passphrase when it is not
	 * empty (kfBinary is never encrypted).
	 */
	public int savePrivateKey(byte[] Buffer, TSBInteger Size, String Passphrase)
	{
		if (Passphrase == null)
			Passphrase = "";
		try
		{
			// Checked first, so a public-only key never reaches the encoders.
			if (!FIsPrivate)
				return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_NO_PRIVATE_KEY;
			byte[] Data;
			switch (FKeyFormat)
			{
				case kfOpenSSH:
				case kfX509:
				{
					// kfOpenSSH and kfX509 both write traditional PEM. The label records the key
					// kind, so loadDER tries only the matching parser when the file is read back.
					String Label = FAlgorithm == SBSSHKeyStorage.ALGORITHM_RSA ? "RSA PRIVATE KEY"
						: FAlgorithm == SBSSHKeyStorage.ALGORITHM_DSS ? "DSA PRIVATE KEY" : "EC PRIVATE KEY";
					byte[] Der = privateDER();
					byte[][] Out = new byte[1][];
					int[] OutSize = new int[1];
					// With an empty passphrase, the algorithm code 0 asks encodeEx for unencrypted
					// output; otherwise the fixed non-zero code is passed along with the
					// passphrase.
					int Alg = Passphrase.length() > 0 ? 28677 : 0;
					// The first call, with an empty holder, reports the needed size. The second
					// fills a buffer of that size, which is then cut to OutSize.
					SBPEM.encodeEx(Der, Out, OutSize, Label, Alg, TSBSymmetricCryptoMode.cmCBC, Passphrase);
					Out[0] = new byte[OutSize[0]];
					SBPEM.encodeEx(Der, Out, OutSize, Label, Alg, TSBSymmetricCryptoMode.cmCBC, Passphrase);
					Data = Arrays.copyOf(Out[0], OutSize[0]);
					break;
				}
				case kfIETF:
					// kfIETF private keys use the encrypted private key block of saveSSHCom, which
					// supports only RSA and DSS.
					Data = saveSSHCom(Passphrase);
					break;
				case kfPuTTY:
					Data = savePuTTY(Passphrase);
					break;
				case kfSSH1:
					Data = saveSSH1(Passphrase);
					break;
				case kfBinary:
					// kfBinary writes bare DER and ignores the passphrase.
					Data = privateDER();
					break;
				default:
					return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
			}
			return writeOut(Data, Buffer, 0, Size);
		}
		catch (RuntimeException e)
		{
			return errorCode(e, SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY);
		}
	}

	public int savePrivateKey(String FileName, String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		// As in savePublicKey(String), the first pass only fetches the size. The file gets exactly
		// the bytes of the second pass, with no extra line end.
		savePrivateKey(null, Size, Passphrase);
		byte[] Buf = new byte[Size.value];
		int R = savePrivateKey(Buf, Size, Passphrase);
		if (R != 0)
			return R;
		return writeFile(FileName, Buf);
	}

	/** The private key as DER: PKCS#1 RSAPrivateKey, the DSA private key sequence or ECPrivateKey. */
	protected byte[] privateDER()
	{
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				return SBSSHKeyStorage.buildPKCSRSABlob(FRSAPublicModulus, FRSAPublicExponent, FRSAPrivateExponent, FRSAP, FRSAQ,
					FRSAU, false);
			case SBSSHKeyStorage.ALGORITHM_DSS:
				return SBSSHKeyStorage.buildPKCSDSSBlob(FDSSP, FDSSQ, FDSSG, FDSSY, FDSSX);
			case SBSSHKeyStorage.ALGORITHM_ECDSA:
			{
				// The ECDSA DER comes from a fresh curve material loaded with the stored point and
				// scalar and then exported with secretOf.
				TElECKeyMaterial KM = curveMaterial(FCurveID);
				KM.setQ(getPoint());
				KM.setD(FECCD);
				return secretOf(KM);
			}
			default:
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		}
	}

	/** Loads a DER private key; Label (the PEM label, or "") tells its kind when known. */
	protected void loadDER(byte[] Der, String Label)
	{
		TElPublicKeyMaterial KM = null;
		// The label narrows the parsers tried. "RSA PRIVATE KEY" tries only RSA, a "DSA" label
		// only DSA and an "EC" label only EC. An empty or other label tries RSA, EC and DSA in
		// that order, and the first one that loads wins.
		if (!Label.startsWith("DSA") && !Label.startsWith("EC"))
			KM = tryLoad(new TElRSAKeyMaterial(FCryptoProviderManager, null), Der);
		if (KM == null && !Label.startsWith("DSA") && !Label.startsWith("RSA"))
			KM = tryLoad(new TElECKeyMaterial(FCryptoProviderManager, null), Der);
		if (KM == null && !Label.startsWith("EC") && !Label.startsWith("RSA"))
			KM = tryLoad(new TElDSAKeyMaterial(FCryptoProviderManager, null), Der);
		if (KM == null)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		// clear runs only after a parser has accepted the data, so a failed load keeps the
		// previous key.
		clear();
		setFromMaterial(KM);
	}

	static TElPublicKeyMaterial tryLoad(TElPublicKeyMaterial KM, byte[] Der)
	{
		try
		{
			// Any runtime error from the parser means "not this kind" and gives null, so loadDER
			// can try the next kind.
			KM.loadSecret(Der, 0, Der.length);
			return KM;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	protected void loadPEM(byte[] Data, String Passphrase)
	{
		byte[][] Out = new byte[1][];
		int[] OutSize = new int[1];
		String[] Label = new String[1];
		// Out[0] starts out null. decode then reports NOT_ENOUGH_SPACE with the needed size in
		// OutSize, and a second call fills a buffer of that size.
		int R = SBPEM.decode(Data, Out, Passphrase, OutSize, Label);
		if (R == SBPEM.PEM_DECODE_RESULT_NOT_ENOUGH_SPACE)
		{
			Out[0] = new byte[OutSize[0]];
			R = SBPEM.decode(Data, Out, Passphrase, OutSize, Label);
		}
		// Decode results map to key codes: a bad passphrase and an unknown cipher keep their own
		// codes, and every other non-OK result means an invalid key.
		if (R == SBPEM.PEM_DECODE_RESULT_INVALID_PASSPHRASE)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE, "Invalid passphrase");
		if (R == SBPEM.PEM_DECODE_RESULT_UNKNOWN_CIPHER)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM, "Unsupported PEM algorithm");
		if (R != SBPEM.PEM_DECODE_RESULT_OK)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		try
		{
			loadDER(Arrays.copyOf(Out[0], OutSize[0]), Label[0]);
		}
		catch (EElSSHKeyStorageError e)
		{
			// a wrong passphrase decrypts to garbage more often than it breaks the padding
			throw new EElSSHKeyStorageError(Passphrase.length() > 0 ? SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE
				: e.getErrorCode(), e.getMessage());
		}
		// Set only after a successful parse, so a failed load leaves FKeyFormat unchanged.
		FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
	}

	/** Reads an unencrypted "openssh-key-v1" private key block. */
	protected void loadOpenSSHV1(String Text)
	{
		// Takes the text between the first line end and the END marker, and removes all whitespace
		// before base64 decoding.
		String Body = Text.substring(Text.indexOf('\n') + 1, Text.indexOf("-----END "));
		byte[] B = SBEncoding.base64DecodeArray(Body.replaceAll("\\s", ""));
		int Len = OPENSSH_V1_MAGIC.length();
		// The decoded data must begin with the magic followed by a zero byte; the cipher name
		// starts at offset Len + 1.
		if (B.length < Len + 1 || !text(B, 0, Len).equals(OPENSSH_V1_MAGIC) || B[Len] != 0)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		int[] Pos = new int[] { Len + 1 };
		String CipherName = SBUtils.stringOfBytes(readStr(B, Pos, B.length));
		// The KDF name and KDF options are skipped. They matter only for encrypted keys, which the
		// next check refuses.
		readStr(B, Pos, B.length);
		readStr(B, Pos, B.length);
		if (!CipherName.equals(SBSSHConstants.SSH2CipherStrings[SBSSHConstants.SSH_EA_NONE]))
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM, "Unsupported cipher");
		// The key count must be 1. It is read without moving Pos, hence the separate step of 4
		// below.
		if (SBSSHUtils.readLength(B, Pos[0], B.length) != 1)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		Pos[0] += 4;
		// The public key string is skipped, because the private section repeats every public
		// value.
		readStr(B, Pos, B.length);
		byte[] P = readStr(B, Pos, B.length);
		// The private section starts with two 4-byte check values that must be equal, so reading
		// starts at offset 8, after them.
		int[] Q = new int[] { 8 };
		if (P.length < 8 || SBSSHUtils.readLength(P, 0, 8) != SBSSHUtils.readLength(P, 4, 8))
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		String Name = SBUtils.stringOfBytes(readStr(P, Q, P.length));
		clear();
		if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_RSA]))
		{
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
			// The RSA order in the private section is n, e, d, coefficient, p, q, unlike the
			// e-before-n order of the public blob.
			FRSAPublicModulus = readInt(P, Q, P.length);
			FRSAPublicExponent = readInt(P, Q, P.length);
			FRSAPrivateExponent = readInt(P, Q, P.length);
			FRSAU = readInt(P, Q, P.length);
			FRSAP = readInt(P, Q, P.length);
			FRSAQ = readInt(P, Q, P.length);
		}
		else if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_DSS]))
		{
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_DSS;
			FDSSP = readInt(P, Q, P.length);
			FDSSQ = readInt(P, Q, P.length);
			FDSSG = readInt(P, Q, P.length);
			FDSSY = readInt(P, Q, P.length);
			FDSSX = readInt(P, Q, P.length);
		}
		else
		{
			// Any other name must be one of the ECDSA names. The curve identifier string after it
			// is skipped, then the point and the scalar are read.
			FCurveID = -1;
			for (int i = SBSSHConstants.SSH_EC_FIRST; i < SBSSHConstants.SSH_EC_CURVE25519; i++)
				if (Name.equals(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[i]]))
					FCurveID = i;
			if (FCurveID < 0)
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
			FAlgorithm = SBSSHKeyStorage.ALGORITHM_ECDSA;
			readStr(P, Q, P.length);
			setPoint(readStr(P, Q, P.length));
			FECCD = readInt(P, Q, P.length);
		}
		// The comment follows the key fields. Padding bytes after it are neither read nor checked.
		FComment = SBUtils.stringOfBytes(readStr(P, Q, P.length));
		FIsPrivate = true;
		FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
	}

	// ---- PuTTY key files (version 2)

	protected byte[] puTTYPrivateBlob()
	{
		// Only the private values are written here; savePuTTY puts the public ones in the separate
		// public blob. ECDSA falls into the default branch.
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				return SBUtils.sbConcatMultipleArrays(new byte[][] { mpint(FRSAPrivateExponent), mpint(FRSAP), mpint(FRSAQ), mpint(FRSAU) });
			case SBSSHKeyStorage.ALGORITHM_DSS:
				return mpint(FDSSX);
			default:
				return mpint(FECCD);
		}
	}

	protected byte[] savePuTTY(String Passphrase)
	{
		String Alg = algorithmName();
		String Enc = Passphrase.length() > 0 ? SBSSHConstants.PUTTYKEY_ENCRYPTION_AES_STR : SBSSHConstants.PUTTYKEY_ENCRYPTION_NONE_STR;
		byte[] Pub = publicBlob();
		byte[] Priv = puTTYPrivateBlob();
		if (Passphrase.length() > 0)
		{
			// padded to whole cipher blocks with the start of the blob's SHA-1 hash
			byte[] Pad = TElHashFunction.hash(TElHashFunction.class, 28929, Priv, 0, Priv.length);
			// Example: a 131-byte blob gets (16 - 3) % 16 = 13 pad bytes and reaches 144, while a
			// 144-byte blob gets (16 - 0) % 16 = 0.
			Priv = SBUtils.sbConcatArrays(Priv, Arrays.copyOf(Pad, (16 - Priv.length % 16) % 16));
		}
		// The MAC is computed over the padded plaintext private blob before encryption, keyed by
		// the passphrase ("" when unencrypted). loadPuTTY checks the same value after decrypting.
		byte[] Mac = SBUtils.digestToBinary160(SBSSHKeyStorage.puTTYHMACSimple(Passphrase, puTTYMacData(Alg, Enc, FComment, Pub, Priv)));
		if (Passphrase.length() > 0)
			Priv = crypt(Cipher.ENCRYPT_MODE, "AES", SBSSHKeyStorage.puTTYDeriveKey(Passphrase), 16, Priv);
		StringBuilder S = new StringBuilder();
		// The header lines come in a fixed order with CRLF endings, followed by the line counts
		// with 64-character base64 lines, and finally the MAC as lower-case hex. loadPuTTY reads
		// the fields in exactly this order.
		S.append(SBSSHConstants.PUTTYKEY_ID_V2_STR).append(Alg).append("\r\n");
		S.append(SBSSHConstants.PUTTYKEY_FIELD_ENCRYPTION_STR).append(Enc).append("\r\n");
		S.append(SBSSHConstants.PUTTYKEY_FIELD_COMMENT_STR).append(FComment).append("\r\n");
		List<String> Lines = base64Lines(Pub, 64);
		S.append(SBSSHConstants.PUTTYKEY_FIELD_PUBLICLINES_STR).append(Lines.size()).append("\r\n");
		for (String L : Lines)
			S.append(L).append("\r\n");
		Lines = base64Lines(Priv, 64);
		S.append(SBSSHConstants.PUTTYKEY_FIELD_PRIVATELINES_STR).append(Lines.size()).append("\r\n");
		for (String L : Lines)
			S.append(L).append("\r\n");
		S.append(SBSSHConstants.PUTTYKEY_FIELD_PRIVATEMAC_STR).append(SBUtils.binaryToString(Mac).toLowerCase(java.util.Locale.ROOT)).append("\r\n");
		return S.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Each of the five values is written as an SSH string with a 4-byte length, so the field
	 * boundaries are part of the MAC input.
	 */
	static byte[] puTTYMacData(String Alg, String Enc, String Comment, byte[] Pub, byte[] Priv)
	{
		return SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString(Alg), false),
			SBSSHUtils.writeString(SBUtils.bytesOfString(Enc), false), SBSSHUtils.writeString(SBUtils.bytesOfString(Comment), false),
			SBSSHUtils.writeString(Pub, false), SBSSHUtils.writeString(Priv, false) });
	}

	protected void loadPuTTY(String Text, String Passphrase)
	{
		// Accepts CRLF, LF or CR line ends.
		String[] Lines = Text.split("\r\n|\n|\r");
		int[] I = new int[] { 0 };
		// field throws unless each line starts with the expected field name, so the fields must
		// appear in this exact order with nothing between them.
		String Alg = field(Lines, I, SBSSHConstants.PUTTYKEY_ID_V2_STR);
		String Enc = field(Lines, I, SBSSHConstants.PUTTYKEY_FIELD_ENCRYPTION_STR);
		String Comment = field(Lines, I, SBSSHConstants.PUTTYKEY_FIELD_COMMENT_STR);
		byte[] Pub = base64Field(Lines, I, SBSSHConstants.PUTTYKEY_FIELD_PUBLICLINES_STR);
		byte[] Priv = base64Field(Lines, I, SBSSHConstants.PUTTYKEY_FIELD_PRIVATELINES_STR);
		String Mac = field(Lines, I, SBSSHConstants.PUTTYKEY_FIELD_PRIVATEMAC_STR);
		boolean Encrypted = !Enc.equals(SBSSHConstants.PUTTYKEY_ENCRYPTION_NONE_STR);
		// Only the none and AES encryption names are known; any other name is reported as an
		// unsupported cipher.
		if (Encrypted && !Enc.equals(SBSSHConstants.PUTTYKEY_ENCRYPTION_AES_STR))
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM, "Unsupported cipher");
		if (Encrypted)
		{
			// CBC without padding needs whole 16-byte blocks, so any other length is refused
			// before decryption.
			if (Priv.length % 16 != 0)
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
			Priv = crypt(Cipher.DECRYPT_MODE, "AES", SBSSHKeyStorage.puTTYDeriveKey(Passphrase), 16, Priv);
		}
		// Unencrypted files are checked with an empty key, whatever passphrase was passed. A MAC
		// mismatch is reported as INVALID_PASSPHRASE for an encrypted file and as an invalid key
		// otherwise.
		byte[] Expected = SBUtils.digestToBinary160(SBSSHKeyStorage.puTTYHMACSimple(Encrypted ? Passphrase : "",
			puTTYMacData(Alg, Enc, Comment, Pub, Priv)));
		// The comparison ignores case, so upper- or lower-case hex in the file both match.
		if (!SBUtils.binaryToString(Expected).equalsIgnoreCase(Mac))
			throw new EElSSHKeyStorageError(Encrypted ? SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE
				: SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		// The public blob sets the algorithm and the public values and clears the key, so the
		// private fields must be read after it. Trailing padding in Priv is never read.
		parsePublicBlob(Pub, new int[] { 0 }, Pub.length);
		int[] Pos = new int[] { 0 };
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				FRSAPrivateExponent = readInt(Priv, Pos, Priv.length);
				FRSAP = readInt(Priv, Pos, Priv.length);
				FRSAQ = readInt(Priv, Pos, Priv.length);
				FRSAU = readInt(Priv, Pos, Priv.length);
				break;
			case SBSSHKeyStorage.ALGORITHM_DSS:
				FDSSX = readInt(Priv, Pos, Priv.length);
				break;
			default:
				FECCD = readInt(Priv, Pos, Priv.length);
		}
		FComment = Comment;
		FIsPrivate = true;
		FKeyFormat = TSBSSHKeyFormat.kfPuTTY;
	}

	static String field(String[] Lines, int[] I, String Name)
	{
		if (I[0] >= Lines.length || !Lines[I[0]].startsWith(Name.trim()))
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		return Lines[I[0]++].substring(Name.trim().length()).trim();
	}

	static byte[] base64Field(String[] Lines, int[] I, String Name)
	{
		// The field's value is the number of base64 lines that follow; they are joined without
		// whitespace before decoding. A count larger than the number of lines left raises an index
		// error, which errorCode reports as an invalid key.
		int Count = Integer.parseInt(field(Lines, I, Name));
		StringBuilder S = new StringBuilder();
		for (int k = 0; k < Count; k++)
			S.append(Lines[I[0]++].trim());
		return SBEncoding.base64DecodeArray(S.toString());
	}

	// ---- RFC 4716 blocks and the "SSH2 ENCRYPTED PRIVATE KEY" format

	static List<String> base64Lines(byte[] Data, int Width)
	{
		// Example: 100 base64 characters at width 64 give two lines, of 64 and 36 characters;
		// empty data gives no lines.
		String S = SBEncoding.base64EncodeArray(Data, false);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < S.length(); i += Width)
			result.add(S.substring(i, Math.min(S.length(), i + Width)));
		return result;
	}

	protected String writeIETFBlock(byte[] Data, String Begin, String End, String Sep)
	{
		// Writes the Begin line, an optional quoted Comment header, base64 lines of 70 characters,
		// and then End with no separator after it.
		StringBuilder S = new StringBuilder(Begin).append(Sep);
		if (FComment.length() > 0)
			S.append(SBSSHConstants.SSHKEY_HEADER_COMMENT).append('"').append(FComment).append('"').append(Sep);
		for (String L : base64Lines(Data, 70))
			S.append(L).append(Sep);
		return S.append(End).toString();
	}

	/** The data of an RFC 4716 style block; Comment[0] gets its Comment header ("" when none). */
	static byte[] readIETFBlock(String Text, String Begin, String End, String[] Comment)
	{
		// Only the text between the Begin marker and the first End marker is read.
		int e = Text.indexOf(End);
		if (!Text.startsWith(Begin) || e < 0)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY, "Invalid key");
		String[] Lines = Text.substring(Begin.length(), e).trim().split("\r\n|\n|\r");
		Comment[0] = "";
		StringBuilder B64 = new StringBuilder();
		for (int i = 0; i < Lines.length; i++)
		{
			String L = Lines[i].trim();
			// A line containing ':' is a header, since base64 never contains ':'; every other line
			// is base64 data.
			if (L.indexOf(':') >= 0)
			{
				// a header, continued on the next line after a trailing backslash
				while (L.endsWith("\\") && i + 1 < Lines.length)
					L = L.substring(0, L.length() - 1) + Lines[++i].trim();
				String Tag = SBSSHConstants.SSHKEY_HEADER_COMMENT.trim();
				// Only the Comment header is used, matched without regard to case. Other headers
				// are dropped, and a later Comment header overrides an earlier one.
				if (L.regionMatches(true, 0, Tag, 0, Tag.length()))
				{
					String V = L.substring(Tag.length()).trim();
					// Surrounding double quotes are removed, so Comment: "a b" gives a b.
					if (V.length() >= 2 && V.startsWith("\"") && V.endsWith("\""))
						V = V.substring(1, V.length() - 1);
					Comment[0] = V;
				}
			}
			else
				B64.append(L);
		}
		return SBEncoding.base64DecodeArray(B64.toString());
	}

	protected byte[] saveSSHCom(String Passphrase)
	{
		byte[] Type;
		byte[] Blob;
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				Type = SBUtils.bytesOfString(SBSSHConstants.SSHCOMKEY_RSA_ID_STR);
				// The RSA fields go in the order e, d, n, coefficient, q, p, the order that
				// loadSSHCom reads.
				Blob = SBUtils.sbConcatMultipleArrays(new byte[][] { sshComInt(FRSAPublicExponent), sshComInt(FRSAPrivateExponent),
					sshComInt(FRSAPublicModulus), sshComInt(FRSAU), sshComInt(FRSAQ), sshComInt(FRSAP) });
				break;
			case SBSSHKeyStorage.ALGORITHM_DSS:
				Type = SBUtils.bytesOfString(SBSSHConstants.SSHCOMKEY_DSS_ID_STR);
				// DSS starts with a 4-byte zero, which loadSSHCom requires, followed by p, g, q, y
				// and x.
				Blob = SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getBytes32(0), sshComInt(FDSSP), sshComInt(FDSSG),
					sshComInt(FDSSQ), sshComInt(FDSSY), sshComInt(FDSSX) });
				break;
			default:
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		}
		// The key data is wrapped as an SSH string, so after decryption loadSSHCom can read its
		// length and ignore the padding.
		Blob = SBSSHUtils.writeString(Blob, false);
		String CipherName = SBSSHConstants.SSHCOMKEY_NONE_ID_STR;
		if (Passphrase.length() > 0)
		{
			CipherName = SBSSHConstants.SSH2CipherStrings[SBSSHConstants.SSH_EA_3DES];
			// Zero padding up to whole 8-byte blocks for triple DES in CBC mode; for example, 301
			// bytes become 304.
			Blob = Arrays.copyOf(Blob, (Blob.length + 7) / 8 * 8);
			Blob = crypt(Cipher.ENCRYPT_MODE, "DESede", SBSSHKeyStorage.sshcomDeriveKey(SBUtils.bytesOfString(Passphrase)), 8, Blob);
		}
		byte[] Body = SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(Type, false),
			SBSSHUtils.writeString(SBUtils.bytesOfString(CipherName), false), SBSSHUtils.writeString(Blob, false) });
		// The header is the magic, passed through Integer.reverseBytes to match the reversed read
		// in loadSSHCom, followed by the total length. That length counts these 8 header bytes
		// plus the body.
		Body = SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getBytes32(Integer.reverseBytes(SBSSHConstants.SSHCOMKEY_ORIG_MAGIC)),
			SBUtils.getBytes32(Body.length + 8), Body });
		// Written with CRLF line ends and a final CRLF after the End marker.
		return (writeIETFBlock(Body, SBSSHConstants.SSHKEY_PRIVATE_BEGIN_MARKER_STR, SBSSHConstants.SSHKEY_PRIVATE_END_MARKER_STR, "\r\n")
			+ "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	protected void loadSSHCom(String Text, String Passphrase)
	{
		String[] Comment = new String[1];
		byte[] B = readIETFBlock(Text, SBSSHConstants.SSHKEY_PRIVATE_BEGIN_MARKER_STR, SBSSHConstants.SSHKEY_PRIVATE_END_MARKER_STR, Comment);
		// Fewer than 8 bytes or a wrong magic means the block is not a key of this format. The
		// length word after the magic is skipped without being checked.
		if (B.length < 8 || Integer.reverseBytes(SBSSHUtils.readLength(B, 0, B.length)) != SBSSHConstants.SSHCOMKEY_ORIG_MAGIC)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		int[] Pos = new int[] { 8 };
		String Type = SBUtils.stringOfBytes(readStr(B, Pos, B.length));
		String CipherName = SBUtils.stringOfBytes(readStr(B, Pos, B.length));
		byte[] Blob = readStr(B, Pos, B.length);
		boolean Encrypted = !CipherName.equals(SBSSHConstants.SSHCOMKEY_NONE_ID_STR);
		if (Encrypted)
		{
			if (!CipherName.equals(SBSSHConstants.SSH2CipherStrings[SBSSHConstants.SSH_EA_3DES]))
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM, "Unsupported cipher");
			// CBC without padding needs whole 8-byte blocks.
			if (Blob.length % 8 != 0)
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
			Blob = crypt(Cipher.DECRYPT_MODE, "DESede", SBSSHKeyStorage.sshcomDeriveKey(SBUtils.bytesOfString(Passphrase)), 8, Blob);
		}
		// The inner length prefix written by saveSSHCom must fit inside the decrypted data. When
		// it does not and the data was encrypted, the error is reported as INVALID_PASSPHRASE.
		int Len = SBSSHUtils.readLength(Blob, 0, Blob.length);
		if (Len < 0 || Len > Blob.length - 4)
			throw new EElSSHKeyStorageError(Encrypted ? SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE
				: SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		// End stops the readers at the end of the key data, so padding after it is not parsed.
		int End = 4 + Len;
		Pos[0] = 4;
		clear();
		try
		{
			if (Type.equals(SBSSHConstants.SSHCOMKEY_RSA_ID_STR) || Type.equals(SBSSHConstants.SSHCOMKEY_RSA_ID2_STR))
			{
				FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
				FRSAPublicExponent = readSSHComInt(Blob, Pos, End);
				FRSAPrivateExponent = readSSHComInt(Blob, Pos, End);
				FRSAPublicModulus = readSSHComInt(Blob, Pos, End);
				byte[] U = readSSHComInt(Blob, Pos, End);
				byte[] Q = readSSHComInt(Blob, Pos, End);
				// The primes arrive as q and then p. They are passed to rsaFromPrimes, which
				// settles their order against the coefficient.
				rsaFromPrimes(readSSHComInt(Blob, Pos, End), Q, U);
			}
			else if (Type.equals(SBSSHConstants.SSHCOMKEY_DSS_ID_STR) || Type.equals(SBSSHConstants.SSHCOMKEY_SSHKEY_PREFIX_DSS_STR))
			{
				FAlgorithm = SBSSHKeyStorage.ALGORITHM_DSS;
				// The leading zero word written by saveSSHCom must be present; otherwise the data
				// is invalid.
				if (SBSSHUtils.readLength(Blob, Pos[0], End) != 0)
					throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
				Pos[0] += 4;
				FDSSP = readSSHComInt(Blob, Pos, End);
				FDSSG = readSSHComInt(Blob, Pos, End);
				FDSSQ = readSSHComInt(Blob, Pos, End);
				FDSSY = readSSHComInt(Blob, Pos, End);
				FDSSX = readSSHComInt(Blob, Pos, End);
			}
			else
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		}
		catch (EElSSHError e)
		{
			// Size errors from readSSHComInt arrive as EElSSHError and become a key error code: a
			// wrong passphrase when the data was decrypted, an invalid key otherwise.
			throw new EElSSHKeyStorageError(Encrypted ? SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE
				: SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
		}
		FComment = Comment[0];
		FIsPrivate = true;
		FKeyFormat = TSBSSHKeyFormat.kfIETF;
	}

	/** Sets P, Q and the CRT coefficient from primes whose order U may not match (swapped when it doesn't). */
	protected void rsaFromPrimes(byte[] P, byte[] Q, byte[] U)
	{
		// buildPKCSRSABlob is asked, through its last argument true, to fix the prime order. Its
		// result is read back as a PKCS#1 sequence in which positions 4, 5 and 8 are p, q and the
		// coefficient.
		BigInteger[] V = derIntegers(SBSSHKeyStorage.buildPKCSRSABlob(FRSAPublicModulus, FRSAPublicExponent, FRSAPrivateExponent,
			P, Q, U, true));
		FRSAP = unsigned(V[4]);
		FRSAQ = unsigned(V[5]);
		FRSAU = unsigned(V[8]);
	}

	/** An SSH.com multiple precision integer: the bit count as uint32, then the bytes. */
	static byte[] sshComInt(byte[] V)
	{
		// Example: 65537, the bytes 01 00 01, has 17 bits and becomes 00 00 00 11 01 00 01.
		return SBUtils.sbConcatArrays(SBUtils.getBytes32(new BigInteger(1, V).bitLength()), unsigned(new BigInteger(1, V)));
	}

	static byte[] readSSHComInt(byte[] B, int[] Pos, int End)
	{
		// The stored value is a bit count, and Len rounds it up to whole bytes, so 17 bits give 3
		// bytes. A negative count or data beyond End raises EElSSHError.
		int Bits = SBSSHUtils.readLength(B, Pos[0], End);
		int Len = (Bits + 7) >>> 3;
		if (Bits < 0 || Pos[0] + 4 + Len > End)
			throw new EElSSHError("Invalid size");
		byte[] result = Arrays.copyOfRange(B, Pos[0] + 4, Pos[0] + 4 + Len);
		Pos[0] += 4 + Len;
		// Leading zeros are trimmed, so the value matches the form of the other fields.
		return unsigned(new BigInteger(1, result));
	}

	// ---- SSH1 keys

	protected byte[] saveSSH1(String Passphrase)
	{
		if (FAlgorithm != SBSSHKeyStorage.ALGORITHM_RSA)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		// Two random check bytes are written twice over; after decryption, loadSSH1 compares the
		// copies to detect a wrong passphrase.
		byte[] Check = new byte[2];
		SBRandom.sbRndGenerate(Check, 2);
		// the primes are stored the other way round (q first), u being the inverse of q modulo p
		byte[] Priv = SBUtils.sbConcatMultipleArrays(new byte[][] { new byte[] { Check[0], Check[1], Check[0], Check[1] },
			ssh1Int(FRSAPrivateExponent), ssh1Int(FRSAU), ssh1Int(FRSAQ), ssh1Int(FRSAP) });
		// Zero padding to whole 8-byte blocks for the DES stages.
		Priv = Arrays.copyOf(Priv, (Priv.length + 7) / 8 * 8);
		byte Cipher1 = SBSSHConstants.SSH1_CIPHER_NONE;
		if (Passphrase.length() > 0)
		{
			Cipher1 = SBSSHConstants.SSH1_CIPHER_3DES;
			Priv = ssh1Crypt(true, Passphrase, Priv);
		}
		// The layout is: identification string, a 0 byte, the cipher byte, a 4-byte zero, the
		// modulus bit count, the modulus, the exponent, the comment string, and then the private
		// part.
		return SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.bytesOfString(SBSSHConstants.SSH1KEY_BEGIN_STR), new byte[] { 0, Cipher1 },
			SBUtils.getBytes32(0), SBUtils.getBytes32(new BigInteger(1, FRSAPublicModulus).bitLength()), ssh1Int(FRSAPublicModulus),
			ssh1Int(FRSAPublicExponent), SBSSHUtils.writeString(SBUtils.bytesOfString(FComment), false), Priv });
	}

	protected void loadSSH1(byte[] B, String Passphrase)
	{
		// Skips the identification string and the 0 byte after it, to reach the cipher byte.
		int Pos = SBSSHConstants.SSH1KEY_BEGIN_STR.length() + 1;
		int CipherType = B[Pos] & 0xff;
		// Moves past the cipher byte, the 4-byte zero and the 4-byte bit count.
		Pos += 1 + 4 + 4;
		clear();
		FAlgorithm = SBSSHKeyStorage.ALGORITHM_RSA;
		FRSAPublicModulus = SBSSHUtils.readSSH1MPInt(B, Pos, B.length);
		// Pos advances by the untrimmed length returned by readSSH1MPInt plus its 2-byte bit
		// count. Trimming must therefore wait until both integers have been stepped over, as it
		// does below.
		Pos += 2 + FRSAPublicModulus.length;
		FRSAPublicExponent = SBSSHUtils.readSSH1MPInt(B, Pos, B.length);
		Pos += 2 + FRSAPublicExponent.length;
		FRSAPublicModulus = unsigned(new BigInteger(1, FRSAPublicModulus));
		FRSAPublicExponent = unsigned(new BigInteger(1, FRSAPublicExponent));
		// The comment is a 4-byte length plus one byte per character; the private part is
		// everything after it.
		String Comment = SBSSHUtils.readString(B, Pos, B.length);
		Pos += 4 + Comment.length();
		byte[] Priv = Arrays.copyOfRange(B, Pos, B.length);
		if (CipherType == SBSSHConstants.SSH1_CIPHER_3DES)
		{
			if (Priv.length % 8 != 0)
				throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY, "Invalid private key");
			Priv = ssh1Crypt(false, Passphrase, Priv);
		}
		else if (CipherType != SBSSHConstants.SSH1_CIPHER_NONE)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM, "Unsupported cipher");
		// The check bytes must repeat. A mismatch is reported as a wrong passphrase, on encrypted
		// and unencrypted files alike.
		if (Priv.length < 4 || Priv[0] != Priv[2] || Priv[1] != Priv[3])
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE, "Invalid passphrase");
		// The private integers start after the 4 check bytes, in the order d, coefficient, q, p.
		int[] P = new int[] { 4 };
		FRSAPrivateExponent = readSSH1Int(Priv, P);
		byte[] U = readSSH1Int(Priv, P);
		byte[] Q = readSSH1Int(Priv, P);
		rsaFromPrimes(readSSH1Int(Priv, P), Q, U);
		FComment = Comment;
		FIsPrivate = true;
		FKeyFormat = TSBSSHKeyFormat.kfSSH1;
	}

	/** An SSH1 multiple precision integer: the bit count as uint16, then the bytes. */
	static byte[] ssh1Int(byte[] V)
	{
		// Example: 65537 becomes 00 11 01 00 01, a 2-byte bit count of 17 followed by the value
		// bytes.
		BigInteger B = new BigInteger(1, V);
		return SBUtils.sbConcatArrays(SBUtils.getBytes16((short) B.bitLength()), unsigned(B));
	}

	static byte[] readSSH1Int(byte[] B, int[] Pos)
	{
		// Pos advances by the 2-byte bit count plus the raw length before the value is trimmed.
		byte[] result = SBSSHUtils.readSSH1MPInt(B, Pos[0], B.length);
		Pos[0] += 2 + result.length;
		return unsigned(new BigInteger(1, result));
	}

	/**
	 * The SSH1 triple DES: DES-CBC encryption with the first key, decryption with the second and
	 * encryption with the first again, each stage with its own chaining from a zero IV; the keys
	 * are the MD5 hash of the passphrase.
	 */
	static byte[] ssh1Crypt(boolean Encrypt, String Passphrase, byte[] Data)
	{
		byte[] Pwd = SBUtils.bytesOfString(Passphrase);
		byte[] Key = TElHashFunction.hash(TElHashFunction.class, 28930, Pwd, 0, Pwd.length);
		// The first 8 bytes of the hash key the outer stages, and the next 8 key the middle stage.
		byte[] K1 = Arrays.copyOf(Key, 8);
		byte[] K2 = Arrays.copyOfRange(Key, 8, 16);
		int E = Cipher.ENCRYPT_MODE;
		int D = Cipher.DECRYPT_MODE;
		if (Encrypt)
			return crypt(E, "DES", K1, 8, crypt(D, "DES", K2, 8, crypt(E, "DES", K1, 8, Data)));
		// Decryption runs the three stages in reverse order, with each mode inverted.
		return crypt(D, "DES", K1, 8, crypt(E, "DES", K2, 8, crypt(D, "DES", K1, 8, Data)));
	}

	// ---- X.509

	/** Takes the public key (and the private key, when the certificate has one) of Cert, and a copy of Cert. */
	public void import_(TElX509Certificate Cert)
	{
		// A certificate without a usable key material is refused before the key is cleared.
		TElPublicKeyMaterial KM = Cert.getKeyMaterial();
		if (KM == null)
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, "Unsupported algorithm");
		// clear drops any previous certificate before the new clone is stored.
		clear();
		setFromMaterial(KM);
		FCertificate = new TElX509Certificate();
		Cert.clone(FCertificate, true);
		FKeyFormat = TSBSSHKeyFormat.kfX509;
	}

	public TElX509Certificate getCertificate()
	{
		return FCertificate;
	}

	// ---- helpers

	/** A multiple precision integer (RFC 4251) from unsigned bytes. */
	static byte[] mpint(byte[] V)
	{
		// A null value is written as zero. The value is normalized to no leading zeros before
		// SBSSHKeyStorage.writeInt encodes it.
		return SBSSHKeyStorage.writeInt(unsigned(new BigInteger(1, V == null ? new byte[0] : V)));
	}

	static byte[] readStr(byte[] B, int[] Pos, int End)
	{
		// Pos[0] moves past the 4-byte length and the data, so consecutive calls walk through the
		// fields in order.
		byte[] result = SBSSHUtils.readBuffer(B, Pos[0], End);
		Pos[0] += 4 + result.length;
		return result;
	}

	static byte[] readInt(byte[] B, int[] Pos, int End)
	{
		return unsigned(new BigInteger(1, readStr(B, Pos, End)));
	}

	/** V as unsigned big-endian bytes without leading zeros (empty for 0). */
	static byte[] unsigned(BigInteger V)
	{
		// toByteArray can add a 0x00 sign byte; for example, 255 gives 00 FF, which is trimmed to
		// FF.
		return SBUtils.trimLeadingZeros(V.toByteArray());
	}

	static BigInteger[] derIntegers(byte[] Der)
	{
		// Every element must be an INTEGER, otherwise getInstance throws. The callers here use
		// this only for the RSA and DSA private key sequences.
		ASN1Sequence Seq = ASN1Sequence.getInstance(Der);
		BigInteger[] result = new BigInteger[Seq.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ASN1Integer.getInstance(Seq.getObjectAt(i)).getValue();
		return result;
	}

	static String text(byte[] B, int Index, int Size)
	{
		// Size is clamped to the bytes present after Index. ISO-8859-1 keeps one character per
		// byte, so character positions equal byte positions.
		return new String(B, Index, Math.min(Size, B.length - Index), StandardCharsets.ISO_8859_1);
	}

	/** CBC with a zero IV, no padding: "AES", "DESede" or "DES". */
	static byte[] crypt(int Mode, String Alg, byte[] Key, int BlockSize, byte[] Data)
	{
		try
		{
			// There is no padding, so Data must already be a whole number of blocks; the callers
			// pad or check the length first. With the zero IV, the output depends only on the key
			// and the data.
			Cipher C = Cipher.getInstance(Alg + "/CBC/NoPadding");
			C.init(Mode, new SecretKeySpec(Key, Alg), new IvParameterSpec(new byte[BlockSize]));
			return C.doFinal(Data);
		}
		catch (GeneralSecurityException e)
		{
			// Provider and parameter errors become SB_ERROR_SSH_KEYS_INTERNAL_ERROR.
			throw new EElSSHKeyStorageError(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INTERNAL_ERROR, e.getMessage());
		}
	}

	static int writeOut(byte[] Data, byte[] Buffer, int Offset, TSBInteger Size)
	{
		// Size is both the capacity going in and the length coming out. Example: 120 bytes of data
		// with Size 100 set Size to 120 and return BUFFER_TOO_SMALL without writing anything. A
		// null buffer always takes this path, which the two-pass callers use to measure.
		if (Buffer == null || Size.value < Data.length || Buffer.length - Offset < Data.length)
		{
			Size.value = Data.length;
			return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL;
		}
		System.arraycopy(Data, 0, Buffer, Offset, Data.length);
		Size.value = Data.length;
		return 0;
	}

	static int writeFile(String FileName, byte[] Data)
	{
		try
		{
			// Files.write creates the file, or truncates an existing one.
			Files.write(Paths.get(FileName), Data);
			return 0;
		}
		catch (IOException e)
		{
			return SBSSHKeyStorage.SB_ERROR_SSH_KEYS_FILE_WRITE_ERROR;
		}
	}

	/** The SB_ERROR_SSH_KEYS_* code an error stands for; Default for errors of malformed data. */
	static int errorCode(RuntimeException e, int Default)
	{
		// A storage error with code 0 carries no usable code, so it falls back to Default like any
		// other runtime error.
		if (e instanceof EElSSHKeyStorageError && ((EElSSHKeyStorageError) e).getErrorCode() != 0)
			return ((EElSSHKeyStorageError) e).getErrorCode();
		return Default;
	}

	// ---- properties

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public void setAlgorithm(int Value)
	{
		// Changes only the tag; the value fields are neither checked nor converted.
		FAlgorithm = Value;
	}

	public TSBSSHKeyFormat getKeyFormat()
	{
		return FKeyFormat;
	}

	public void setKeyFormat(TSBSSHKeyFormat Value)
	{
		FKeyFormat = Value;
	}

	public boolean getIsPrivate()
	{
		return FIsPrivate;
	}

	public String getComment()
	{
		return FComment;
	}

	public void setComment(String Value)
	{
		// null is stored as "", so the savers can append the comment without null checks.
		FComment = Value == null ? "" : Value;
	}

	/** The size of the key: of the modulus (RSA), of P (DSS) or of the curve's field (ECDSA). */
	public int getBits()
	{
		switch (FAlgorithm)
		{
			case SBSSHKeyStorage.ALGORITHM_RSA:
				// Example: a 2048-bit modulus gives 2048. For ECDSA the result is the field size
				// of the curve, 256 for a P-256 key, and 0 for an out-of-range curve code.
				return new BigInteger(1, FRSAPublicModulus).bitLength();
			case SBSSHKeyStorage.ALGORITHM_DSS:
				return new BigInteger(1, FDSSP).bitLength();
			case SBSSHKeyStorage.ALGORITHM_ECDSA:
				return FCurveID >= SBSSHConstants.SSH_EC_FIRST && FCurveID < SBSSHConstants.SSH_EC_CURVE25519
					? curveMaterial(FCurveID).getFieldBits() : 0;
			default:
				return 0;
		}
	}

	public int getCurveID()
	{
		return FCurveID;
	}

	public void setCurveID(int Value)
	{
		// Not range-checked here; algorithmName and curveMaterial refuse an invalid code when the
		// key is used.
		FCurveID = Value;
	}

	public byte[] getRSAPublicModulus()
	{
		return FRSAPublicModulus;
	}

	public void setRSAPublicModulus(byte[] Value)
	{
		// Stores the array as given, without copying or trimming it.
		FRSAPublicModulus = Value;
	}

	public byte[] getRSAPublicExponent()
	{
		return FRSAPublicExponent;
	}

	public void setRSAPublicExponent(byte[] Value)
	{
		FRSAPublicExponent = Value;
	}

	public byte[] getDSSP()
	{
		return FDSSP;
	}

	public void setDSSP(byte[] Value)
	{
		FDSSP = Value;
	}

	public byte[] getDSSQ()
	{
		return FDSSQ;
	}

	public void setDSSQ(byte[] Value)
	{
		FDSSQ = Value;
	}

	public byte[] getDSSG()
	{
		return FDSSG;
	}

	public void setDSSG(byte[] Value)
	{
		FDSSG = Value;
	}

	public byte[] getDSSY()
	{
		return FDSSY;
	}

	public void setDSSY(byte[] Value)
	{
		FDSSY = Value;
	}

	public byte[] getECCQX()
	{
		return FECCQX;
	}

	public void setECCQX(byte[] Value)
	{
		FECCQX = Value;
	}

	public byte[] getECCQY()
	{
		return FECCQY;
	}

	public void setECCQY(byte[] Value)
	{
		FECCQY = Value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		// Affects only key materials created after this call.
		FCryptoProviderManager = Value;
	}
}
