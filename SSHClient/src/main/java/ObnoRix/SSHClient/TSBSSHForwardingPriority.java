package ObnoRix.SSHClient;

/**
 * Priority of the threads a forwarding component runs its session and connections in.
 */
public enum TSBSSHForwardingPriority {
	sfpLow,
	sfpNormal;

	public int fpcOrdinal() {
		return ordinal();
	}
}
