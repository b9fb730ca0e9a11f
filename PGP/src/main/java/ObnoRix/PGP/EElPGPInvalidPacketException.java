package ObnoRix.PGP;

/**
 * A packet is not well formed.
 */
public class EElPGPInvalidPacketException extends EElPGPException
{
	public EElPGPInvalidPacketException(String AMessage)
	{
		super(AMessage);
	}
}
