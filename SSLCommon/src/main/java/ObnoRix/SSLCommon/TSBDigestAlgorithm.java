package ObnoRix.SSLCommon;

/**
 * The MAC digest of a cipher suite.
 */
public enum TSBDigestAlgorithm
{
	daNULL,
	daMD5,
	daSHA,
	daSHA256,
	daSHA384,
	daSHA512;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBDigestAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
