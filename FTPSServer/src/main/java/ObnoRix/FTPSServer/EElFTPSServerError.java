package ObnoRix.FTPSServer;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by TElFTPSServer when it is opened or used in a state that does not allow it.
 */
public class EElFTPSServerError extends EObnoRixError
{
	public EElFTPSServerError(String Message)
	{
		super(Message);
	}
}
