package ObnoRix.PGP;

/**
 * The modification detection code of decrypted data does not match.
 */
public class EElPGPIntegrityViolationException extends EElPGPDecryptionStreamException
{
	public EElPGPIntegrityViolationException(String AMessage)
	{
		super(AMessage);
	}
}
