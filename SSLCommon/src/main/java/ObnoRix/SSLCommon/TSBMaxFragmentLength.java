package ObnoRix.SSLCommon;

/**
 * The maximum fragment length of the max_fragment_length extension (RFC 6066 section 4): 2^9, 2^10,
 * 2^11 or 2^12 bytes (sent as the ordinal + 1).
 */
public enum TSBMaxFragmentLength
{
	mfl512,
	mfl1024,
	mfl2048,
	mfl4096;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBMaxFragmentLength fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
