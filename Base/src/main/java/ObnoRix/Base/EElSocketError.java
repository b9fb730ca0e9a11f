package ObnoRix.Base;

/**
 * Raised by TElSocket when a connection can't be made or breaks; the error code is the socket
 * error number (10060 timed out, 10061 refused, 11001 host not found...).
 */
public class EElSocketError extends EObnoRixError
{
	public EElSocketError(String Message, int Code)
	{
		super(Message, Code);
	}
}
