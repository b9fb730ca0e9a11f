package ObnoRix.Base;

/**
 * ChaCha20-Poly1305 (algorithm 28708 with MAC 29462) over SBChaCha20. Each encryptUpdate or
 * decryptUpdate seals or opens one whole message under the nonce and the AAD set before it; the
 * tag is read with getTag after encryption and set with setTag before decryption, which fails
 * with EElSymmetricCryptoError when it does not match. The Poly1305 mode says what the tag covers.
 */
public class TElAEADChaCha20Poly1305SymmetricCrypto extends TElSymmetricCrypto {
	protected byte[] FAAD = new byte[0];
	protected byte[] FTag = new byte[0];
	protected TSBPoly1305Mode FPoly1305Mode = TSBPoly1305Mode.pmDefault;

	public TElAEADChaCha20Poly1305SymmetricCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) {
		super(28708, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305, Manager, CryptoProvider);
	}

	public void setAAD(byte[] Value) {
		FAAD = Value != null ? Value.clone() : new byte[0];
	}

	public byte[] getTag() {
		return FTag.clone();
	}

	public void setTag(byte[] Value) {
		FTag = Value != null ? Value.clone() : new byte[0];
	}

	public void setPoly1305Mode(TSBPoly1305Mode Value) {
		FPoly1305Mode = Value;
	}

	@Override
	protected void start(boolean Encrypt) {
		FStarted = true;
		FEncrypt = Encrypt;
	}

	@Override
	public void setNonce(byte[] Value) {
		FNonce = Value != null ? Value.clone() : new byte[0];
	}

	@Override
	public int encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		if (OutSize < InSize)
			return InSize;
		byte[] Msg = java.util.Arrays.copyOfRange(InBuffer, InIndex, InIndex + InSize);
		byte[] Tag = new byte[16];
		byte[] Res = SBChaCha20.aeadEncrypt(key(), FNonce, Msg, FAAD, FPoly1305Mode, Tag);
		FTag = Tag;
		System.arraycopy(Res, 0, room(OutBuffer, OutIndex, InSize), OutIndex, InSize);
		return InSize;
	}

	@Override
	public int decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		if (OutSize < InSize)
			return InSize;
		if (FTag.length < 16)
			throw new EElSymmetricCryptoError("No authentication tag");
		byte[] Msg = java.util.Arrays.copyOfRange(InBuffer, InIndex, InIndex + InSize);
		byte[][] Res = new byte[][] { null };
		if (!SBChaCha20.aeadDecrypt(key(), FNonce, Msg, FAAD, FTag, FPoly1305Mode, Res))
			throw new EElSymmetricCryptoError("Authentication tag mismatch");
		System.arraycopy(Res[0], 0, room(OutBuffer, OutIndex, InSize), OutIndex, InSize);
		return InSize;
	}
}
