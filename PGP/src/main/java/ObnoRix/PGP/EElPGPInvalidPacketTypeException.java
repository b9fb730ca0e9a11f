package ObnoRix.PGP;

/**
 * A packet has a tag that is not expected here.
 */
public class EElPGPInvalidPacketTypeException extends EElPGPInvalidPacketException
{
	public EElPGPInvalidPacketTypeException(String AMessage)
	{
		super(AMessage);
	}
}
