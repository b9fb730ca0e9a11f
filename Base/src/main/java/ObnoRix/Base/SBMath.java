package ObnoRix.Base;

import java.math.BigInteger;

/**
 * Long-number arithmetic on TLInt. Results go into an existing number (the one-element arrays hold
 * it; a null element gets a new number), so that references the callers keep stay valid. The
 * arithmetic itself is java.math.BigInteger's.
 */
public final class SBMath
{
	private SBMath()
	{
	}

	/** The value of A (non-negative). */
	static BigInteger toBigInteger(TLInt A)
	{
		if (A == null || A.Length <= 0)
			return BigInteger.ZERO;
		byte[] b = new byte[A.Length * 4 + 1];
		for (int i = 0; i < A.Length; i++)
		{
			int d = A.Digits[i];
			int p = b.length - 1 - i * 4;
			b[p] = (byte) d;
			b[p - 1] = (byte) (d >>> 8);
			b[p - 2] = (byte) (d >>> 16);
			b[p - 3] = (byte) (d >>> 24);
		}
		return new BigInteger(b);
	}

	/** Puts V (taken as its absolute value) into Dest; Length is at least 1. */
	static void fromBigInteger(BigInteger V, TLInt Dest)
	{
		V = V.abs();
		int n = (V.bitLength() + 31) >>> 5;
		if (n > TLInt.MAXDIGIT)
			throw new EElMathException("Number too large");
		for (int i = 0; i < n; i++)
			Dest.Digits[i] = V.shiftRight(i * 32).intValue();
		for (int i = n; i < Dest.Length && i < TLInt.MAXDIGIT; i++)
			Dest.Digits[i] = 0;
		Dest.Length = Math.max(n, 1);
		if (n == 0)
			Dest.Digits[0] = 0;
	}

	private static void put(TLInt[] Dest, BigInteger V)
	{
		if (Dest[0] == null)
			Dest[0] = new TLInt();
		fromBigInteger(V, Dest[0]);
	}

	public static void lCreate(TLInt[] A)
	{
		A[0] = new TLInt();
		A[0].Length = 1;
	}

	public static void lDestroy(TLInt[] A)
	{
		A[0] = null;
	}

	/** A := B. */
	public static void lCopy(TLInt[] A, TLInt B)
	{
		put(A, toBigInteger(B));
	}

	public static void lSwap(TLInt[] A, TLInt[] B)
	{
		TLInt t = A[0];
		A[0] = B[0];
		B[0] = t;
	}

	/** Drops the leading zero digits (keeping one digit). */
	public static void lTrim(TLInt[] A)
	{
		while (A[0].Length > 1 && A[0].Digits[A[0].Length - 1] == 0)
			A[0].Length--;
	}

	/** A is zero. */
	public static boolean lNull(TLInt A)
	{
		return toBigInteger(A).signum() == 0;
	}

	/** A > B. */
	public static boolean lGreater(TLInt A, TLInt B)
	{
		return toBigInteger(A).compareTo(toBigInteger(B)) > 0;
	}

	/** The number of significant bits of A. */
	public static int lBitCount(TLInt A)
	{
		return toBigInteger(A).bitLength();
	}

	/** C := A + B. */
	public static void lAdd(TLInt A, TLInt B, TLInt[] C)
	{
		put(C, toBigInteger(A).add(toBigInteger(B)));
	}

	/** C := A - B (A not below B). */
	public static void lSub(TLInt A, TLInt B, TLInt[] C)
	{
		BigInteger r = toBigInteger(A).subtract(toBigInteger(B));
		if (r.signum() < 0)
			throw new EElMathException("Negative result");
		put(C, r);
	}

	/** A := A - 1. */
	public static void lDec(TLInt[] A)
	{
		put(A, toBigInteger(A[0]).subtract(BigInteger.ONE).max(BigInteger.ZERO));
	}

	/** A := A shifted right by one bit. */
	public static void lShr(TLInt[] A)
	{
		put(A, toBigInteger(A[0]).shiftRight(1));
	}

	/** C := A * B. */
	public static void lMult(TLInt A, TLInt B, TLInt[] C)
	{
		put(C, toBigInteger(A).multiply(toBigInteger(B)));
	}

	/** C := A * B for a one-digit B. */
	public static void lMultSh(TLInt A, int B, TLInt[] C)
	{
		put(C, toBigInteger(A).multiply(BigInteger.valueOf(B & 0xFFFFFFFFL)));
	}

	/** Q := A div B and R := A mod B for a one-digit B. */
	public static void lDivSh(TLInt A, int B, TLInt Q, TLInt R)
	{
		BigInteger[] qr = toBigInteger(A).divideAndRemainder(BigInteger.valueOf(B & 0xFFFFFFFFL));
		fromBigInteger(qr[0], Q);
		fromBigInteger(qr[1], R);
	}

	/** C := A mod B. */
	public static void lMod(TLInt A, TLInt B, TLInt[] C)
	{
		put(C, toBigInteger(A).mod(toBigInteger(B)));
	}

	/** D := A ^ E mod N; Progress, when assigned, may stop the operation. */
	public static void lmModPower(TLInt A, TLInt E, TLInt N, TLInt[] D, TSBMathProgressFunc Progress, Object Data,
		boolean RaiseExceptionOnCancel)
	{
		if (Progress != null && Progress.method.code != null && !Progress.invoke(Data))
		{
			if (RaiseExceptionOnCancel)
				throw new EElMathException("Operation cancelled");
			return;
		}
		put(D, toBigInteger(A).modPow(toBigInteger(E), toBigInteger(N)));
	}

	/** C := gcd(A, B) and D := A^-1 mod B (0 when A and B are not coprime). */
	public static void lgcd(TLInt A, TLInt B, TLInt[] C, TLInt[] D)
	{
		BigInteger a = toBigInteger(A), b = toBigInteger(B);
		BigInteger g = a.gcd(b);
		put(C, g);
		put(D, g.equals(BigInteger.ONE) ? a.modInverse(b) : BigInteger.ZERO);
	}

	/** A := the number written in hexadecimal in S (empty for zero). */
	public static void lInit(TLInt[] A, String S)
	{
		String h = S == null ? "" : S.trim();
		put(A, h.isEmpty() ? BigInteger.ZERO : new BigInteger(h, 16));
	}

	/** A in upper-case hexadecimal. */
	public static String lToStr(TLInt A)
	{
		return toBigInteger(A).toString(16).toUpperCase();
	}

	/** Value in upper-case hexadecimal. */
	public static String decToHex(int Value)
	{
		return Integer.toHexString(Value).toUpperCase();
	}

	/** The value of one hexadecimal digit; -1 for any other character. */
	public static int hexToDecDigit(char C)
	{
		return C < 128 ? Character.digit(C, 16) : -1;
	}
}
