package ObnoRix.Cloud;

/**
 * The condition an S3 read or copy is made on (If-Modified-Since, If-Unmodified-Since, If-Match, If-
 * None-Match).
 */
public enum TSBAWSS3ReadObjectCondition
{
	awsrNone,
	awsrIfModifiedSince,
	awsrIfUnmodifiedSince,
	awsrIfMatch,
	awsrIfNoneMatch;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
