package ObnoRix.PGP;

import ObnoRix.Base.EObnoRixError;

/**
 * The base of the OpenPGP errors: a packet, key, signature or stream could not be read, checked or
 * written.
 */
public class EElPGPException extends EObnoRixError
{
	public EElPGPException(String AMessage)
	{
		super(AMessage);
	}

	public EElPGPException(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
