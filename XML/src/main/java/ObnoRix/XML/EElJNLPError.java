package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by TElJNLPFile when the file has no <jnlp> element.
 */
public class EElJNLPError extends EObnoRixError
{
	public EElJNLPError(String Message, int Code)
	{
		super(Message, Code);
	}
}
