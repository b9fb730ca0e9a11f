package ObnoRix.SFTPCommon;

/**
 * Which way a TElSftpTransferManager moves data: ordinal 0 reads from the server, 1 writes to it.
 */
public enum TSBSftpTransferDirection
{
	tdDownload,
	tdUpload;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
