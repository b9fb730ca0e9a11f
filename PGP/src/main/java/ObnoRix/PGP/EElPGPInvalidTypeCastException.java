package ObnoRix.PGP;

/**
 * An object was assigned from or to an object of another type.
 */
public class EElPGPInvalidTypeCastException extends EElPGPException
{
	public EElPGPInvalidTypeCastException(String AMessage)
	{
		super(AMessage);
	}
}
