package ObnoRix.Cloud;

/**
 * Where the Dropbox storage keeps external metadata: a file next to the object, a folder next to it,
 * or one top-level folder.
 */
public enum TSBDropboxMetadataLocation
{
	dmlColocatedObjects,
	dmlColocatedFolder,
	dmlRootFolder;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
