package ObnoRix.SSHCommon;

/**
 * The order in which authentication methods are offered: the default order (password, public
 * key, keyboard-interactive, host-based), keyboard-interactive last (public key, password,
 * host-based, keyboard-interactive), or the order of the per-type priorities.
 */
public enum TSBSSHAuthOrder {
	aoDefault,
	aoKbdIntLast,
	aoCustom;

	public int fpcOrdinal() {
		return ordinal();
	}
}
