package ObnoRix.FTPSServer;

/**
 * Type of an entry the server lists: file, directory, or the listed directory itself (MLSD
 * "type=cdir").
 */
public enum TSBFTPSServerFileType
{
	fstFile,
	fstDirectory,
	fstCurrentDirectory;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
