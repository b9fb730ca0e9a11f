package ObnoRix.SSLClient;

/**
 * Whose SSL 2 sequence number and key a MAC is made with: the server's (received records) or the
 * client's (sent records).
 */
public enum TSSL2SequenceNumberOwner
{
	snServer,
	snClient;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSSL2SequenceNumberOwner fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
