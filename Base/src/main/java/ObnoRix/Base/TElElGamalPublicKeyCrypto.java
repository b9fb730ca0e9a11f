package ObnoRix.Base;

import java.math.BigInteger;

/**
 * ElGamal encryption and signatures. Both results are the pair (A, B) as a DER sequence of two
 * INTEGERs, which encodeResult and decodeResult convert: encryption A = G^K, B = M * Y^K (mod P);
 * a signature A = G^K mod P, B = (H - X * A) / K mod (P - 1), checked as Y^A * A^B = G^H (mod P).
 */
public class TElElGamalPublicKeyCrypto extends TElPublicKeyCrypto
{


	public TElElGamalPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, CryptoProvider);
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElElGamalKeyMaterial;
	}

	private TElElGamalKeyMaterial key()
	{
		return (TElElGamalKeyMaterial) FKeyMaterial;
	}

	protected byte[] encryptData(byte[] Buffer, int Index, int Size)
	{
		BigInteger p = key().FP;
		BigInteger m = TElPublicKeyMaterial.toBig(Buffer, Index, Size);
		if (m.compareTo(p) >= 0)
			throw new EElPublicKeyCryptoError("Input too long");
		BigInteger k = TElPublicKeyMaterial.randomBelow(p.subtract(BigInteger.ONE));
		return TElPublicKeyMaterial.derIntegers(key().FG.modPow(k, p), m.multiply(key().FY.modPow(k, p)).mod(p));
	}

	protected byte[] decryptData(byte[] Buffer, int Index, int Size)
	{
		BigInteger[] ab = TElPublicKeyMaterial.readIntegers(TElPublicKeyMaterial.copyOf(Buffer, Index, Size));
		if (ab == null || ab.length != 2)
			throw new EElPublicKeyCryptoError("Invalid encrypted data");
		BigInteger p = key().FP;
		BigInteger s = ab[0].modPow(key().FX, p);
		return TElPublicKeyMaterial.toBytes(ab[1].multiply(s.modInverse(p)).mod(p));
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		BigInteger p = key().FP, p1 = p.subtract(BigInteger.ONE);
		BigInteger h = TElPublicKeyMaterial.toBig(hashOf(Buffer, Index, Size));
		BigInteger k;
		do
			k = TElPublicKeyMaterial.randomBelow(p1);
		while (!k.gcd(p1).equals(BigInteger.ONE));
		BigInteger a = key().FG.modPow(k, p);
		BigInteger b = h.subtract(key().FX.multiply(a)).multiply(k.modInverse(p1)).mod(p1);
		return TElPublicKeyMaterial.derIntegers(a, b);
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		BigInteger[] ab = TElPublicKeyMaterial.readIntegers(Signature);
		if (ab == null || ab.length != 2)
			return false;
		BigInteger p = key().FP;
		if (ab[0].signum() <= 0 || ab[0].compareTo(p) >= 0 || ab[1].signum() < 0 || ab[1].compareTo(p) >= 0)
			return false;
		BigInteger h = TElPublicKeyMaterial.toBig(hashOf(Buffer, Index, Size));
		BigInteger left = key().FY.modPow(ab[0], p).multiply(ab[0].modPow(ab[1], p)).mod(p);
		return left.equals(key().FG.modPow(h, p));
	}

	/** Writes the DER pair of A and B (two-pass). */
	public boolean encodeResult(byte[] A, int AIndex, int ASize, byte[] B, int BIndex, int BSize, byte[][] Result,
		int ResultIndex, int[] ResultSize)
	{
		return TElPublicKeyMaterial.encodePair(A, AIndex, ASize, B, BIndex, BSize, Result, ResultIndex, ResultSize);
	}

	/** Reads A and B of a DER pair (two-pass); false for a malformed pair. */
	public boolean decodeResult(byte[] Result, int ResultIndex, int ResultSize, byte[][] A, int AIndex, int[] ASize,
		byte[][] B, int BIndex, int[] BSize)
	{
		return TElPublicKeyMaterial.decodePair(Result, ResultIndex, ResultSize, A, AIndex, ASize, B, BIndex, BSize);
	}
}
