/*
 * Holds the arguments of an S3 object write. Content type, disposition, encoding, storage class
 * and metadata are fixed by the constructor, while the new ETag is the one settable field, read
 * back through getNewETag.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

class TElAWSS3ObjectWriteParams extends TElAWSS3BaseParams 
    {

    protected String FContentType;
    protected String FContentDisposition;
    protected String FContentEncoding;
    protected String FStorageClass;
    protected TElStringList FMetadata;
    protected String FNewETag;

    public String getContentType()
    {
        String result = "";
        result = FContentType;
        return result;
    }

    public String getContentDisposition()
    {
        String result = "";
        result = FContentDisposition;
        return result;
    }

    public String getContentEncoding()
    {
        String result = "";
        result = FContentEncoding;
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

    public String getNewETag()
    {
        String result = "";
        result = FNewETag;
        return result;
    }

    public void setNewETag(String NewETag)
    {
        FNewETag = NewETag;
    }

    /**
     * Metadata comes before Headers in this signature. Headers goes to the base class and the
     * metadata list is stored by reference. FNewETag is not set here, so it stays null until
     * setNewETag is called.
     */
    public TElAWSS3ObjectWriteParams(String BucketName, String Key, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElStringList Headers) 
	{
		super(BucketName, Key, Headers);
		FContentType = ContentType;
		FContentDisposition = ContentDisposition;
		FContentEncoding = ContentEncoding;
		FMetadata = Metadata;
		FStorageClass = StorageClass;
	}

	public TElAWSS3ObjectWriteParams(String BucketName, String Key, TElStringList Headers) 
	{
        super(BucketName, Key, Headers);

    }

	/**
	 * Relies on the implicit base no-argument constructor and leaves every field null.
	 */
	public TElAWSS3ObjectWriteParams() 
	{}

}
