package ObnoRix.ASiC;

/**
 * The outcome of validating an ASiC signature or time-stamp: not checked yet, signature valid (the
 * signed data not checked), signature and the hashes of the signed data valid, signature invalid,
 * or signature valid but a hash of the signed data differs.
 */
public enum TSBASiCSignatureValidity
{
	asvUnknown,
	asvValidSignature,
	asvValidSignatureAndHash,
	asvInvalidSignature,
	asvInvalidHash;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBASiCSignatureValidity fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
