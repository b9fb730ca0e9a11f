package ObnoRix.SSHServer;

/**
 * Where the server stands in the version exchange: nothing sent yet, its own identification line
 * sent (waiting for the client's line), or the client's line received (binary packets follow).
 */
public enum TSSHServerState {
	ssBefore,
	ssIdentificationLineSent,
	ssIdentificationLineReceived;

	public int fpcOrdinal() {
		return ordinal();
	}
}
