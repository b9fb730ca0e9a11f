package ObnoRix.PGP;

/**
 * Data cannot be signed.
 */
public class EElPGPSigningStreamException extends EElPGPException
{
	public EElPGPSigningStreamException(String AMessage)
	{
		super(AMessage);
	}
}
