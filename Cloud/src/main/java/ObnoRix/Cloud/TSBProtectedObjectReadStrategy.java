package ObnoRix.Cloud;

/**
 * How a protected object reader fetches the header and metadata: in as few block reads as it can, or
 * reading no more bytes than it needs.
 */
public enum TSBProtectedObjectReadStrategy
{
	orsMinimizeBlockReads,
	orsMinimizeTraffic;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
