package ObnoRix.Mail;

/**
 * Whether the SMTP connection runs in plain text or inside TLS (after STARTTLS or an implicit TLS
 * connect).
 */
public enum TSBSMTPState
{
	ssPlain,
	ssEncrypted;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
