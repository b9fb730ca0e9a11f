package ObnoRix.SSLCommon;

/**
 * The algorithm that signs the key exchange of a cipher suite.
 */
public enum TSBSignatureAlgorithm
{
	saAnonymous,
	saRSA,
	saDSA,
	saECDSA,
	saNull;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSignatureAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
