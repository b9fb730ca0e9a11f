package ObnoRix.DC;

import ObnoRix.Base.EObnoRixError;

/**
 * The signing side of a distributed signing could not handle a request, or a request's signature
 * did not check out.
 */
public class EElDCServerError extends EObnoRixError
{
	public EElDCServerError(String AMessage)
	{
		super(AMessage);
	}
}
