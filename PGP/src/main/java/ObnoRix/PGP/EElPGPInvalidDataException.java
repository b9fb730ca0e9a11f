package ObnoRix.PGP;

/**
 * Data is not well formed.
 */
public class EElPGPInvalidDataException extends EElPGPException
{
	public EElPGPInvalidDataException(String AMessage)
	{
		super(AMessage);
	}
}
