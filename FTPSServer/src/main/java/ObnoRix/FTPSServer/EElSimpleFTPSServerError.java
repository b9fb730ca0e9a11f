package ObnoRix.FTPSServer;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by TElSimpleFTPSServer and its session threads when a socket or a file operation fails;
 * the error code is the socket or file system error.
 */
public class EElSimpleFTPSServerError extends EObnoRixError
{
	public EElSimpleFTPSServerError(String Message)
	{
		super(Message);
	}

	public EElSimpleFTPSServerError(String Message, int ErrorCode)
	{
		super(Message, ErrorCode);
	}
}
