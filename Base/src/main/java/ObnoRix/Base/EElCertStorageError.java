/*
 * Certificate storage error whose constructors pass the message and optional code straight to
 * EObnoRixError.
 */
package ObnoRix.Base;

/**
 * A certificate storage operation failed.
 */
public class EElCertStorageError extends EObnoRixError
{
	public EElCertStorageError(String AMessage)
	{
		super(AMessage);
	}

	public EElCertStorageError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
