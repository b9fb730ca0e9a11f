package ObnoRix.FTPSServer;

/**
 * State of the data connection that an OnDataConnectionNeeded handler reports: none (the command
 * gets 425), being opened (150 now, the transfer waits), or open (the transfer runs).
 */
public enum TSBFTPSConnectionStatus
{
	fcsDisconnected,
	fcsPending,
	fcsConnected;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
