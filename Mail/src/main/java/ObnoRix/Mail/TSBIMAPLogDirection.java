package ObnoRix.Mail;

/**
 * The direction of a line passed to the IMAP client's OnLog event.
 */
public enum TSBIMAPLogDirection
{
	imapSent,
	imapReceived;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
