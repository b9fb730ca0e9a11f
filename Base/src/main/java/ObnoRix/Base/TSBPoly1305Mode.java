package ObnoRix.Base;

/**
 * What the Poly1305 tag of ChaCha20-Poly1305 covers (see SBChaCha20.aeadEncrypt): pmDefault is
 * RFC 7539 (AAD and ciphertext each padded to 16 bytes, then both lengths), pmOpenSSH the AAD
 * followed by the ciphertext, pmSSL the AAD, its length, the ciphertext and its length, unpadded.
 */
public enum TSBPoly1305Mode {
	pmDefault,
	pmOpenSSH,
	pmSSL;

	public int fpcOrdinal() {
		return ordinal();
	}
}
