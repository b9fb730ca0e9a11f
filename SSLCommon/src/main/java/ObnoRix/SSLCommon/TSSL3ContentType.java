package ObnoRix.SSLCommon;

/**
 * The content type of an SSL 3/TLS record; SBSSLClient.SSL3ContentTypes holds the byte of each.
 */
public enum TSSL3ContentType
{
	ctChangeCipherSpec,
	ctAlert,
	ctHandshake,
	ctApplicationData,
	ctHeartbeat,
	ctUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSSL3ContentType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
