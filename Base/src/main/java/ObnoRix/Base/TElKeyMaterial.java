package ObnoRix.Base;

/**
 * The base of every key material (symmetric, HMAC and public keys): the algorithm the key is for
 * (SB_ALGORITHM_* number, 29697 RSA, 29698 DSA, ...), its size in bits and the crypto provider
 * (and its manager) that the key was made for. Subclasses set FAlgorithm and give getBits().
 */
public class TElKeyMaterial extends TSBBaseObject {
	protected int FAlgorithm;
	protected TElCustomCryptoProvider FProvider;
	protected TElCustomCryptoProviderManager FProviderManager;

	public TElKeyMaterial() {
		super();
	}

	public TElKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		super();
		FProviderManager = Manager;
		FProvider = Prov;
	}

	public TElKeyMaterial(TElCustomCryptoProvider Prov) {
		this(null, Prov);
	}

	/** The algorithm number of the key (SB_ALGORITHM_*). */
	public int getAlgorithm() {
		return FAlgorithm;
	}

	/** The size of the key in bits; 0 while no key is held. */
	public int getBits() {
		return 0;
	}

	/** True when the material holds a usable key. */
	public boolean getValid() {
		return getBits() > 0;
	}

	public TElCustomCryptoProvider getCryptoProvider() {
		return FProvider;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() {
		return FProviderManager;
	}
}
