package ObnoRix.Base;

/**
 * The algorithms TElECIESCrypto supports: the block ciphers (3DES and AES-128/192/256, in CBC
 * mode), the KDF hashes (SHA-1, SHA-224, SHA-256, SHA-384, SHA-512) and the MACs (HMAC with
 * SHA-1, SHA-256, SHA-384, SHA-512, MD5 and RIPEMD-160).
 */
public final class SBECIESCrypto
{
	private SBECIESCrypto()
	{
	}

	public static final int[] SB_ENC_ALGORITHMS = { 28675, 28677, 28678, 28679 };
	public static final int[] SB_HASH_ALGORITHMS = { 28929, 28935, 28932, 28933, 28934 };
	public static final int[] SB_MAC_ALGORITHMS = { 29441, 29443, 29444, 29445, 29446, 29447 };
}
