package ObnoRix.Cloud;

/**
 * The versioning state of an S3 bucket.
 */
public enum TSBAWSS3BucketVersioning
{
	bvDisabled,
	bvEnabled,
	bvSuspended;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
