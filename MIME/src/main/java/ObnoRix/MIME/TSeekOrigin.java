package ObnoRix.MIME;

/**
 * Where a MIME stream seek counts its offset from: the start, the current position or the end.
 */
public enum TSeekOrigin
{
	soBeginning,
	soCurrent,
	soEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
