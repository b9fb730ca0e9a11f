package ObnoRix.SSLClient;

/**
 * For tests of the clients built on TElCustomSimpleSSLClient (POP3, IMAP): they connect behind the
 * TLS client's licence check, in open.
 */
public final class SimpleSSLClientBehindTheCheck
{
	private SimpleSSLClientBehindTheCheck()
	{
	}

	public static void open(TElCustomSimpleSSLClient Client)
	{
		Client.internalOpen();
	}
}
