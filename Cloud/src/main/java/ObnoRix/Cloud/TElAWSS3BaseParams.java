/*
 * Carries the bucket name, object key and header list given to the constructor and returns them
 * unchanged; the header list is kept by reference, and the no-argument constructor leaves all
 * three null.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

class TElAWSS3BaseParams extends TObject
{
	protected String FBucketName;
	protected String FKey;
	protected TElStringList FHeaders;
	
	public TElAWSS3BaseParams(String BucketName, String Key, TElStringList Headers)
	{
		FBucketName = BucketName;
		FKey = Key;
		FHeaders = Headers;
	}
	
	public String getBucketName()
	{
		String result = "";
		result = FBucketName;
		return result;
	}
	
	public String getKey()
	{
		String result = "";
		result = FKey;
		return result;
	}
	
	public TElStringList getHeaders()
	{
		TElStringList result = null;
		result = FHeaders;
		return result;
	}
	
	public TElAWSS3BaseParams()
	{
	}
}
