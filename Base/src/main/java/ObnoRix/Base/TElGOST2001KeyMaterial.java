/*
 * Holds a GOST R 34.10-2001 key as BigIntegers on the curve named by the FParamSet OID, which
 * domain() looks up in Bouncy Castle's CryptoPro named curves on every call. generate draws D
 * below the curve order and computes Q = G * D. loadPublic reads the 64-byte little-endian X then
 * Y, or an OCTET STRING that wraps it. Replacing the public key parameter set drops D and Q,
 * because they belong to the old curve; the digest and encryption sets are only stored.
 * TElGOST2001PublicKeyCrypto reads FD, domain() and publicPoint() directly.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A GOST R 34.10-2001 key: the public key parameter set (a CryptoPro curve, by OID), the digest and
 * encryption parameter sets that go with it, the secret value D and the public point Q. The public
 * key is the 64-byte string of RFC 4491: X then Y, each 32 bytes little-endian (a DER OCTET STRING
 * around it is read too).
 */
public class TElGOST2001KeyMaterial extends TElPublicKeyMaterial
{
	/**
	 * These defaults hold until loadParameters or a setter replaces them.
	 */
	protected byte[] FParamSet = SBStrUtils.strToOID("1.2.643.2.2.35.1");
	protected byte[] FDigestParamSet = SBStrUtils.strToOID("1.2.643.2.2.30.1");
	protected byte[] FEncryptionParamSet = SBStrUtils.strToOID("1.2.643.2.2.31.1");
	protected BigInteger FD, FQX, FQY;

	public TElGOST2001KeyMaterial()
	{
		super();
		FAlgorithm = 29706;
		FHashAlgorithm = 28940;
	}


	public TElGOST2001KeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(Manager, Prov);
		FAlgorithm = 29706;
		FHashAlgorithm = 28940;
	}

	/** Takes the parameter sets of a GOST R 34.10 identifier. */
	@Override
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		// Any other identifier type leaves the key unchanged, and an empty set in the identifier
		// keeps the current value.
		if (!(Alg instanceof TElGOST3410AlgorithmIdentifier))
			return;
		TElGOST3410AlgorithmIdentifier Gost = (TElGOST3410AlgorithmIdentifier) Alg;
		if (Gost.getPublicKeyParamSet().length > 0)
			setParamSet(Gost.getPublicKeyParamSet());
		if (Gost.getDigestParamSet().length > 0)
			setDigestParamSet(Gost.getDigestParamSet());
		if (Gost.getEncryptionParamSet().length > 0)
			setEncryptionParamSet(Gost.getEncryptionParamSet());
	}

	/** Writes the parameter sets into a GOST R 34.10 identifier. */
	@Override
	public void saveParameters(TElAlgorithmIdentifier Alg)
	{
		if (!(Alg instanceof TElGOST3410AlgorithmIdentifier))
			return;
		TElGOST3410AlgorithmIdentifier Gost = (TElGOST3410AlgorithmIdentifier) Alg;
		Gost.setPublicKeyParamSet(getParamSet());
		Gost.setDigestParamSet(getDigestParamSet());
		Gost.setEncryptionParamSet(getEncryptionParamSet());
	}

	public byte[] getParamSet()
	{
		// A copy is returned, so callers cannot alter the stored OID.
		return FParamSet.clone();
	}

	public void setParamSet(byte[] Value)
	{
		// A null becomes an empty OID. D and Q are cleared, so calling loadParameters with a
		// public key set after loading a key also discards that key.
		FParamSet = Value == null ? new byte[0] : Value.clone();
		FD = FQX = FQY = null;
	}

	public byte[] getDigestParamSet()
	{
		return FDigestParamSet.clone();
	}

	public void setDigestParamSet(byte[] Value)
	{
		FDigestParamSet = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getEncryptionParamSet()
	{
		return FEncryptionParamSet.clone();
	}

	public void setEncryptionParamSet(byte[] Value)
	{
		FEncryptionParamSet = Value == null ? new byte[0] : Value.clone();
	}

	ECDomainParameters domain()
	{
		// An OID that is not a known CryptoPro curve raises EElPublicKeyCryptoError here, and so
		// does every caller such as getBits or generate.
		X9ECParameters x9 = ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(SBStrUtils.oidToStr(FParamSet)));
		if (x9 == null)
			throw new EElPublicKeyCryptoError("Unsupported GOST R 34.10-2001 parameter set");
		return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
	}

	public int getBits()
	{
		// This is the bit length of the group order n, taken from the parameter set alone.
		return domain().getN().bitLength();
	}

	public boolean getPublicKey()
	{
		return FQX != null && FQY != null;
	}

	public boolean getSecretKey()
	{
		return FD != null;
	}

	public void generate()
	{
		ECDomainParameters d = domain();
		FD = randomBelow(d.getN());
		// normalize() brings the point to affine form, which the X and Y coordinates below need.
		ECPoint q = d.getG().multiply(FD).normalize();
		FQX = q.getAffineXCoord().toBigInteger();
		FQY = q.getAffineYCoord().toBigInteger();
	}

	public void generate(int Bits)
	{
		// Bits is ignored; the size follows from the parameter set.
		generate();
	}

	/** The public key: X then Y, 32 bytes each, little-endian. */
	public byte[] getQ()
	{
		if (!getPublicKey())
			return new byte[0];
		byte[] r = new byte[64];
		// Each coordinate is written as 32 bytes, least significant byte first, which is the
		// reverse of BigInteger's byte order.
		System.arraycopy(toBytesLE(FQX, 32), 0, r, 0, 32);
		System.arraycopy(toBytesLE(FQY, 32), 0, r, 32, 32);
		return r;
	}

	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		byte[] data = copyOf(Buffer, Index, Size);
		// Input of any other length is parsed as DER. For example, 66 bytes starting 04 40 give
		// their 64 content bytes; a parse failure becomes "Invalid public key".
		if (data.length != 64)
		{
			try
			{
				data = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
			}
			catch (Exception e)
			{
				throw new EElPublicKeyCryptoError("Invalid public key");
			}
		}
		if (data.length != 64)
			throw new EElPublicKeyCryptoError("Invalid public key");
		FQX = toBigLE(data, 0, 32);
		FQY = toBigLE(data, 32, 32);
		// Loading a public key drops any secret value.
		FD = null;
	}

	protected byte[] encodePublic()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return getQ();
	}

	ECPoint publicPoint()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return domain().getCurve().createPoint(FQX, FQY);
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElGOST2001KeyMaterial s = (TElGOST2001KeyMaterial) Source;
		// The arrays and numbers are shared with Source; the setters replace arrays instead of
		// changing them, and the getters return copies.
		FParamSet = s.FParamSet;
		FDigestParamSet = s.FDigestParamSet;
		FEncryptionParamSet = s.FEncryptionParamSet;
		FD = s.FD;
		FQX = s.FQX;
		FQY = s.FQY;
	}
}
