package ObnoRix.PGP;

/**
 * Signed data cannot be verified.
 */
public class EElPGPVerifyingStreamException extends EElPGPException
{
	public EElPGPVerifyingStreamException(String AMessage)
	{
		super(AMessage);
	}
}
