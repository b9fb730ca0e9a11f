package ObnoRix.PKI;

/**
 * How a CMC full PKI request or response is stored: binary DER or PEM text.
 */
public enum TSBFullPKIFormat
{
	fpfBinary,
	fpfPEM;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
