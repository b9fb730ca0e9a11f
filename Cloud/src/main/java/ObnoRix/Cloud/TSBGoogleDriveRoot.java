package ObnoRix.Cloud;

/**
 * The root the Google Drive storage works in: the whole drive or the application data folder.
 */
public enum TSBGoogleDriveRoot
{
	gdrDrive,
	gdrAppData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
