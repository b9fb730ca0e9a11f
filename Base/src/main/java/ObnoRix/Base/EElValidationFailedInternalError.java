package ObnoRix.Base;

/**
 * Raised inside the certificate validator when a mandatory step (such as retrieving a CRL) fails;
 * the validator catches it and turns it into the validation result.
 */
public class EElValidationFailedInternalError extends EObnoRixError
{
	public EElValidationFailedInternalError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
