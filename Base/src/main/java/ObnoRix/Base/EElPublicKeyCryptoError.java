package ObnoRix.Base;

/**
 * A public key operation failed: bad key material, input or parameters.
 */
public class EElPublicKeyCryptoError extends EObnoRixError
{
	public EElPublicKeyCryptoError(String AMessage)
	{
		super(AMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
