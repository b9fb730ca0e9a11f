package ObnoRix.PGP;

/**
 * The object is not in a state that allows the call.
 */
public class EElPGPInvalidOperationException extends EElPGPException
{
	public EElPGPInvalidOperationException(String AMessage)
	{
		super(AMessage);
	}
}
