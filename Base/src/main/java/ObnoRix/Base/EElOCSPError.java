package ObnoRix.Base;

/**
 * An OCSP request or response could not be read, made or checked.
 */
public class EElOCSPError extends EObnoRixError
{
	public EElOCSPError(String AMessage)
	{
		super(AMessage);
	}

	public EElOCSPError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
