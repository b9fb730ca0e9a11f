package ObnoRix.MIME;

/**
 * The priority of a message, written to and read from its X-Priority field (1 highest ... 5 lowest).
 */
public enum TElMIMEMessagePriority
{
	mpLowest,
	mpLow,
	mpNormal,
	mpHigh,
	mpHighest;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
