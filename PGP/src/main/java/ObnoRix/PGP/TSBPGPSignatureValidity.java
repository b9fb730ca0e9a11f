package ObnoRix.PGP;

/**
 * How a signature checked: valid, not matching its data (corrupted), made with an algorithm that is not supported, or made by a key that was not found.
 */
public enum TSBPGPSignatureValidity
{
	svValid,
	svCorrupted,
	svUnknownAlgorithm,
	svNoKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
