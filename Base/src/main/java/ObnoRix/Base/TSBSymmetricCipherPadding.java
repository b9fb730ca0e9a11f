package ObnoRix.Base;

/**
 * Padding of the last block of a block cipher: none (the input must fill whole blocks) or PKCS#5.
 */
public enum TSBSymmetricCipherPadding {
	cpNone,
	cpPKCS5;

	public int fpcOrdinal() {
		return ordinal();
	}
}
