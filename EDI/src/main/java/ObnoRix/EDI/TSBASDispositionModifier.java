package ObnoRix.EDI;

/**
 * The disposition modifier of an MDN (RFC 3798, 3.2.6.3), written as warning, error or failure by its
 * ordinal; errors sort by it, the highest first.
 */
public enum TSBASDispositionModifier
{
	dmWarning,
	dmError,
	dmFailure;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
