package ObnoRix.Cloud;

/**
 * What a OneDrive listing lists: a folder by ID, the root, shared items, recent documents, or a folder
 * by friendly name.
 */
public enum TSBOneDriveListWhere
{
	sdlwID,
	sdlwRoot,
	sdlwShared,
	sdlwRecent,
	sdlwFriendly;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
