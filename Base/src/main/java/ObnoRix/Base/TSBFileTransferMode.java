package ObnoRix.Base;

/**
 * What a file transfer does when the target exists: overwrite it, skip it, append to its end,
 * resume from its size, overwrite it only when the sizes differ, save under a new name, or rename
 * the existing file and write under the original name.
 */
public enum TSBFileTransferMode
{
	ftmOverwrite,
	ftmSkip,
	ftmAppendToEnd,
	ftmResume,
	ftmOverwriteIfDiffSize,
	ftmSaveWithNewName,
	ftmRenameExisting;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
