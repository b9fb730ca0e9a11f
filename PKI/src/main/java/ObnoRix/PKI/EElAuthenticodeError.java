package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * An Authenticode signature or the PE file that holds it could not be read, checked or written.
 */
public class EElAuthenticodeError extends EObnoRixError
{
	public EElAuthenticodeError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElAuthenticodeError(int AErrorCode, String AFormat, int AParam1, int AParam2)
	{
		super(AErrorCode, AFormat, AParam1, AParam2);
	}
}
