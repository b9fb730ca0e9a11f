/*
 * Checks SBSHA3.hashSHA3 with a 32-byte output against the FIPS 202 digests for "abc" and for a
 * message longer than one block.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBSHA3Test {
	@Test
	void sha3GivesTheFips202Digests() {
		assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532",
				Hex.toHexString(SBSHA3.hashSHA3("abc".getBytes(), 0, 3, 32)));
		// 200 bytes of 0xA3 span two 136-byte blocks
		byte[] M = new byte[200];
		Arrays.fill(M, (byte) 0xA3);
		assertEquals("79f38adec5c20307a98ef76e8324afbfd46cfd81b22e3973c65fa1bd9de31787",
				Hex.toHexString(SBSHA3.hashSHA3(M, 0, M.length, 32)));
	}
}
