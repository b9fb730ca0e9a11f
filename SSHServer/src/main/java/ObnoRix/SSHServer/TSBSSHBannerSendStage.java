package ObnoRix.SSHServer;

/**
 * When the server sends its authentication banner: before the first authentication request is
 * answered, or together with the success message.
 */
public enum TSBSSHBannerSendStage {
	bssBeforeAuth,
	bssAfterSuccess;

	public int fpcOrdinal() {
		return ordinal();
	}
}
