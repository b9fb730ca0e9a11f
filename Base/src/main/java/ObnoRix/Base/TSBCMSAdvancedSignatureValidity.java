package ObnoRix.Base;

/**
 * The outcome of checking an advanced (CAdES/PAdES) signature, chain included.
 */
public enum TSBCMSAdvancedSignatureValidity
{
	casvUnknown,
	casvValid,
	casvSignatureCorrupted,
	casvSignerNotFound,
	casvFailure,
	casvChainValidationFailed;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
