package ObnoRix.PKI;

/**
 * The hash an Authenticode signature digests the PE file with (SBAuthenticode.getDigestAlgorithm
 * gives its number).
 */
public enum TSBAuthenticodeDigestAlgorithm
{
	acdUnknown,
	acdMD5,
	acdSHA1,
	acdSHA224,
	acdSHA256,
	acdSHA384,
	acdSHA512,
	acdRIPEMD160,
	acdSHA3_256,
	acdSHA3_384,
	acdSHA3_512;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBAuthenticodeDigestAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
