package ObnoRix.PGP;

/**
 * A string-to-key specifier is not well formed or not supported.
 */
public class EElPGPInvalidS2KException extends EElPGPException
{
	public EElPGPInvalidS2KException(String AMessage)
	{
		super(AMessage);
	}
}
