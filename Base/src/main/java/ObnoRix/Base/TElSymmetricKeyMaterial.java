package ObnoRix.Base;

import java.security.SecureRandom;

/**
 * The key and initialization vector of a symmetric cipher. A TElSymmetricCrypto reads them when
 * it starts an encryption or decryption, so they may be set after the material is handed to it.
 */
public class TElSymmetricKeyMaterial extends TElKeyMaterial {
	protected byte[] FKey = new byte[0];
	protected byte[] FIV = new byte[0];

	public TElSymmetricKeyMaterial(TElCustomCryptoProvider Prov) {
		super(Prov);
	}

	public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		super(Manager, Prov);
	}

	@Override
	public void Destroy() {
		java.util.Arrays.fill(FKey, (byte) 0);
		super.Destroy();
	}

	@Override
	public int getBits() {
		return FKey.length << 3;
	}

	/** Makes a random key of Bits bits. */
	public void generate(int Bits) {
		FKey = new byte[Bits >> 3];
		new SecureRandom().nextBytes(FKey);
	}

	/** Makes a random IV of Bits bits. */
	public void generateIV(int Bits) {
		FIV = new byte[Bits >> 3];
		new SecureRandom().nextBytes(FIV);
	}

	public byte[] getKey() {
		return FKey.clone();
	}

	public void setKey(byte[] Value) {
		FKey = Value != null ? Value.clone() : new byte[0];
	}

	public byte[] getIV() {
		return FIV.clone();
	}

	public void setIV(byte[] Value) {
		FIV = Value != null ? Value.clone() : new byte[0];
	}
}
