package ObnoRix.SSLCommon;

/**
 * Whether a protocol client starts TLS at once on connecting (implicit) or on a command (explicit).
 */
public enum TSBSSLMode
{
	smImplicit,
	smExplicit;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSSLMode fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
