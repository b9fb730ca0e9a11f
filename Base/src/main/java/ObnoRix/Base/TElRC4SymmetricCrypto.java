package ObnoRix.Base;

/**
 * The RC4 stream cipher (algorithm 28673), optionally dropping the first key stream bytes
 * (RC4-drop[n], as RFC 4345 does with 1536).
 */
public class TElRC4SymmetricCrypto extends TElSymmetricCrypto {
	protected int FSkipKeystreamBytes;

	public TElRC4SymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider CryptoProvider) {
		super(Algorithm, Mode, Manager, CryptoProvider);
		if (Algorithm != 28673)
			throw new EElSymmetricCryptoError("Not the RC4 algorithm: " + Algorithm);
	}

	public TElRC4SymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProvider CryptoProvider) {
		this(Algorithm, Mode, null, CryptoProvider);
	}

	/** The number of key stream bytes thrown away when an encryption or decryption starts. */
	public void setSkipKeystreamBytes(int Value) {
		FSkipKeystreamBytes = Value;
	}

	@Override
	protected void start(boolean Encrypt) {
		super.start(Encrypt);
		if (FSkipKeystreamBytes > 0) {
			byte[] Skip = new byte[FSkipKeystreamBytes];
			FStream.processBytes(Skip, 0, Skip.length, Skip, 0);
		}
	}
}
