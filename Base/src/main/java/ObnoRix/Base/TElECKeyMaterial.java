package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

/**
 * An elliptic curve key: the domain (a named curve, by its curve number or OID, or explicit values:
 * the prime or, for a binary field, the degree M and the reduction terms K1..K3, with A, B, the base
 * point, its order N and the cofactor H), the secret value D and the public point Q. The public key
 * saves and loads as the uncompressed point 04 | X | Y; the secret key as an ECPrivateKey (RFC 5915).
 * Field types: 24577 prime, 24578 binary. Curve numbers: 25088 for explicit domains, 25089 and on
 * for the named curves of the table below.
 */
public class TElECKeyMaterial extends TElPublicKeyMaterial
{
	/** Curve number, OID of the named curves. */
	private static final Object[][] CURVES = {
		{ 25089, "1.3.132.0.6" }, // secp112r1
		{ 25090, "1.3.132.0.7" }, // secp112r2
		{ 25091, "1.3.132.0.28" }, // secp128r1
		{ 25092, "1.3.132.0.29" }, // secp128r2
		{ 25093, "1.3.132.0.9" }, // secp160k1
		{ 25094, "1.3.132.0.8" }, // secp160r1
		{ 25095, "1.3.132.0.30" }, // secp160r2
		{ 25096, "1.3.132.0.31" }, // secp192k1
		{ 25097, "1.2.840.10045.3.1.1" }, // secp192r1 (P-192)
		{ 25098, "1.3.132.0.32" }, // secp224k1
		{ 25099, "1.3.132.0.33" }, // secp224r1 (P-224)
		{ 25100, "1.3.132.0.10" }, // secp256k1
		{ 25101, "1.2.840.10045.3.1.7" }, // secp256r1 (P-256)
		{ 25102, "1.3.132.0.34" }, // secp384r1 (P-384)
		{ 25103, "1.3.132.0.35" }, // secp521r1 (P-521)
		{ 25104, "1.3.132.0.4" }, // sect113r1
		{ 25105, "1.3.132.0.5" }, // sect113r2
		{ 25106, "1.3.132.0.22" }, // sect131r1
		{ 25107, "1.3.132.0.23" }, // sect131r2
		{ 25108, "1.3.132.0.1" }, // sect163k1 (K-163)
		{ 25109, "1.3.132.0.2" }, // sect163r1
		{ 25110, "1.3.132.0.15" }, // sect163r2 (B-163)
		{ 25111, "1.3.132.0.24" }, // sect193r1
		{ 25112, "1.3.132.0.25" }, // sect193r2
		{ 25113, "1.3.132.0.26" }, // sect233k1 (K-233)
		{ 25114, "1.3.132.0.27" }, // sect233r1 (B-233)
		{ 25115, "1.3.132.0.3" }, // sect239k1
		{ 25116, "1.3.132.0.16" }, // sect283k1 (K-283)
		{ 25117, "1.3.132.0.17" }, // sect283r1 (B-283)
		{ 25118, "1.3.132.0.36" }, // sect409k1 (K-409)
		{ 25119, "1.3.132.0.37" }, // sect409r1 (B-409)
		{ 25120, "1.3.132.0.38" }, // sect571k1 (K-571)
		{ 25121, "1.3.132.0.39" }, // sect571r1 (B-571)
		{ 25122, "1.3.36.3.3.2.8.1.1.7" }, // brainpoolP256r1
		{ 25123, "1.3.36.3.3.2.8.1.1.11" }, // brainpoolP384r1
		{ 25124, "1.3.36.3.3.2.8.1.1.13" }, // brainpoolP512r1
	};

	static final int CUSTOM_CURVE = 25088;
	static final int FIELD_PRIME = 24577;
	static final int FIELD_BINARY = 24578;

	protected int FCurve = CUSTOM_CURVE;
	protected BigInteger FFieldP;
	protected int FM, FK1, FK2, FK3;
	protected BigInteger FA, FB, FN, FGx, FGy;
	protected int FH = 1;
	protected BigInteger FD, FQX, FQY;

	public TElECKeyMaterial()
	{
		super();
		FAlgorithm = 29701;
	}

