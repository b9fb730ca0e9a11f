package ObnoRix.Base;

/**
 * Raised when JSON text can't be parsed or a JSON value is asked for in a form it can't take.
 */
public class EElJsonError extends EObnoRixError
{
	public EElJsonError(String Message)
	{
		super(Message);
	}
}
