package ObnoRix.Base;

/**
 * The chaining mode of a symmetric cipher. cmDefault is the algorithm's own mode: CBC for block
 * ciphers, the plain key stream for stream ciphers. The ordinals are the ones the callers compare
 * (3 CTR, 5 GCM, 7 ChaCha20-Poly1305); no cipher here runs in CCM, which only keeps its ordinal.
 */
public enum TSBSymmetricCryptoMode {
	cmDefault,
	cmECB,
	cmCBC,
	cmCTR,
	cmCFB8,
	cmGCM,
	cmCCM,
	cmAEADChaCha20Poly1305;

	public int fpcOrdinal() {
		return ordinal();
	}
}
