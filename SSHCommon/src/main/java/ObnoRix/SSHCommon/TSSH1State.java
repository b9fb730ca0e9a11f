package ObnoRix.SSHCommon;

/**
 * Whether the transport already runs under the negotiated keys (packets encrypted and MAC'ed).
 */
public enum TSSH1State {
	stNotEncrypted,
	stEncrypted;

	public int fpcOrdinal() {
		return ordinal();
	}
}
