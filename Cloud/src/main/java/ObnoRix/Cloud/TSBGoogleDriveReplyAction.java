package ObnoRix.Cloud;

/**
 * What a reply does to its Google Drive comment.
 */
public enum TSBGoogleDriveReplyAction
{
	gdraNoAction,
	gdraResolve,
	gdraReopen;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
