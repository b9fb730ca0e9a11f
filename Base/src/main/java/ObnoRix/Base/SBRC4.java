package ObnoRix.Base;

import org.bouncycastle.crypto.params.KeyParameter;

/** RC4 over a TRC4Context: key it, then encrypt (or decrypt, the same) the data in parts. */
public final class SBRC4 {
	public static final void initialize(TRC4Context Context, byte[] Key) {
		Context.Engine.init(true, new KeyParameter(Key != null ? Key : new byte[0]));
	}

	/** Encrypts the first Size bytes of InBuffer into OutBuffer[0], which must hold them. */
	public static final void encrypt(TRC4Context Context, byte[] InBuffer, byte[][] OutBuffer, int Size) {
		if (Size > 0)
			Context.Engine.processBytes(InBuffer, 0, Size, OutBuffer[0], 0);
	}
}
