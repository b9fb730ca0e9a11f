package ObnoRix.Mail;

/**
 * The state of an IMAP session (RFC 3501, 3): checkState compares ordinals, so a later state includes
 * the earlier ones; SBIMAPClient.invalidStateNames is indexed by the ordinal.
 */
public enum TSBIMAPState
{
	imapNotAuthenticated,
	imapAuthenticated,
	imapSelected;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
