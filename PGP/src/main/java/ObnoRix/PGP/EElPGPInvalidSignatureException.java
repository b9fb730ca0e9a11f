package ObnoRix.PGP;

/**
 * A signature is not well formed or cannot be made.
 */
public class EElPGPInvalidSignatureException extends EElPGPException
{
	public EElPGPInvalidSignatureException(String AMessage)
	{
		super(AMessage);
	}
}
