package ObnoRix.ZIP;

/**
 * Raised when the user cancels a tar operation.
 */
public class EElTarOperationCancelledError extends EElTarError
{
	public EElTarOperationCancelledError(String AMessage)
	{
		super(AMessage);
	}
}
