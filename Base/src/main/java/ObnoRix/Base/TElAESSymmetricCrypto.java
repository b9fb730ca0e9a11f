/*
 * Limits a symmetric cipher to the three AES algorithm numbers, checking the number before the
 * base constructor sees it; the shorter constructor passes no provider manager.
 */
package ObnoRix.Base;

/** AES (FIPS 197) with a 128, 192 or 256-bit key: algorithms 28677, 28678 and 28679. */
public class TElAESSymmetricCrypto extends TElSymmetricCrypto {
	public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider CryptoProvider) {
		super(checkAES(Algorithm), Mode, Manager, CryptoProvider);
	}

	public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProvider CryptoProvider) {
		this(Algorithm, Mode, null, CryptoProvider);
	}

	/**
	 * Runs inside the super(...) argument, so any number outside 28677..28679 throws before base
	 * state is built.
	 */
	static int checkAES(int Algorithm) {
		if (Algorithm < 28677 || Algorithm > 28679)
			throw new EElSymmetricCryptoError("Not an AES algorithm: " + Algorithm);
		return Algorithm;
	}
}
