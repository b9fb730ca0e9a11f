package ObnoRix.PGP;

/**
 * The requested variant is not implemented.
 */
public class EElPGPNotImplementedException extends EElPGPException
{
	public EElPGPNotImplementedException(String AMessage)
	{
		super(AMessage);
	}
}
