package ObnoRix.Base;

/**
 * Where a stream seek counts its offset from: the start, the current position or the end.
 */
public enum TSBSeekOrigin
{
	soFromBeginning,
	soFromCurrent,
	soFromEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
