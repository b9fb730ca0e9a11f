package ObnoRix.SSHClient;

/**
 * State of the socket side of a forwarded connection: being connected, carrying data, closing
 * (no more data is read from it) or closed.
 */
public enum TSBSSHForwardingSocketState {
	fssEstablishing,
	fssActive,
	fssClosing,
	fssClosed;

	public int fpcOrdinal() {
		return ordinal();
	}
}
