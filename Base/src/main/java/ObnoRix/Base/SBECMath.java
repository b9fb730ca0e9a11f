package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Elliptic curve arithmetic on TLInt values: the scalar multiple of a point on a curve over a prime
 * field or over a binary field (in polynomial basis), and the X25519 function of Curve25519
 * (RFC 7748). The field arithmetic is BouncyCastle's.
 */
public final class SBECMath
{
	private SBECMath()
	{
	}

	/** D * (X, Y) by double-and-add; the point at infinity gives (0, 0). */
	private static void multiply(ECPoint P, BigInteger D, TLInt[] KX, TLInt[] KY)
	{
		ECPoint r = P.getCurve().getInfinity();
		for (int i = D.bitLength() - 1; i >= 0; i--)
		{
			r = r.twice();
			if (D.testBit(i))
				r = r.add(P);
		}
		r = r.normalize();
		if (KX[0] == null)
			KX[0] = new TLInt();
		if (KY[0] == null)
			KY[0] = new TLInt();
		SBMath.fromBigInteger(r.isInfinity() ? BigInteger.ZERO : r.getAffineXCoord().toBigInteger(), KX[0]);
		SBMath.fromBigInteger(r.isInfinity() ? BigInteger.ZERO : r.getAffineYCoord().toBigInteger(), KY[0]);
	}

	/**
	 * (KX, KY) := D * (X, Y) on y^2 = x^3 + A x + b over the prime field of P (b follows from the
	 * point). Field names the representation and is not needed here.
	 */
	public static void ecpFpExpJA(TLInt X, TLInt Y, TLInt P, TLInt A, TLInt D, TLInt[] KX, TLInt[] KY, int Field)
	{
		BigInteger p = SBMath.toBigInteger(P), a = SBMath.toBigInteger(A).mod(p);
		BigInteger x = SBMath.toBigInteger(X).mod(p), y = SBMath.toBigInteger(Y).mod(p);
		BigInteger b = y.multiply(y).subtract(x.pow(3)).subtract(a.multiply(x)).mod(p);
		ECCurve curve = new ECCurve.Fp(p, a, b, null, null);
		multiply(curve.createPoint(x, y), SBMath.toBigInteger(D), KX, KY);
	}

	/**
	 * (KX, KY) := D * (X, Y) on y^2 + xy = x^3 + A x^2 + B over the binary field whose reduction
	 * polynomial is P (a trinomial or pentanomial).
	 */
	public static void ecpf2mPExpLDA(TLInt X, TLInt Y, TLInt A, TLInt B, TLInt P, TLInt D, TLInt[] KX, TLInt[] KY,
		int Field)
	{
		BigInteger poly = SBMath.toBigInteger(P);
		int m = poly.bitLength() - 1;
		int[] k = new int[3];
		int n = 0;
		for (int i = 1; i < m; i++)
			if (poly.testBit(i))
			{
				if (n == 3)
					throw new EElMathException("Unsupported reduction polynomial");
				k[n++] = i;
			}
		if (n != 1 && n != 3)
			throw new EElMathException("Unsupported reduction polynomial");
		ECCurve curve = new ECCurve.F2m(m, k[0], k[1], k[2], SBMath.toBigInteger(A), SBMath.toBigInteger(B), null,
			null);
		multiply(curve.createPoint(SBMath.toBigInteger(X), SBMath.toBigInteger(Y)), SBMath.toBigInteger(D), KX, KY);
	}

	/** Q := X25519(N, P): the 32-byte scalar N (clamped) times the 32-byte u-coordinate P. */
	public static void cryptoScalarMult(byte[] N, byte[] P, byte[] Q)
	{
		X25519.scalarMult(N, 0, P, 0, Q, 0);
	}
}
