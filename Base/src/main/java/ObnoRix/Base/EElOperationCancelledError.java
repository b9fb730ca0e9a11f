package ObnoRix.Base;

/**
 * Raised when the user cancels a synchronous operation from one of its events.
 */
public class EElOperationCancelledError extends EObnoRixError
{
	public EElOperationCancelledError(String Message)
	{
		super(Message);
	}
}
