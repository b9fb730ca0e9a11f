package ObnoRix.SFTPCommon;

/**
 * The file operation a TElSimpleSFTPClient reports before and after each file of a multi-file
 * call.
 */
public enum TSBSftpFileOperation
{
	sfoDownloadFile,
	sfoUploadFile,
	sfoDeleteFile,
	sfoMakeDir;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
