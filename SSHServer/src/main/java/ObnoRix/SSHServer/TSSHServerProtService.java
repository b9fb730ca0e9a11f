package ObnoRix.SSHServer;

/**
 * The service the client has started on the transport: none yet, "ssh-userauth", or
 * "ssh-connection" (after a successful authentication).
 */
public enum TSSHServerProtService {
	spsNone,
	spsAuth,
	spsConn;

	public int fpcOrdinal() {
		return ordinal();
	}
}
