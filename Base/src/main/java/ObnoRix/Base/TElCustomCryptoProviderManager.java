package ObnoRix.Base;

import java.util.ArrayList;

/**
 * Picks the provider that computes an algorithm. It starts with the built-in provider, to which
 * others may be added; an algorithm is supported when one of them computes it.
 */
public class TElCustomCryptoProviderManager extends TSBBaseObject {
	protected final ArrayList<TElCustomCryptoProvider> FProviders = new ArrayList<TElCustomCryptoProvider>();

	public TElCustomCryptoProviderManager() {
		super();
		FProviders.add(new TElCustomCryptoProvider());
	}

	public boolean isAlgorithmSupported(int Algorithm, int Mode) {
		for (TElCustomCryptoProvider Prov : FProviders)
			if (Prov.isAlgorithmSupported(Algorithm, Mode))
				return true;
		return false;
	}

	public TSBCryptoEngineType getEngineType() {
		return TSBCryptoEngineType.cetDefault;
	}
}
