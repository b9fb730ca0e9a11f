package ObnoRix.FTPSClient;

/**
 * The file operation that OnFileOperation and OnFileOperationResult report during multi-file
 * transfers.
 */
public enum TSBFtpFileOperation
{
	ffoDownloadFile,
	ffoUploadFile,
	ffoDeleteFile,
	ffoMakeDir;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
