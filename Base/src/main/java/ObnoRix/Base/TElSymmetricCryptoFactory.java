package ObnoRix.Base;

/**
 * Makes the TElSymmetricCrypto of an algorithm number (see TElSymmetricCrypto), and tells the
 * default key and block lengths of each.
 */
public class TElSymmetricCryptoFactory extends TSBBaseObject {
	protected TElCustomCryptoProvider FCryptoProvider;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/** Algorithm, default key length, block length (1 for stream ciphers). */
	static final int[][] ALGORITHMS = {
		{ 28673, 16, 1 }, // RC4
		{ 28674, 8, 8 }, // DES
		{ 28675, 24, 8 }, // Triple-DES
		{ 28676, 16, 8 }, // RC2
		{ 28677, 16, 16 }, // AES-128
		{ 28678, 24, 16 }, // AES-192
		{ 28679, 32, 16 }, // AES-256
		{ 28682, 0, 1 }, // none
		{ 28688, 16, 8 }, // Blowfish
		{ 28689, 32, 16 }, // Twofish
		{ 28690, 16, 16 }, // Camellia
		{ 28691, 16, 8 }, // CAST-128
		{ 28692, 16, 8 }, // IDEA
		{ 28693, 32, 16 }, // Serpent
		{ 28696, 32, 16 }, // Twofish-256
		{ 28697, 16, 16 }, // Camellia-128
		{ 28698, 24, 16 }, // Camellia-192
		{ 28699, 32, 16 }, // Camellia-256
		{ 28704, 16, 16 }, // SEED
		{ 28708, 32, 1 }, // ChaCha20
	};

	public TElSymmetricCryptoFactory() {
		super();
	}

	public void setCryptoProvider(TElCustomCryptoProvider Value) {
		FCryptoProvider = Value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
		FCryptoProviderManager = Value;
	}

	static int[] find(int Algorithm) {
		for (int[] Row : ALGORITHMS)
			if (Row[0] == Algorithm)
				return Row;
		return null;
	}

	static int blockLength(int Algorithm) {
		int[] Row = find(Algorithm);
		return Row != null ? Row[2] : 0;
	}

	/**
	 * True when the algorithm runs in the mode with ordinal Mode: block ciphers in ECB, CBC, CTR
	 * and CFB8, the 16-byte ones also in GCM, ChaCha20 alone or with Poly1305, RC4 as it is.
	 */
	static boolean isAlgorithmSupported(int Algorithm, int Mode) {
		int[] Row = find(Algorithm);
		if (Row == null)
			return false;
		if (Algorithm == 28708)
			return Mode == TSBSymmetricCryptoMode.cmDefault.ordinal() || Mode == TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305.ordinal();
		if (Algorithm == 28673)
			return Mode == TSBSymmetricCryptoMode.cmDefault.ordinal();
		if (Mode == TSBSymmetricCryptoMode.cmGCM.ordinal())
			return Row[2] == 16;
		return Mode >= 0 && Mode < TSBSymmetricCryptoMode.cmGCM.ordinal();
	}

	/** Fills Lens with the default key and block lengths, in bytes; false for an unknown algorithm. */
	public boolean getDefaultKeyAndBlockLengths(int Algorithm, TElSymmetricKeyAndBlockLengths Lens) {
		int[] Row = find(Algorithm);
		if (Row == null)
			return false;
		Lens.KeyLen = Row[1];
		Lens.BlockLen = Row[2];
		return true;
	}

	/** The cipher of Algorithm in Mode, or null when that is not supported. */
	public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode) {
		if (!isAlgorithmSupported(Algorithm, Mode.fpcOrdinal())
				|| (FCryptoProviderManager != null && !FCryptoProviderManager.isAlgorithmSupported(Algorithm, Mode.fpcOrdinal())))
			return null;
		switch (Algorithm) {
			case 28673:
				return new TElRC4SymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, FCryptoProvider);
			case 28677:
			case 28678:
			case 28679:
				return new TElAESSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, FCryptoProvider);
			default:
				return new TElSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, FCryptoProvider);
		}
	}

	/**
	 * The cipher of Algorithm in Mode with the MAC MacAlgorithm built in: ChaCha20 with Poly1305
	 * (29462) gives the AEAD cipher, other pairs the plain cipher.
	 */
	public TElSymmetricCrypto createInstance(int Algorithm, int MacAlgorithm, TSBSymmetricCryptoMode Mode) {
		if (Algorithm == 28708 && MacAlgorithm == 29462 && Mode == TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305)
			return new TElAEADChaCha20Poly1305SymmetricCrypto(FCryptoProviderManager, FCryptoProvider);
		return createInstance(Algorithm, Mode);
	}
}
