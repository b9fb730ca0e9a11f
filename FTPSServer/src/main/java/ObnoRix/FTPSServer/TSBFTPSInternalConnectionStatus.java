package ObnoRix.FTPSServer;

/**
 * State of the server's data channel: not connected, being opened, in its TLS handshake, open,
 * closing its TLS session, closed after a transfer.
 */
public enum TSBFTPSInternalConnectionStatus
{
	fcisNotConnected,
	fcisPending,
	fcisEstablishingSSL,
	fcisConnected,
	fcisShuttingDownSSL,
	fcisDisconnected;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
