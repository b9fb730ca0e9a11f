/*
 * Carries the arguments of a copy or move request. The source object ID and locale go to the base
 * class, along with the destination ID, a folder flag and a flag that selects move over copy.
 */
package ObnoRix.Cloud;

class TElOneDriveCopyParams extends TElOneDriveOperationParams
{
	protected String FDestinationObjID;
	protected boolean FIsFolder;
	protected boolean FMoveObject;
	
	
	public TElOneDriveCopyParams(String AObjectID, String ADestinationObjID, String ALocale, boolean AIsFolder, boolean AMove)
	{
		super(AObjectID, ALocale);
		FDestinationObjID = ADestinationObjID;
		FIsFolder = AIsFolder;
		FMoveObject = AMove;
	}
	
	public String getDestinationObjID()
	{
		String result = "";
		result = FDestinationObjID;
		return result;
	}

	public boolean getIsFolder()
	{
		boolean result = false;
		result = FIsFolder;
		return result;
	}
	
	public boolean getMoveObject()
	{
		boolean result = false;
		result = FMoveObject;
		return result;
	}

	/**
	 * Leaves the destination ID null and both flags false.
	 */
	public TElOneDriveCopyParams(String AObjectID, String ALocale)
	{
		super(AObjectID, ALocale);
	}

	public TElOneDriveCopyParams()
	{
	}
}
