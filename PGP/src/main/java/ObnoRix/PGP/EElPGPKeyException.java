package ObnoRix.PGP;

/**
 * A key cannot be changed, generated or used as asked.
 */
public class EElPGPKeyException extends EElPGPException
{
	public EElPGPKeyException(String AMessage)
	{
		super(AMessage);
	}
}
