package ObnoRix.EDI;

/**
 * The action mode of an MDN disposition (RFC 3798, 3.2.6.1): manual-action (ordinal 0) or
 * automatic-action.
 */
public enum TSBASDispositionActionMode
{
	damManual,
	damAutomatic;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
