/*
 * Checks SHA-1 in one call and through the context, with the 56-byte message split over two
 * updates.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBSHATest {
	/**
	 * The first digest byte sits in the low byte of A, so writing the five words little-endian
	 * gives the standard byte order.
	 */
	static String digest(TMessageDigest160 D) {
		return Hex.toHexString(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(D.A).putInt(D.B).putInt(D.C).putInt(D.D).putInt(D.E).array());
	}

	@Test
	void sha1GivesTheFips180Digests() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest(SBSHA.hashSHA1("abc".getBytes(StandardCharsets.US_ASCII))));
		// 56 bytes: the length no longer fits the first padding block; fed in two parts
		byte[] M = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(StandardCharsets.US_ASCII);
		TSHA1Context Ctx = new TSHA1Context();
		SBSHA.initializeSHA1(Ctx);
		SBSHA.hashSHA1(Ctx, M, 0, 10);
		SBSHA.hashSHA1(Ctx, M, 10, M.length - 10);
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", digest(SBSHA.finalizeSHA1(Ctx)));
	}
}
