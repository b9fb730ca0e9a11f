package ObnoRix.Cloud;

/**
 * Who sees a Google Drive custom property.
 */
public enum TSBGoogleDrivePropertyVisibility
{
	gdpvPrivate,
	gdpvPublic;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
