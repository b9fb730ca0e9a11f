package ObnoRix.Mail;

/**
 * How STORE changes the flags of messages: ordinal 0 replaces them (FLAGS), 1 adds (+FLAGS), 2
 * removes (-FLAGS).
 */
public enum TSBIMAPStoreFlagsOperation
{
	imapFlagsReplace,
	imapFlagsAdd,
	imapFlagsRemove;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
