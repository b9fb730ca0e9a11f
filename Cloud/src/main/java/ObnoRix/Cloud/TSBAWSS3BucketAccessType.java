package ObnoRix.Cloud;

/**
 * How bucket names go into S3 URLs: chosen by the name (auto), always virtual-hosted, always path
 * style.
 */
public enum TSBAWSS3BucketAccessType
{
	awsbatAuto,
	awsbatVirtualHosted,
	awsbatPath;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
