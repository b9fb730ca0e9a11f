package ObnoRix.Cloud;

/**
 * The role of a member in a Box group.
 */
public enum TSBBoxGroupRole
{
	bgrUnknown,
	bgrAdmin,
	bgrMember;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
