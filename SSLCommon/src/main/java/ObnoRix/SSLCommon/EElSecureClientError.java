package ObnoRix.SSLCommon;

/**
 * Raised by the TLS client when it is set up in a way it cannot work with (a version or an
 * extension it cannot send).
 */
public class EElSecureClientError extends EElSSLError
{
	public EElSecureClientError(String Message)
	{
		super(Message);
	}
}
