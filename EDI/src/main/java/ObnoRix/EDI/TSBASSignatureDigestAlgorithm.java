package ObnoRix.EDI;

/**
 * A digest algorithm for the AS2/AS3 signature and the MIC of a receipt (RFC 4130, 7.3.1); the order
 * follows SBASCommon.digestNames, which is indexed by the ordinal.
 */
public enum TSBASSignatureDigestAlgorithm
{
	sdaSHA1,
	sdaMD5,
	sdaSHA224,
	sdaSHA256,
	sdaSHA384,
	sdaSHA512,
	sdaSHA3_224,
	sdaSHA3_256,
	sdaSHA3_384,
	sdaSHA3_512,
	sdaBLAKE2S_128,
	sdaBLAKE2S_160,
	sdaBLAKE2S_224,
	sdaBLAKE2S_256,
	sdaBLAKE2B_160,
	sdaBLAKE2B_256,
	sdaBLAKE2B_384,
	sdaBLAKE2B_512;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBASSignatureDigestAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
