package ObnoRix.SFTPCommon;

/**
 * State of a transfer block or removal target: its request is out (0), it waits for the next
 * batch (1), or its data arrived ahead of earlier blocks and is cached (2).
 */
public enum TSBSftpTransferBlockState
{
	bsRequested,
	bsPostponed,
	bsFinished;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
