/*
 * Checks TElHashFunction against fixed digests of "abc" for several algorithm numbers. It checks
 * input fed in parts, reuse after finish, a keyed HMAC, and refusals. The static hash method and
 * the instance update/finish path must give the same result.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class TElHashFunctionTest {
	static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Hashes the 3 bytes of "abc" with the given algorithm number and returns lowercase hex for
	 * comparison.
	 */
	static String hash(int Algorithm) {
		return Hex.toHexString(TElHashFunction.hash(TElHashFunction.class, Algorithm, ABC, 0, 3));
	}

	@Test
	void hashesGiveThePublishedDigests() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hash(28930));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hash(28929));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hash(28932));
		assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", hash(28946));
		// The digest size is queried by number alone, without making a hash object.
		assertEquals(384, TElHashFunction.getDigestSizeBits(TElHashFunction.class, 28944, null));
		// fed in parts, then reused after finish
		TElHashFunction Hash = new TElHashFunction(28929, null);
		Hash.update(ABC, 0, 1);
		Hash.update(ABC, 1, 2);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(Hash.finish()));
		// finish resets the state, so hashing "abc" again on the same object yields the same
		// digest.
		Hash.update(ABC);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(Hash.finish()));
	}

	@Test
	void hmacGivesTheRfc4231Vector() {
		TElHMACKeyMaterial Key = new TElHMACKeyMaterial(null);
		Key.setKey("Jefe".getBytes(StandardCharsets.US_ASCII));
		// 29443 takes its key from the key material, and the expected hex is the tag for this
		// message under the key "Jefe".
		TElHashFunction Mac = new TElHashFunction(29443, Key);
		Mac.update("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII));
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Hex.toHexString(Mac.finish()));
	}

	@Test
	void unknownOrRefusedAlgorithmsRaise() {
		assertFalse(TElHashFunction.isAlgorithmSupported(TElHashFunction.class, 12345, null));
		assertThrows(EElHashFunctionUnsupportedError.class, () -> new TElHashFunction(12345, null));
		// 28930 works with no provider manager, as the first digest shows, but with the
		// FIPS-compliant manager the constructor raises EElHashFunctionUnsupportedError.
		assertThrows(EElHashFunctionUnsupportedError.class,
				() -> new TElHashFunction(28930, null, new TElFIPSCompliantCryptoProviderManager(), null));
	}
}
