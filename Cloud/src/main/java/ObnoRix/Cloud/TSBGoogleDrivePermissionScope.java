package ObnoRix.Cloud;

/**
 * Who a Google Drive permission is for.
 */
public enum TSBGoogleDrivePermissionScope
{
	gdpsUser,
	gdpsGroup,
	gdpsDomain,
	gdpsAnyone;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
