package ObnoRix.Base;

/**
 * An ECIES encryption or decryption failed.
 */
public class EElECIESCryptoError extends EObnoRixError
{
	public EElECIESCryptoError(String AMessage)
	{
		super(AMessage);
	}

	public EElECIESCryptoError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
