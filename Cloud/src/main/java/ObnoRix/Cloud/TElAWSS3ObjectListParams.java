/*
 * Holds the arguments of an S3 object listing request: a key prefix, a delimiter, a key limit and
 * a caller-supplied list for prefixes, on top of the bucket, key and headers kept by the base
 * parameters.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

class TElAWSS3ObjectListParams extends TElAWSS3BaseParams 
    {

    protected String FPrefix;
    protected String FDelimiter;
    protected int FMaxKeys;
    protected TElStringList FPrefixes;
    protected String FLastMarker;
    protected boolean FListAll;

    public String getPrefix()
    {
        String result = "";
        result = FPrefix;
        return result;
    }

    public String getDelimiter()
    {
        String result = "";
        result = FDelimiter;
        return result;
    }

    public int getMaxKeys()
    {
        int result = 0;
        result = FMaxKeys;
        return result;
    }

    public TElStringList getPrefixes()
    {
        TElStringList result = null;
        result = FPrefixes;
        return result;
    }

    /**
     * Sets the list-all flag and starts with an empty marker, whereas the overload taking
     * LastMarker clears the flag and stores the given marker.
     */
    public TElAWSS3ObjectListParams(String BucketName, String Key, String Prefix, String Delimiter, int MaxKeys, TElStringList Prefixes, TElStringList Headers) 
	{
		super(BucketName, Key, Headers);
		FPrefix = Prefix;
		FDelimiter = Delimiter;
		FMaxKeys = MaxKeys;
		FPrefixes = Prefixes;
		FLastMarker = "";
		FListAll = true;
	}

	public TElAWSS3ObjectListParams(String BucketName, String Key, String Prefix, String Delimiter, int MaxKeys, TElStringList Prefixes, TElStringList Headers, String LastMarker) 
	{
		super(BucketName, Key, Headers);
		FPrefix = Prefix;
		FDelimiter = Delimiter;
		FMaxKeys = MaxKeys;
		FPrefixes = Prefixes;
		FLastMarker = "";
		FListAll = false;
		FLastMarker = LastMarker;
	}

	public TElAWSS3ObjectListParams(String BucketName, String Key, TElStringList Headers) 
	{
        super(BucketName, Key, Headers);

    }

	/**
	 * Relies on the implicit base constructor and leaves every field at its Java default: null
	 * strings and list, zero keys and a false flag.
	 */
	public TElAWSS3ObjectListParams() 
	{}

}
