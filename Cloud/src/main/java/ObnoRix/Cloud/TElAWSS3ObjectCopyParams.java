/*
 * Holds the arguments of an S3 object copy request. The source bucket, source key and headers go
 * to the base parameters. This class keeps the destination, the read condition with its date or
 * ETag value, the storage class and the metadata. Fields are set only by the constructors and read
 * back through getters, so an instance is filled once and then only read.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import java.util.Date;

class TElAWSS3ObjectCopyParams extends TElAWSS3BaseParams 
    {

    protected String FDestBucketName;
    protected String FDestKey;
    protected TSBAWSS3ReadObjectCondition FCondition;
    protected Date FDateTime;
    protected String FETag;
    protected String FStorageClass;
    protected TElStringList FMetadata;

    public String getDestBucketName()
    {
        String result = "";
        result = FDestBucketName;
        return result;
    }

    public String getDestKey()
    {
        String result = "";
        result = FDestKey;
        return result;
    }

    public TSBAWSS3ReadObjectCondition getCondition()
    {
        // The awsrNone start value is always overwritten, so an instance built by the
        // three-argument or no-argument constructor returns null here rather than awsrNone.
        TSBAWSS3ReadObjectCondition result = TSBAWSS3ReadObjectCondition.awsrNone;
        result = FCondition;
        return result;
    }

    public Date getDateTime()
    {
        Date result = null;
        result = FDateTime;
        return result;
    }

    public String getETag()
    {
        String result = "";
        result = FETag;
        return result;
    }

    public TElStringList getMetadata()
    {
        TElStringList result = null;
        result = FMetadata;
        return result;
    }

    public String getStorageClass()
    {
        String result = "";
        result = FStorageClass;
        return result;
    }

    /**
     * Source bucket and key come third and fourth but are handed to the base class, and the
     * metadata list is stored by reference, not copied.
     */
    public TElAWSS3ObjectCopyParams(String DestBucketName, String DestKey, String SourceBucketName, String SourceKey, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, String StorageClass, TElStringList Headers, TElStringList Metadata) 
	{
		super(SourceBucketName, SourceKey, Headers);
		FDestBucketName = DestBucketName;
		FDestKey = DestKey;
		FCondition = Condition;
		FDateTime = DateTime;
		FETag = ETag;
		FMetadata = Metadata;
		FStorageClass = StorageClass;
	}

	public TElAWSS3ObjectCopyParams(String BucketName, String Key, TElStringList Headers) 
	{
		super(BucketName, Key, Headers);
	}

	public TElAWSS3ObjectCopyParams() 
	{
		super();
	}

}
