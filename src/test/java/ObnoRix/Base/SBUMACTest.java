package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBUMACTest {
	static String umac(int Algorithm, int Length) {
		TElHMACKeyMaterial Key = new TElHMACKeyMaterial(null);
		Key.setKey("abcdefghijklmnop".getBytes());
		TElHashFunction Mac = new TElHashFunction(Algorithm, Key);
		// the nonce is read when the MAC is finished, as SSH sets it per packet
		Key.setNonce("bcdefghi".getBytes());
		byte[] M = new byte[Length];
		Arrays.fill(M, (byte) 'a');
		Mac.update(M, 0, Length);
		return Hex.toHexString(Mac.finish()).toUpperCase();
	}

	@Test
	void umacGivesTheRfc4418Vectors() {
		assertEquals("113145FB", umac(29456, 0));
		assertEquals("44B5CB542F220104", umac(29457, 3));
		assertEquals("7A54ABE04AF82D60FB298C3C", umac(29458, 1024));
		// past 1024 bytes the polynomial layer takes over
		assertEquals("7B136BD911E4B734286EF2BE501F2C3C", umac(29459, 32768));
	}
}
