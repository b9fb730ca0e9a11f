package ObnoRix.Base;

/**
 * A source of cryptographic algorithms. This one is the built-in provider: its hashes, MACs and
 * symmetric ciphers are computed by TElHashFunction and TElSymmetricCrypto with the JDK and
 * BouncyCastle. Providers for other engines extend it.
 */
public class TElCustomCryptoProvider extends TSBBaseObject {
	public TElCustomCryptoProvider() {
		super();
	}

	/**
	 * True when the provider computes the algorithm Algorithm (hash, MAC, symmetric cipher or
	 * public key number) in the mode with ordinal Mode (0 for the default mode).
	 */
	public boolean isAlgorithmSupported(int Algorithm, int Mode) {
		if (TElHashFunction.isAlgorithmSupported(TElHashFunction.class, Algorithm, null))
			return true;
		// the public key algorithms (29697 RSA to 29706 GOST 34.10-2001) of TElPublicKeyCryptoFactory
		if (Algorithm >= 29697 && Algorithm <= 29706)
			return true;
		return TElSymmetricCryptoFactory.isAlgorithmSupported(Algorithm, Mode);
	}
}
