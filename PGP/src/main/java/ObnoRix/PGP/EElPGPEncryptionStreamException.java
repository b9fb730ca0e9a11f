package ObnoRix.PGP;

/**
 * Data cannot be encrypted.
 */
public class EElPGPEncryptionStreamException extends EElPGPException
{
	public EElPGPEncryptionStreamException(String AMessage)
	{
		super(AMessage);
	}
}
