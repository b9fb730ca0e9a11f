package ObnoRix.SFTPCommon;

/**
 * The kind of an SFTP directory entry. The order follows the type byte of SFTP version 4 and later
 * (SSH_FILEXFER_TYPE_REGULAR 1 to SSH_FILEXFER_TYPE_FIFO 9), as TElSftpFileAttributes maps it.
 */
public enum TSBSftpFileType
{
	ftFile,
	ftDirectory,
	ftSymblink,
	ftSpecial,
	ftUnknown,
	ftSocket,
	ftCharDevice,
	ftBlockDevice,
	ftFIFO;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
