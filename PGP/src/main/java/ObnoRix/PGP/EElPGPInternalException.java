package ObnoRix.PGP;

/**
 * An internal step failed (the message carries its number).
 */
public class EElPGPInternalException extends EElPGPException
{
	public EElPGPInternalException(String AMessage)
	{
		super(AMessage);
	}
}
