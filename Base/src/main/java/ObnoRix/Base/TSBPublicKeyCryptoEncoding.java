package ObnoRix.Base;

/**
 * How a public key operation reads its input and writes its output; binary is the only form the
 * callers use.
 */
public enum TSBPublicKeyCryptoEncoding
{
	pkeBinary;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
