package ObnoRix.Base;

import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

/** The Poly1305 one-time authenticator (RFC 7539, 2.5), handed on to BouncyCastle. */
public final class SBPoly1305 {
	/** The 16-byte tag of Msg under the 32-byte one-time key Key (r, then s). */
	public static final byte[] generatePoly1305(byte[] Key, byte[] Msg) {
		Poly1305 Mac = new Poly1305();
		Mac.init(new KeyParameter(Key));
		if (Msg != null)
			Mac.update(Msg, 0, Msg.length);
		byte[] result = new byte[16];
		Mac.doFinal(result, 0);
		return result;
	}
}
