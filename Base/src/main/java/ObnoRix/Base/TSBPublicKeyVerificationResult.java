package ObnoRix.Base;

/**
 * The outcome of a signature check: success (ordinal 0, which the callers test for), a signature
 * that does not match, no usable key, or a failure of the check itself.
 */
public enum TSBPublicKeyVerificationResult
{
	pkvrSuccess,
	pkvrInvalidSignature,
	pkvrKeyNotFound,
	pkvrFailure;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
