package ObnoRix.Base;

/**
 * The kind of a file system entry; adapters report it in TElVFSEntryInformation.
 */
public enum TSBFileType
{
	sftUnknown,
	sftFile,
	sftDirectory,
	sftSymblink;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
