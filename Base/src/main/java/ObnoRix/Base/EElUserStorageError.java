package ObnoRix.Base;

/**
 * Raised by user storages (TElUsers) and their users.
 */
public class EElUserStorageError extends EObnoRixError
{
	public EElUserStorageError(String Message)
	{
		super(Message);
	}
}
