package ObnoRix.PGP;

/**
 * Data cannot be decrypted.
 */
public class EElPGPDecryptionStreamException extends EElPGPException
{
	public EElPGPDecryptionStreamException(String AMessage)
	{
		super(AMessage);
	}
}
