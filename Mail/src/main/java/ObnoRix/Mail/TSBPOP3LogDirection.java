package ObnoRix.Mail;

/**
 * The direction of a line passed to the POP3 client's OnLog event.
 */
public enum TSBPOP3LogDirection
{
	popSent,
	popReceived;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
