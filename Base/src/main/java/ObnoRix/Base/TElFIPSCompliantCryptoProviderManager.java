package ObnoRix.Base;

/**
 * A provider manager that allows only FIPS-approved algorithms (FIPS 140-2 Annex A): AES and
 * Triple-DES, SHA-1, SHA-2 and SHA-3 and their HMACs. Callers that see it refuse their legacy
 * schemes (e.g. traditional ZIP encryption).
 */
public class TElFIPSCompliantCryptoProviderManager extends TElCustomCryptoProviderManager {
	static final int[] APPROVED = {
		28675, 28677, 28678, 28679, // 3DES, AES-128/192/256
		28929, 28932, 28933, 28934, 28935, // SHA-1, SHA-256, SHA-384, SHA-512, SHA-224
		28943, 28944, 28945, 28946, // SHA3-224, SHA3-384, SHA3-512, SHA3-256
		29441, 29443, 29444, 29445 // HMAC-SHA1, HMAC-SHA256, HMAC-SHA384, HMAC-SHA512
	};

	public TElFIPSCompliantCryptoProviderManager() {
		super();
	}

	@Override
	public boolean isAlgorithmSupported(int Algorithm, int Mode) {
		for (int Alg : APPROVED)
			if (Alg == Algorithm)
				return super.isAlgorithmSupported(Algorithm, Mode);
		return false;
	}

	@Override
	public TSBCryptoEngineType getEngineType() {
		return TSBCryptoEngineType.cetFIPS;
	}
}
