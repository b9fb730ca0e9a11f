package ObnoRix.Mail;

/**
 * The kind of an item of a FETCH response line.
 */
public enum TElIMAPFetchResponseItemType
{
	imapFetchUunknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
