/*
 * Carries the ID, ETag, field list and update-viewed-date flag for a Google Drive acquire request;
 * each is set in the constructor and only read afterwards.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBaseObject;

class TElGoogleDriveAcquireParams extends TSBBaseObject
{
	protected boolean FUpdateViewedDate;
	protected String FFields;
	protected String FID;
	protected String FETag;

	/**
	 * The flag arrives as AUpdateViewedData and is stored in FUpdateViewedDate.
	 */
	public TElGoogleDriveAcquireParams(String AID, String AETag, String AFields, boolean AUpdateViewedData)
	{
		super();
		FETag = AETag;
		FFields = AFields;
		FID = AID;
		FUpdateViewedDate = AUpdateViewedData;
	}

	public String getETag()
	{
		String result = "";
		result = FETag;
		return result;
	}

	public String getFields()
	{
		String result = "";
		result = FFields;
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public boolean getUpdateViewedDate()
	{
		boolean result = false;
		result = FUpdateViewedDate;
		return result;
	}
	
	public TElGoogleDriveAcquireParams()
	{
		super();
	}

}
