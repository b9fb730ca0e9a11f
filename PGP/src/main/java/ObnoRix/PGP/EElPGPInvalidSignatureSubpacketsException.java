package ObnoRix.PGP;

/**
 * The subpacket area of a signature is not well formed.
 */
public class EElPGPInvalidSignatureSubpacketsException extends EElPGPInvalidSignatureException
{
	public EElPGPInvalidSignatureSubpacketsException(String AMessage)
	{
		super(AMessage);
	}
}
