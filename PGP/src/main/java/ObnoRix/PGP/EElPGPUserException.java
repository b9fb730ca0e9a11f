package ObnoRix.PGP;

/**
 * A user ID or user attribute cannot be changed or used as asked.
 */
public class EElPGPUserException extends EElPGPException
{
	public EElPGPUserException(String AMessage)
	{
		super(AMessage);
	}
}
