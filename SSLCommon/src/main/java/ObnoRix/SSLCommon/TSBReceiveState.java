package ObnoRix.SSLCommon;

/**
 * What the record reader waits for next.
 */
public enum TSBReceiveState
{
	rsRecordHeaderWanted,
	rsRecordWanted,
	rsOneByteWanted;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBReceiveState fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
