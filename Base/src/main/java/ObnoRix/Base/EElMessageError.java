package ObnoRix.Base;

/**
 * An error of the PKCS#7/CMS message processors (signer, verifier, encryptor, decryptor...).
 */
public class EElMessageError extends EObnoRixError
{
	public EElMessageError(String AMessage)
	{
		super(AMessage);
	}

	public EElMessageError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/** An error whose message is AFormat (java.util.Formatter syntax) filled with AArgs; AParam is the value it tells of. */
	public EElMessageError(int AErrorCode, int AParam, String AFormat, Object... AArgs)
	{
		super(AErrorCode, String.format(AFormat, AArgs));
	}
}
