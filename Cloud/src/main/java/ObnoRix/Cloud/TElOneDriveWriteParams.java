/*
 * Carries the settings for a OneDrive write: the object ID and locale go to the base params class,
 * and this class adds overwrite and progress-report flags, which only the four-argument
 * constructor sets and which getters expose.
 */
package ObnoRix.Cloud;

class TElOneDriveWriteParams extends TElOneDriveOperationParams {
	protected boolean FOverwrite;
	protected boolean FReportProgress;
	
	
	public TElOneDriveWriteParams( String AObjectID, String ALocale, boolean AOverwrite, boolean AReportProgress )
	{
		// The base class keeps the ID and locale; only the two flags live here.
		super(AObjectID, ALocale);
		FOverwrite = AOverwrite;
		FReportProgress = AReportProgress;
	}

	public boolean getOverwrite(  ) { boolean result = false;
		result = FOverwrite;
		return result;
	}
	public boolean getReportProgress(  ) { boolean result = false;
		result = FReportProgress;
		return result;
	}

	/**
	 * FOverwrite and FReportProgress keep Java's default of false with this constructor.
	 */
	public TElOneDriveWriteParams( String AObjectID, String ALocale )
	{
		super(AObjectID, ALocale);
	}

	public TElOneDriveWriteParams()
	{
	}
	
}
