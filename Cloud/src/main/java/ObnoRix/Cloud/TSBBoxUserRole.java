package ObnoRix.Cloud;

/**
 * The role of a Box user in the enterprise.
 */
public enum TSBBoxUserRole
{
	burUnknown,
	burAdmin,
	burCoadmin,
	burUser;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
