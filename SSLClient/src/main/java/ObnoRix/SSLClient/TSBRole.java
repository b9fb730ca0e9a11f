package ObnoRix.SSLClient;

/**
 * The side of a connection a key, MAC or digest belongs to.
 */
public enum TSBRole
{
	sClient,
	sServer;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBRole fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
