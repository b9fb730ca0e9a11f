package ObnoRix.SFTPCommon;

/**
 * The request an SFTP client waits for. The clients test some by ordinal: 6 reads data, 7 lists
 * a directory, 8 and 18 take a single name, 10 removes files, 13 returns attributes, 15 writes
 * data.
 */
public enum TElSftpOperation
{
	soNone,
	soVersion,
	soCreateFile,
	soOpenFile,
	soOpenDirectory,
	soCloseHandle,
	soRead,
	soReadDirectory,
	soReadSymLink,
	soRemoveDirectory,
	soRemoveFile,
	soRenameFile,
	soMakeDirectory,
	soRequestAttributes,
	soSetAttributes,
	soWrite,
	soCreateSymLink,
	soCreateHardLink,
	soRequestAbsolutePath,
	soBlock,
	soUnblock,
	soExtension;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
