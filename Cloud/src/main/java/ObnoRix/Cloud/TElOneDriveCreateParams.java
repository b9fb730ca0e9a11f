/*
 * Carries the arguments of a create request: the target parent ID, the name, and the overwrite and
 * progress flags. The locale is passed to the base class.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;

class TElOneDriveCreateParams extends TElOneDriveOperationParams
{
	protected String FName;
	protected boolean FOverwrite;
	protected boolean FReportProgress;
	protected String FParentObjID;
	
	
	public TElOneDriveCreateParams(String AParentObjID, String AName, String ALocale, boolean AOverwrite, boolean AReportProgress)
	{
		// The base receives an empty object ID; the target is given by FParentObjID and FName
		// instead.
		super(SBStrUtils.EmptyString, ALocale);
		FName = AName;
		FOverwrite = AOverwrite;
		FParentObjID = AParentObjID;
		FReportProgress = AReportProgress;
	}
	
	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	public boolean getOverwrite()
	{
		boolean result = false;
		result = FOverwrite;
		return result;
	}
	
	public String getParentObjID()
	{
		String result = "";
		result = FParentObjID;
		return result;
	}

	public boolean getReportProgress()
	{
		boolean result = false;
		result = FReportProgress;
		return result;
	}

	/**
	 * Passes the given object ID to the base, and leaves the name and parent ID null and both
	 * flags false.
	 */
	public TElOneDriveCreateParams(String AObjectID, String ALocale)
	{
		super(AObjectID, ALocale);
	}

	public TElOneDriveCreateParams()
	{
	}
}
