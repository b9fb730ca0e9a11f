/*
 * Checks the block cipher that the factory builds from id 28691 in ECB mode against the RFC 2144
 * vector for a 16-byte key, then decrypts the result back to the plaintext.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBCAST128Test {
	@Test
	void cast128GivesTheRfc2144Vector() {
		TElSymmetricCrypto Crypto = new TElSymmetricCryptoFactory().createInstance(28691, TSBSymmetricCryptoMode.cmECB);
		TElSymmetricKeyMaterial Key = new TElSymmetricKeyMaterial(null);
		Key.setKey(Hex.decode("0123456712345678234567893456789A"));
		Crypto.setKeyMaterial(Key);
		byte[][] Out = new byte[][] { new byte[8] };
		// encrypt fills Out[0] and is expected to return 8, the length of the single block.
		assertEquals(8, Crypto.encrypt(Hex.decode("0123456789ABCDEF"), 0, 8, Out, 0, 8));
		assertEquals("238b4fe5847e44b2", Hex.toHexString(Out[0]));
		byte[][] Back = new byte[][] { new byte[8] };
		Crypto.decrypt(Out[0], 0, 8, Back, 0, 8);
		assertEquals("0123456789abcdef", Hex.toHexString(Back[0]));
	}
}
