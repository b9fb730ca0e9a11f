/*
 * Hands a code and a plain message to EElXMLSecurityError unchanged, without formatting.
 */
package ObnoRix.XML;

/**
 * Raised by XML encryption.
 */
public class EElXMLEncryptionError extends EElXMLSecurityError
{
	public EElXMLEncryptionError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