	public TElECKeyMaterial(TElCustomCryptoProvider Prov)
	{
		super(Prov);
		FAlgorithm = 29701;
	}

	public TElECKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(Manager, Prov);
		FAlgorithm = 29701;
	}

	private static Object[] curveRow(int Column, Object Value)
	{
		for (Object[] row : CURVES)
			if (row[Column].equals(Value))
				return row;
		return null;
	}

	/** The curve number of a curve OID (DER content bytes); 25088 if the curve is unknown. */
	static int curveByOID(byte[] OID)
	{
		Object[] row = curveRow(1, SBStrUtils.oidToStr(OID));
		return row == null ? CUSTOM_CURVE : (Integer) row[0];
	}

	public int getCurve()
	{
		return FCurve;
	}

	/** Selects a named curve by number; the key values are cleared. */
	public void setCurve(int Value)
	{
		Object[] row = curveRow(0, Value);
		if (row == null)
			throw new EElPublicKeyCryptoError("Unsupported elliptic curve " + Value);
		X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier((String) row[1]));
		ECCurve c = x9.getCurve();
		if (ECCurve.Fp.class.isInstance(c) || c.getField().getDimension() == 1)
		{
			FFieldP = c.getField().getCharacteristic();
			FM = FK1 = FK2 = FK3 = 0;
		}
		else
		{
			int[] exps = ((org.bouncycastle.math.field.PolynomialExtensionField) c.getField()).getMinimalPolynomial()
				.getExponentsPresent();
			FFieldP = BigInteger.ZERO;
			for (int e : exps)
				FFieldP = FFieldP.setBit(e);
			FM = exps[exps.length - 1];
			FK1 = exps.length > 1 ? exps[1] : 0;
			FK2 = exps.length > 3 ? exps[2] : 0;
			FK3 = exps.length > 3 ? exps[3] : 0;
		}
		FA = c.getA().toBigInteger();
		FB = c.getB().toBigInteger();
		FN = x9.getN();
		FH = x9.getH().intValue();
		ECPoint g = x9.getG().normalize();
		FGx = g.getAffineXCoord().toBigInteger();
		FGy = g.getAffineYCoord().toBigInteger();
		FCurve = Value;
		FD = FQX = FQY = null;
	}

	/** Takes the named curve of an EC public key identifier. */
	@Override
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		if (Alg instanceof TElECAlgorithmIdentifier && ((TElECAlgorithmIdentifier) Alg).getCurveOID().length > 0)
			setCurveOID(((TElECAlgorithmIdentifier) Alg).getCurveOID());
	}

	/** Writes the named curve into an EC public key identifier. */
	@Override
	public void saveParameters(TElAlgorithmIdentifier Alg)
	{
		if (Alg instanceof TElECAlgorithmIdentifier)
			((TElECAlgorithmIdentifier) Alg).setCurveOID(getCurveOID());
	}

	/** The OID (DER content bytes) of the named curve; empty for an explicit domain. */
	public byte[] getCurveOID()
	{
		Object[] row = curveRow(0, FCurve);
		return row == null ? new byte[0] : SBStrUtils.strToOID((String) row[1]);
	}

	public void setCurveOID(byte[] Value)
	{
		int curve = curveByOID(Value);
		if (curve == CUSTOM_CURVE)
			throw new EElPublicKeyCryptoError("Unsupported elliptic curve " + SBStrUtils.oidToStr(Value));
		setCurve(curve);
	}

	private void custom()
	{
		FCurve = CUSTOM_CURVE;
	}

	public void setP(byte[] Value)
	{
		custom();
		FFieldP = toBig(Value);
	}

	public void setA(byte[] Value)
	{
		custom();
		FA = toBig(Value);
	}

	public void setB(byte[] Value)
	{
		custom();
		FB = toBig(Value);
	}

	public void setN(byte[] Value)
	{
		custom();
		FN = toBig(Value);
	}

	public void setH(int Value)
	{
		custom();
		FH = Value;
	}

	/** Sets the base point from its encoding (04 | X | Y). */
	public void setBase(byte[] Value)
	{
		custom();
		BigInteger[] xy = splitPoint(Value);
		FGx = xy[0];
		FGy = xy[1];
	}

	public void setM(int Value)
	{
		custom();
		FM = Value;
	}

	public void setK1(int Value)
	{
		custom();
		FK1 = Value;
	}

	public void setK2(int Value)
	{
		custom();
		FK2 = Value;
	}

	public void setK3(int Value)
	{
		custom();
		FK3 = Value;
	}

	public int getFieldType()
	{
		return FM > 0 ? FIELD_BINARY : FIELD_PRIME;
	}

	/** The field representation number; 0, the only one used. */
	public int getField()
	{
		return 0;
	}

	/** The prime of a prime field, or the reduction polynomial of a binary one. */
	public byte[] getP()
	{
		if (FM > 0)
		{
			BigInteger poly = BigInteger.ZERO.setBit(FM).setBit(0);
			if (FK1 > 0)
				poly = poly.setBit(FK1);
			if (FK2 > 0)
				poly = poly.setBit(FK2);
			if (FK3 > 0)
				poly = poly.setBit(FK3);
			return toBytes(poly);
		}
		return toBytes(FFieldP);
	}

	public byte[] getA()
	{
		return toBytes(FA);
	}

	public byte[] getB()
	{
		return toBytes(FB);
	}

	public int getH()
	{
		return FH;
	}

	public int getFieldBits()
	{
		if (FM > 0)
			return FM;
		return FFieldP == null ? 0 : FFieldP.bitLength();
	}

	public int getQBits()
	{
		return FN == null ? 0 : FN.bitLength();
	}

	public int getBits()
	{
		return getFieldBits();
	}

	/** The hash that suits the size of the base point order. */
	public int getRecommendedHashAlgorithm()
	{
		int bits = getQBits();
		if (bits <= 160)
			return 28929;
		if (bits <= 224)
			return 28935;
		if (bits <= 256)
			return 28932;
		if (bits <= 384)
			return 28933;
		return 28934;
	}

	public boolean getPublicKey()
	{
		return FQX != null && FQY != null;
	}

	public boolean getSecretKey()
	{
		return FD != null;
	}

	public byte[] getD()
	{
		return toBytes(FD);
	}

	public void setD(byte[] Value)
	{
		FD = toBig(Value);
	}

	public byte[] getQX()
	{
		return toBytes(FQX);
	}

	public byte[] getQY()
	{
		return toBytes(FQY);
	}

	/** The public point, uncompressed: 04 | X | Y, each coordinate of the field size. */
	public byte[] getQ()
	{
		if (!getPublicKey())
			return new byte[0];
		int len = (getFieldBits() + 7) >>> 3;
		byte[] x = toBytes(FQX, len), y = toBytes(FQY, len);
		byte[] r = new byte[1 + x.length + y.length];
		r[0] = 4;
		System.arraycopy(x, 0, r, 1, x.length);
		System.arraycopy(y, 0, r, 1 + x.length, y.length);
		return r;
	}

	/** Sets the public point from its encoding (uncompressed, or compressed on a known curve). */
	public void setQ(byte[] Value)
	{
		BigInteger[] xy;
		if (Value != null && Value.length > 0 && (Value[0] == 2 || Value[0] == 3))
		{
			ECPoint p = domain().getCurve().decodePoint(Value).normalize();
			xy = new BigInteger[] { p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger() };
		}
		else
			xy = splitPoint(Value);
		FQX = xy[0];
		FQY = xy[1];
	}

	static BigInteger[] splitPoint(byte[] Value)
	{
		if (Value == null || Value.length < 3 || Value[0] != 4 || (Value.length & 1) == 0)
			throw new EElPublicKeyCryptoError("Invalid elliptic curve point");
		int len = (Value.length - 1) >>> 1;
		return new BigInteger[] { toBig(Value, 1, len), toBig(Value, 1 + len, len) };
	}

	/** The BouncyCastle curve of the domain. */
	ECCurve curve()
	{
		if (FA == null || FB == null || (FM == 0 && FFieldP == null))
			throw new EElPublicKeyCryptoError("Elliptic curve domain is not set");
		if (FM > 0)
			return new ECCurve.F2m(FM, FK1, FK2, FK3, FA, FB, FN, BigInteger.valueOf(FH));
		return new ECCurve.Fp(FFieldP, FA, FB, FN, BigInteger.valueOf(FH));
	}

	ECDomainParameters domain()
	{
		ECCurve c = curve();
		if (FN == null || FGx == null || FGy == null)
			throw new EElPublicKeyCryptoError("Elliptic curve domain is not set");
		return new ECDomainParameters(c, c.createPoint(FGx, FGy), FN, BigInteger.valueOf(FH));
	}

	ECPoint publicPoint()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return domain().getCurve().createPoint(FQX, FQY);
	}

	/** Generates a key pair on the selected domain. */
	public void generate()
	{
		ECDomainParameters d = domain();
		FD = randomBelow(d.getN());
		ECPoint q = new FixedPointCombMultiplier().multiply(d.getG(), FD).normalize();
		FQX = q.getAffineXCoord().toBigInteger();
		FQY = q.getAffineYCoord().toBigInteger();
	}

	public void generate(int Bits)
	{
		generate();
	}

	public void beginGenerate(int Bits)
	{
		generate();
	}

	public void endGenerate()
	{
	}

	/** Reads the public point (04 | X | Y) on the selected domain. */
	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		setQ(copyOf(Buffer, Index, Size));
	}

	protected byte[] encodePublic()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return getQ();
	}

	/** Reads an ECPrivateKey (RFC 5915) or a PKCS#8 PrivateKeyInfo, DER or PEM. */
	public void loadSecret(byte[] Buffer, int Index, int Size)
	{
		byte[] data = unPEM(Buffer, Index, Size);
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
			if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence)
			{
				PrivateKeyInfo info = PrivateKeyInfo.getInstance(seq);
				ASN1Primitive params = info.getPrivateKeyAlgorithm().getParameters().toASN1Primitive();
				if (params instanceof ASN1ObjectIdentifier)
					setCurveOID(SBStrUtils.strToOID(((ASN1ObjectIdentifier) params).getId()));
				seq = ASN1Sequence.getInstance(info.parsePrivateKey());
			}
			BigInteger d = new BigInteger(1, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
			byte[] pub = null;
			for (int i = 2; i < seq.size(); i++)
			{
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
				ASN1Primitive inner = t.getExplicitBaseObject().toASN1Primitive();
				if (t.getTagNo() == 0 && inner instanceof ASN1ObjectIdentifier)
					setCurveOID(SBStrUtils.strToOID(((ASN1ObjectIdentifier) inner).getId()));
				else if (t.getTagNo() == 1)
					pub = DERBitString.getInstance(inner).getOctets();
			}
			FD = d;
			if (pub != null)
				setQ(pub);
			else
			{
				ECPoint q = domain().getG().multiply(FD).normalize();
				FQX = q.getAffineXCoord().toBigInteger();
				FQY = q.getAffineYCoord().toBigInteger();
			}
		}
		catch (EElPublicKeyCryptoError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EElPublicKeyCryptoError("Invalid secret key");
		}
	}

	protected byte[] encodeSecret()
	{
		org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
		v.add(new ASN1Integer(1));
		v.add(new DEROctetString(toBytes(FD, (getQBits() + 7) >>> 3)));
		if (FCurve != CUSTOM_CURVE)
			v.add(new DERTaggedObject(true, 0, new ASN1ObjectIdentifier(SBStrUtils.oidToStr(getCurveOID()))));
		if (getPublicKey())
			v.add(new DERTaggedObject(true, 1, new DERBitString(getQ())));
		return der(new DERSequence(v));
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElECKeyMaterial s = (TElECKeyMaterial) Source;
		FCurve = s.FCurve;
		FFieldP = s.FFieldP;
		FM = s.FM;
		FK1 = s.FK1;
		FK2 = s.FK2;
		FK3 = s.FK3;
		FA = s.FA;
		FB = s.FB;
		FN = s.FN;
		FH = s.FH;
		FGx = s.FGx;
		FGy = s.FGy;
		FD = s.FD;
		FQX = s.FQX;
		FQY = s.FQY;
	}
}
