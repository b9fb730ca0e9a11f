/*
 * Carries the object ID and locale of a read request, passed to the base parameters, plus a flag
 * telling whether progress should be reported; the two-argument constructor leaves the flag false.
 */
package ObnoRix.Cloud;

class TElOneDriveReadParams extends TElOneDriveOperationParams 
{

	protected boolean FReportProgress;

	public boolean getReportProgress()
	{
		boolean result = false;
		result = FReportProgress;
		return result;
	}

	public TElOneDriveReadParams(String AObjectID, String ALocale, boolean AReportProgress)
	{
		super(AObjectID, ALocale);
		FReportProgress = AReportProgress;
	}

	public TElOneDriveReadParams(String AObjectID, String ALocale)
	{
		super(AObjectID, ALocale);
	}

	public TElOneDriveReadParams()
	{
	}
}
