/*
 * Holds the arguments of a Box create request: the item name, parent ID and timestamps. The
 * timestamps are cloned on construction, so later changes to the caller's `Date` objects do not
 * affect the request.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

class TElBoxCreateParams extends TSBBaseObject 
{

	protected  Date FCreatedAt;
	protected  Date FModifiedAt;
	protected  String FName;
	protected  String FParentID;
	/**
	 * Starts null and is only reset to null here; this object never frees it.
	 */
	protected  TElBoxDataStorageObject FResult;
	

	public TElBoxCreateParams(String AName, Date ACreatedAt, Date AModifiedAt, String AParentID) 
	{
		super();
		FName = AName;
		FParentID = AParentID;
		FCreatedAt = SBUtils.dateTimeClone(ACreatedAt);
		FModifiedAt = SBUtils.dateTimeClone(AModifiedAt);
		FResult = null;
	}
	
	/**
	 * Releases the name and parent strings and drops the `FResult` reference; the cloned dates are
	 * left to the garbage collector.
	 */
	public void Destroy() 
	{
		String[] ss = new String[] { FName };
		SBUtils.releaseString(ss);
		FName = ss[0];
		String[] ss1 = new String[] { FParentID };
		SBUtils.releaseString(ss1);
		FParentID = ss1[0];
		FResult = null;
		super.Destroy();
	}
	
	
	public Date getCreatedAt() 
	{
		Date result = null;
		result = FCreatedAt;
		return result;
	}
	
	
	public Date getModifiedAt() 
	{
		Date result = null;
		result = FModifiedAt;
		return result;
	}
	
	
	public String getName() 
	{
		String result = "";
		result = FName;
		return result;
	}
	
	
	public String getParentID() 
	{
		String result = "";
		result = FParentID;
		return result;
	}

	public TElBoxCreateParams() {}

}
