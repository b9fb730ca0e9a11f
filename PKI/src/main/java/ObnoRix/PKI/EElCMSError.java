package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * A CMS message, signature, timestamp or one of their attributes could not be read, built or checked.
 */
public class EElCMSError extends EObnoRixError
{
	public EElCMSError(String AMessage)
	{
		super(AMessage);
	}

	public EElCMSError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/** AParam (a result code) fills the %d of AFormat and is kept as the second error code. */
	public EElCMSError(int AErrorCode, int AParam, String AFormat, int AArg)
	{
		super(AErrorCode, AParam, AFormat, AArg);
	}
}
