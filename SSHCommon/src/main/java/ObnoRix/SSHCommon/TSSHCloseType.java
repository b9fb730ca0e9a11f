package ObnoRix.SSHCommon;

/**
 * How the remote side ended a channel: with an exit status, with a signal, or by an error.
 */
public enum TSSHCloseType {
	ctReturn,
	ctSignal,
	ctError;

	public int fpcOrdinal() {
		return ordinal();
	}
}
