package ObnoRix.Mail;

/**
 * When the POP3 client sends CAPA by itself: ordinals 1 and 3 after the greeting in open, 2 and 3
 * after a successful login.
 */
public enum TSBPOP3AutoCAPAMode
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
