package ObnoRix.PKIPDF;

/**
 * How the handler reserves room for the signature in /Contents: psesBasic a flat size, psesSmart
 * an estimate from the signing certificate, the revocation data and a flat room for a timestamp,
 * psesSmartWithTimestamp the same with the size of a real timestamp asked of the TSP client,
 * psesPredefined the PredefinedSignatureSize as given.
 */
public enum TSBPAdESSignatureSizeEstimationStrategy
{
	psesBasic,
	psesSmart,
	psesSmartWithTimestamp,
	psesPredefined;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
