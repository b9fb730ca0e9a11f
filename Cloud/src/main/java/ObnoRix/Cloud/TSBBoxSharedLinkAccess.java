package ObnoRix.Cloud;

/**
 * Who may open a Box shared link.
 */
public enum TSBBoxSharedLinkAccess
{
	bslUnknown,
	bslOpen,
	bslCollaborators,
	bslCompany;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
