package ObnoRix.Cloud;

/**
 * The protocol S3 requests use.
 */
public enum TSBAWSProtocol
{
	awspREST;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
