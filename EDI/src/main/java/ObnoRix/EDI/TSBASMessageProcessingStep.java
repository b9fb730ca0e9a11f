package ObnoRix.EDI;

/**
 * A step of saving or loading an AS message, passed to the OnStepStart event.
 */
public enum TSBASMessageProcessingStep
{
	mpsEncoding,
	mpsCompressing,
	mpsSigning,
	mpsEncrypting,
	mpsDecodingEncrypted,
	mpsDecrypting,
	mpsDecodingCompressed,
	mpsDecompressing,
	mpsDecodingSignature,
	mpsVerifying,
	mpsDecodingData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
