package ObnoRix.Cloud;

/**
 * The role a Google Drive permission gives.
 */
public enum TSBGoogleDriveUserRole
{
	gdurReader,
	gdurWriter,
	gdurOwner;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
