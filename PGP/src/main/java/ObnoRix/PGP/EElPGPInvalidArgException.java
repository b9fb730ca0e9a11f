package ObnoRix.PGP;

/**
 * An argument is out of the range the call accepts.
 */
public class EElPGPInvalidArgException extends EElPGPException
{
	public EElPGPInvalidArgException(String AMessage)
	{
		super(AMessage);
	}
}
