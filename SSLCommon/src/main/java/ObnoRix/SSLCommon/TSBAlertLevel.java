package ObnoRix.SSLCommon;

/**
 * The level of a TLS alert: warning (sent as 1) or fatal (sent as 2).
 */
public enum TSBAlertLevel
{
	alWarning,
	alFatal;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBAlertLevel fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
