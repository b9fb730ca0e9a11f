package ObnoRix.ZIP;

/**
 * Raised when the user cancels a gzip operation.
 */
public class EElGZipOperationCancelledError extends EElGZipError
{
	public EElGZipOperationCancelledError(String AMessage)
	{
		super(AMessage);
	}
}
