package ObnoRix.PGP;

/**
 * Key material is not well formed or does not fit the call.
 */
public class EElPGPInvalidKeyException extends EElPGPKeyException
{
	public EElPGPInvalidKeyException(String AMessage)
	{
		super(AMessage);
	}
}
