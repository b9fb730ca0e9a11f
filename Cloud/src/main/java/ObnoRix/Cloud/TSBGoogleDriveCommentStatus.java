package ObnoRix.Cloud;

/**
 * The status of a Google Drive comment.
 */
public enum TSBGoogleDriveCommentStatus
{
	gdcsOpen,
	gdcsResolved;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
