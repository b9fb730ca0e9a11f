package ObnoRix.Cloud;

/**
 * The S3 region; awsrCustom keeps the base URL and region ID set by hand, awsrDefault is
 * s3.amazonaws.com (us-east-1).
 */
public enum TSBAWSS3Region
{
	awsrCustom,
	awsrDefault,
	awsrUSEast1,
	awsrUSWest2,
	awsrUSWest1,
	awsrEUWest1,
	awsrEUCentral1,
	awsrAPSoutheast1,
	awsrAPSoutheast2,
	awsrAPNortheast1,
	awsrSAEast1,
	awsrAPNortheast2;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
