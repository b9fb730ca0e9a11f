package ObnoRix.SSLCommon;

/**
 * Why a secure connection was closed: an error, or a regular close.
 */
public enum TSBCloseReason
{
	crError,
	crClose;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBCloseReason fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
