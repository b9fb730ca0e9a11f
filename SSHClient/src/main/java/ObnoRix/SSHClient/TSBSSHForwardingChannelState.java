package ObnoRix.SSHClient;

/**
 * State of the SSH channel side of a forwarded connection: being opened, carrying data, closing
 * (the local end of the channel was closed) or closed.
 */
public enum TSBSSHForwardingChannelState {
	fcsEstablishing,
	fcsActive,
	fcsClosing,
	fcsClosed;

	public int fpcOrdinal() {
		return ordinal();
	}
}
