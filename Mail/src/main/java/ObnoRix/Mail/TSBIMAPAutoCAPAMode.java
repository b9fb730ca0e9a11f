package ObnoRix.Mail;

/**
 * When the IMAP client asks for the server capabilities by itself: ordinals 1 and 3 after the
 * greeting in open, 2 and 3 after a successful login.
 */
public enum TSBIMAPAutoCAPAMode
{
	capaNone,
	capaAfterConnect,
	capaAfterLogin,
	capaBoth;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
