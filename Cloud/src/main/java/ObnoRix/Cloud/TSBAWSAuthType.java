package ObnoRix.Cloud;

/**
 * How S3 requests are authenticated.
 */
public enum TSBAWSAuthType
{
	awsaAccessKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
