package ObnoRix.Cloud;

/**
 * The status of a Box user.
 */
public enum TSBBoxUserStatus
{
	busUnknown,
	busActive,
	busInactive;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
