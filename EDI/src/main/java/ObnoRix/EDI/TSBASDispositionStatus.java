package ObnoRix.EDI;

/**
 * The disposition type of an MDN as AS2/AS3 use it: processed (ordinal 0) or failed.
 */
public enum TSBASDispositionStatus
{
	dsProcessed,
	dsFailed;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
