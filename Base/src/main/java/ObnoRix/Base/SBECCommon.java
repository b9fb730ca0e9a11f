package ObnoRix.Base;

/**
 * Helpers shared by the elliptic curve code.
 */
public final class SBECCommon
{
	private SBECCommon()
	{
	}

	/** A := the big-endian number in Buf, with as many digits as P (when P is given). */
	public static void bufferToFieldElement(byte[] Buf, TLInt[] A, TLInt P)
	{
		if (A[0] == null)
			A[0] = new TLInt();
		SBMath.fromBigInteger(TElPublicKeyMaterial.toBig(Buf), A[0]);
		if (P != null)
		{
			for (int i = A[0].Length; i < P.Length; i++)
				A[0].Digits[i] = 0;
			A[0].Length = Math.max(A[0].Length, P.Length);
		}
	}
}
