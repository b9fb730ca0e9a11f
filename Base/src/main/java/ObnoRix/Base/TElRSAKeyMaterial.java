package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * An RSA key: the public modulus and exponent, and the private exponent with the CRT values when
 * the secret key is held. Public keys load and save as a SubjectPublicKeyInfo, or as a bare PKCS#1
 * RSAPublicKey when RawPublicKey is set; secret keys as a PKCS#1 RSAPrivateKey (PKCS#8 and PEM are
 * read too). The PSS and OAEP parameters of the key (hash, salt size, MGF, trailer field, label)
 * are kept here for TElRSAPublicKeyCrypto.
 */
public class TElRSAKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FN, FE, FD, FP, FQ, FDP, FDQ, FQInv;
	protected boolean FRawPublicKey;
	protected boolean FPEMEncode;
	protected int FSaltSize = 20;
	protected int FMGFAlgorithm = 28929;
	protected int FTrailerField = 1;
	protected String FStrLabel = "";

	public TElRSAKeyMaterial()
	{
		super();
		FAlgorithm = 29697;
	}

	public TElRSAKeyMaterial(TElCustomCryptoProvider Prov)
	{
		super(Prov);
		FAlgorithm = 29697;
	}

	public TElRSAKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(Manager, Prov);
		FAlgorithm = 29697;
	}

	public int getBits()
	{
		return FN == null ? 0 : FN.bitLength();
	}

	public boolean getPublicKey()
	{
		return FN != null && FE != null;
	}

	public boolean getSecretKey()
	{
		return FN != null && FD != null;
	}

	public byte[] getPublicModulus()
	{
		return toBytes(FN);
	}

	public byte[] getPublicExponent()
	{
		return toBytes(FE);
	}

	/** Takes the PSS parameters of an RSASSA-PSS identifier. */
	@Override
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		if (Alg instanceof TElRSAPSSAlgorithmIdentifier)
			TElX509Certificate.setPSSParameters(this, (TElRSAPSSAlgorithmIdentifier) Alg);
	}

	/** Writes the PSS parameters into an RSASSA-PSS identifier. */
	@Override
	public void saveParameters(TElAlgorithmIdentifier Alg)
	{
		if (!(Alg instanceof TElRSAPSSAlgorithmIdentifier))
			return;
		TElRSAPSSAlgorithmIdentifier Pss = (TElRSAPSSAlgorithmIdentifier) Alg;
		Pss.setHashAlgorithm(getHashAlgorithm());
		Pss.setSaltSize(getSaltSize());
		Pss.setMGFHashAlgorithm(getMGFAlgorithm());
		Pss.setTrailerField(getTrailerField());
	}

	public int getSaltSize()
	{
		return FSaltSize;
	}

	public void setSaltSize(int Value)
	{
		FSaltSize = Value;
	}

	public int getMGFAlgorithm()
	{
		return FMGFAlgorithm;
	}

	public void setMGFAlgorithm(int Value)
	{
		FMGFAlgorithm = Value;
	}

	public int getTrailerField()
	{
		return FTrailerField;
	}

	public void setTrailerField(int Value)
	{
		FTrailerField = Value;
	}

	public String getStrLabel()
	{
		return FStrLabel;
	}

	public void setRawPublicKey(boolean Value)
	{
		FRawPublicKey = Value;
	}

	public void setPEMEncode(boolean Value)
	{
		FPEMEncode = Value;
	}

	/** Generates a key of Bits bits with the public exponent 65537. */
	public void generate(int Bits)
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(new RSAKeyGenParameterSpec(Bits, RSAKeyGenParameterSpec.F4), RANDOM);
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
			setKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ());
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	public void beginGenerate(int Bits)
	{
		generate(Bits);
	}

	public void endGenerate()
	{
	}

	/** Sets the key from its values; the CRT values are computed from P and Q when both are known. */
	protected void setKey(BigInteger N, BigInteger E, BigInteger D, BigInteger P, BigInteger Q)
	{
		FN = N;
		FE = E;
		FD = D;
		FP = P;
		FQ = Q;
		FDP = FDQ = FQInv = null;
		if (D != null && P != null && Q != null && P.signum() > 0 && Q.signum() > 0)
		{
			FDP = D.mod(P.subtract(BigInteger.ONE));
			FDQ = D.mod(Q.subtract(BigInteger.ONE));
			FQInv = Q.modInverse(P);
		}
	}

	public void loadPublic(byte[] Modulus, int ModulusIndex, int ModulusSize, byte[] Exponent, int ExponentIndex,
		int ExponentSize)
	{
		setKey(toBig(Modulus, ModulusIndex, ModulusSize), toBig(Exponent, ExponentIndex, ExponentSize), null, null, null);
	}

	/** Reads a SubjectPublicKeyInfo or a PKCS#1 RSAPublicKey (RawPublicKey tells which comes first). */
	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		byte[] data = unPEM(Buffer, Index, Size);
		BigInteger[] ints = readIntegers(data);
		if (ints != null && ints.length == 2)
		{
			setKey(ints[0], ints[1], null, null, null);
			return;
		}
		try
		{
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(data);
			RSAPublicKey pub = RSAPublicKey.getInstance(spki.parsePublicKey());
			setKey(pub.getModulus(), pub.getPublicExponent(), null, null, null);
		}
		catch (Exception e)
		{
			throw new EElPublicKeyCryptoError("Invalid public key");
		}
	}

	/** Reads a PKCS#1 RSAPrivateKey or a PKCS#8 PrivateKeyInfo, DER or PEM. */
	public void loadSecret(byte[] Buffer, int Index, int Size)
	{
		byte[] data = unPEM(Buffer, Index, Size);
		BigInteger[] ints = readIntegers(data);
		if (ints == null || ints.length < 9)
		{
			try
			{
				PrivateKeyInfo info = PrivateKeyInfo.getInstance(data);
				data = info.parsePrivateKey().toASN1Primitive().getEncoded();
				ints = readIntegers(data);
			}
			catch (Exception e)
			{
				ints = null;
			}
		}
		if (ints == null || ints.length < 9)
			throw new EElPublicKeyCryptoError("Invalid secret key");
		setKey(ints[1], ints[2], ints[3], ints[4], ints[5]);
		FDP = ints[6];
		FDQ = ints[7];
		FQInv = ints[8];
	}

	protected byte[] encodePublic()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		RSAPublicKey pub = new RSAPublicKey(FN, FE);
		if (FRawPublicKey)
			return der(pub);
		return der(new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
			der(pub)));
	}

	protected byte[] encodeSecret()
	{
		return derIntegers(BigInteger.ZERO, FN, FE, FD, nz(FP), nz(FQ), nz(FDP), nz(FDQ), nz(FQInv));
	}

	private static BigInteger nz(BigInteger V)
	{
		return V == null ? BigInteger.ZERO : V;
	}

	/** Writes a PKCS#1 RSAPrivateKey built from N, E, D, P and Q (the CRT values are computed). */
	public boolean encodePrivateKey(byte[] N, int NIndex, int NSize, byte[] E, int EIndex, int ESize, byte[] D,
		int DIndex, int DSize, byte[] P, int PIndex, int PSize, byte[] Q, int QIndex, int QSize, byte[] Buffer,
		int Index, TSBInteger Size)
	{
		TElRSAKeyMaterial k = new TElRSAKeyMaterial();
		k.setKey(toBig(N, NIndex, NSize), toBig(E, EIndex, ESize), toBig(D, DIndex, DSize), toBig(P, PIndex, PSize),
			toBig(Q, QIndex, QSize));
		return writeOut(k.encodeSecret(), Buffer, Index, Size);
	}

	/** Writes a PKCS#1 RSAPrivateKey from all of its values. */
	public boolean encodePrivateKey(byte[] N, int NIndex, int NSize, byte[] E, int EIndex, int ESize, byte[] D,
		int DIndex, int DSize, byte[] P, int PIndex, int PSize, byte[] Q, int QIndex, int QSize, byte[] DP,
		int DPIndex, int DPSize, byte[] DQ, int DQIndex, int DQSize, byte[] QInv, int QInvIndex, int QInvSize,
		byte[] Buffer, int Index, TSBInteger Size)
	{
		byte[] blob = derIntegers(BigInteger.ZERO, toBig(N, NIndex, NSize), toBig(E, EIndex, ESize),
			toBig(D, DIndex, DSize), toBig(P, PIndex, PSize), toBig(Q, QIndex, QSize), toBig(DP, DPIndex, DPSize),
			toBig(DQ, DQIndex, DQSize), toBig(QInv, QInvIndex, QInvSize));
		return writeOut(blob, Buffer, Index, Size);
	}

	/**
	 * Reads the values of a PKCS#1 RSAPrivateKey; when an output is too small for its value, every
	 * size is reported and false is returned.
	 */
	public boolean decodePrivateKey(byte[] Blob, int BlobIndex, int BlobSize, byte[][] N, int NIndex, int[] NSize,
		byte[][] E, int EIndex, int[] ESize, byte[][] D, int DIndex, int[] DSize, byte[][] P, int PIndex, int[] PSize,
		byte[][] Q, int QIndex, int[] QSize, byte[][] DP, int DPIndex, int[] DPSize, byte[][] DQ, int DQIndex,
		int[] DQSize, byte[][] QInv, int QInvIndex, int[] QInvSize)
	{
		BigInteger[] ints = readIntegers(copyOf(Blob, BlobIndex, BlobSize));
		if (ints == null || ints.length < 9)
			return false;
		boolean ok = writeOut(toBytes(ints[1]), N, NIndex, NSize);
		ok &= writeOut(toBytes(ints[2]), E, EIndex, ESize);
		ok &= writeOut(toBytes(ints[3]), D, DIndex, DSize);
		ok &= writeOut(toBytes(ints[4]), P, PIndex, PSize);
		ok &= writeOut(toBytes(ints[5]), Q, QIndex, QSize);
		ok &= writeOut(toBytes(ints[6]), DP, DPIndex, DPSize);
		ok &= writeOut(toBytes(ints[7]), DQ, DQIndex, DQSize);
		ok &= writeOut(toBytes(ints[8]), QInv, QInvIndex, QInvSize);
		return ok;
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElRSAKeyMaterial s = (TElRSAKeyMaterial) Source;
		FN = s.FN;
		FE = s.FE;
		FD = s.FD;
		FP = s.FP;
		FQ = s.FQ;
		FDP = s.FDP;
		FDQ = s.FDQ;
		FQInv = s.FQInv;
		FRawPublicKey = s.FRawPublicKey;
		FPEMEncode = s.FPEMEncode;
		FSaltSize = s.FSaltSize;
		FMGFAlgorithm = s.FMGFAlgorithm;
		FTrailerField = s.FTrailerField;
		FStrLabel = s.FStrLabel;
	}

	/** The key for the RSA engine: the CRT form when it is known, else the private exponent or the public key. */
	RSAKeyParameters engineKey(boolean Private)
	{
		if (!Private)
		{
			if (!getPublicKey())
				throw new EElPublicKeyCryptoError("Public key is not available");
			return new RSAKeyParameters(false, FN, FE);
		}
		if (!getSecretKey())
			throw new EElPublicKeyCryptoError("Secret key is not available");
		if (FP != null && FQ != null && FDP != null && FDQ != null && FQInv != null && FP.signum() > 0 && FE != null)
			return new RSAPrivateCrtKeyParameters(FN, FE, FD, FP, FQ, FDP, FDQ, FQInv);
		return new RSAKeyParameters(true, FN, FD);
	}

	// ---- RSASSA-PSS and RSAES-OAEP parameters (RFC 4055)

	private static final int MGF1 = 513;

	/** The AlgorithmIdentifier of a hash, with NULL parameters. */
	static AlgorithmIdentifier hashId(int HashAlgorithm)
	{
		byte[] oid = SBConstants.getOIDByHashAlgorithm(HashAlgorithm);
		if (oid.length == 0)
			throw new EElPublicKeyCryptoError("Unsupported hash algorithm " + HashAlgorithm);
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(SBStrUtils.oidToStr(oid)), DERNull.INSTANCE);
	}

	/** The MGF1 hash: MGFAlgorithm itself when it names a hash, else the message hash. */
	static int mgfHash(int HashAlgorithm, int MGFAlgorithm)
	{
		return createDigest(MGFAlgorithm) != null ? MGFAlgorithm : HashAlgorithm;
	}

	/** The DER RSASSA-PSS-params; fields with their default values (SHA-1, MGF1-SHA-1, 20, 1) are left out. */
	public static byte[] writePSSParams(Class<? extends TElRSAKeyMaterial> c, int HashAlgorithm, int SaltSize,
		int MGFAlgorithm, int TrailerField)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		int mgf = mgfHash(HashAlgorithm, MGFAlgorithm);
		if (HashAlgorithm != 28929)
			v.add(new DERTaggedObject(true, 0, hashId(HashAlgorithm)));
		if (mgf != 28929)
			v.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashId(mgf))));
		if (SaltSize != 20)
			v.add(new DERTaggedObject(true, 2, new ASN1Integer(SaltSize)));
		if (TrailerField != 1)
			v.add(new DERTaggedObject(true, 3, new ASN1Integer(TrailerField)));
		return der(new DERSequence(v));
	}

	/** The DER RSAES-OAEP-params, with the label as the pSourceFunc value. */
	public static byte[] writeOAEPParams(Class<? extends TElRSAKeyMaterial> c, int HashAlgorithm, int MGFAlgorithm,
		String StrLabel)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		int mgf = mgfHash(HashAlgorithm, MGFAlgorithm);
		if (HashAlgorithm != 28929)
			v.add(new DERTaggedObject(true, 0, hashId(HashAlgorithm)));
		if (mgf != 28929)
			v.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashId(mgf))));
		if (StrLabel != null && !StrLabel.isEmpty())
			v.add(new DERTaggedObject(true, 2, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_pSpecified,
				new DEROctetString(StrLabel.getBytes(java.nio.charset.StandardCharsets.UTF_8)))));
		return der(new DERSequence(v));
	}

	private static int hashNumber(ASN1Primitive AlgId)
	{
		AlgorithmIdentifier a = AlgorithmIdentifier.getInstance(AlgId);
		return SBConstants.getHashAlgorithmByOID(SBStrUtils.strToOID(a.getAlgorithm().getId()));
	}

	/**
	 * Reads DER RSASSA-PSS-params: the hash, salt size, MGF (513 for MGF1), MGF hash and trailer
	 * field, with the defaults of RFC 4055 for absent fields. False for malformed parameters.
	 */
	public static boolean readPSSParams(Class<? extends TElRSAKeyMaterial> c, byte[] Buffer, int Index, int Size,
		TSBInteger HashAlgorithm, TSBInteger SaltSize, TSBInteger MGF, TSBInteger MGFHashAlgorithm,
		TSBInteger TrailerField)
	{
		HashAlgorithm.value = 28929;
		SaltSize.value = 20;
		MGF.value = MGF1;
		MGFHashAlgorithm.value = 28929;
		TrailerField.value = 1;
		if (Size <= 0)
			return true;
		try
		{
			ASN1Primitive p = ASN1Primitive.fromByteArray(copyOf(Buffer, Index, Size));
			if (p instanceof DERNull || p instanceof org.bouncycastle.asn1.ASN1Null)
				return true;
			ASN1Sequence seq = ASN1Sequence.getInstance(p);
			for (int i = 0; i < seq.size(); i++)
			{
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
				ASN1Primitive inner = t.getExplicitBaseObject().toASN1Primitive();
				switch (t.getTagNo())
				{
					case 0:
						HashAlgorithm.value = hashNumber(inner);
						break;
					case 1:
					{
						AlgorithmIdentifier mgf = AlgorithmIdentifier.getInstance(inner);
						if (!PKCSObjectIdentifiers.id_mgf1.equals(mgf.getAlgorithm()))
							return false;
						MGFHashAlgorithm.value = hashNumber(mgf.getParameters().toASN1Primitive());
						break;
					}
					case 2:
						SaltSize.value = ASN1Integer.getInstance(inner).intValueExact();
						break;
					case 3:
						TrailerField.value = ASN1Integer.getInstance(inner).intValueExact();
						break;
					default:
						return false;
				}
			}
			return HashAlgorithm.value != 32767 && MGFHashAlgorithm.value != 32767;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
