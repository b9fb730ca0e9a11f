package ObnoRix.XML;

/**
 * Raised when an encrypted data element is missing a part it needs.
 */
public class EElXMLEncryptedDataStructureError extends EElXMLEncryptionError
{
	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
