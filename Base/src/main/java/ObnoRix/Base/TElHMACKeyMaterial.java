package ObnoRix.Base;

/**
 * The key of a MAC computed by TElHashFunction (HMAC, UMAC, Poly1305), with the nonce that UMAC
 * takes with each message.
 */
public class TElHMACKeyMaterial extends TElKeyMaterial {
	protected byte[] FKey = new byte[0];
	protected byte[] FNonce = new byte[0];

	public TElHMACKeyMaterial(TElCustomCryptoProvider Prov) {
		super(Prov);
	}

	public TElHMACKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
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

	public byte[] getKey() {
		return FKey.clone();
	}

	public void setKey(byte[] Value) {
		FKey = Value != null ? Value.clone() : new byte[0];
	}

	public byte[] getNonce() {
		return FNonce.clone();
	}

	public void setNonce(byte[] Value) {
		FNonce = Value != null ? Value.clone() : new byte[0];
	}
}
