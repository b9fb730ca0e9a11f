package ObnoRix.PKI;

/**
 * The outcome of checking a CAdES signature (TElCAdESSignatureProcessor.validate): valid, the
 * signature value or a signed attribute is wrong, the signer's certificate is not found, its chain
 * is not valid, or the check failed.
 */
public enum TSBCAdESSignatureValidity
{
	asvValid,
	asvSignatureCorrupted,
	asvSignerNotFound,
	asvChainValidationFailed,
	asvFailure;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
