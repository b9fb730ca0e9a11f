package ObnoRix.Mail;

/**
 * The state of a POP3 session (RFC 1939, 3); SBPOP3Client.invalidStateNames is indexed by the ordinal.
 */
public enum TSBPOP3State
{
	popAuthorization,
	popTransaction,
	popUpdate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
