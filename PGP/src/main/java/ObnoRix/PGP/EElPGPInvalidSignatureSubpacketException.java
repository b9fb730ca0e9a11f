package ObnoRix.PGP;

/**
 * A signature subpacket is not well formed.
 */
public class EElPGPInvalidSignatureSubpacketException extends EElPGPInvalidSignatureException
{
	public EElPGPInvalidSignatureSubpacketException(String AMessage)
	{
		super(AMessage);
	}
}
