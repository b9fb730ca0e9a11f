package ObnoRix.Base;

/**
 * A certificate revocation list could not be read, checked or written.
 */
public class EElCRLError extends EObnoRixError
{
	public EElCRLError(String AMessage)
	{
		super(AMessage);
	}

	public EElCRLError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
