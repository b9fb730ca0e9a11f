package ObnoRix.Base;

/** The provider manager used where a caller names none. */
public final class SBCryptoProvManager {
	static TElCustomCryptoProviderManager DefaultManager;

	public static final synchronized TElCustomCryptoProviderManager defaultCryptoProviderManager() {
		if (DefaultManager == null)
			DefaultManager = new TElCustomCryptoProviderManager();
		return DefaultManager;
	}
}
