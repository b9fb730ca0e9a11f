/*
 * Encrypts a message with ECIES to a freshly generated secp256r1 key, then decrypts it. Both
 * helpers follow the library's size-query pattern and report a refused decrypt as null. The tests
 * cover a good round trip, a changed tag byte, input too short for the ephemeral key, and an
 * ephemeral point moved off the curve.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TElECIESCryptoTest
{
	static final byte[] DATA = "ECIES protects this message".getBytes(StandardCharsets.US_ASCII);

	/** An ECIES crypto (AES-128, SHA-256, HMAC-SHA256) with a newly generated secp256r1 key. */
	static TElECIESCrypto crypto()
	{
		TElECKeyMaterial key = new TElECKeyMaterial();
		key.setCurve(25101); // secp256r1
		key.generate();
		TElECIESCrypto c = new TElECIESCrypto(28677, 28932, 29443, null); // AES-128, SHA-256, HMAC-SHA256
		c.setKeyMaterial(key);
		return c;
	}

	static byte[] encrypt(TElECIESCrypto c, byte[] in)
	{
		// The first encrypt, into an empty array, only sets size.value to the needed length. The
		// second fills the buffer, and copyOf trims it to the size then reported.
		TSBInteger size = TSBInteger.assign(0);
		byte[][] out = { new byte[0] };
		c.encrypt(in, 0, in.length, out, 0, size);
		out[0] = new byte[size.value];
		c.encrypt(in, 0, in.length, out, 0, size);
		return Arrays.copyOf(out[0], size.value);
	}

	static byte[] decrypt(TElECIESCrypto c, byte[] in)
	{
		TSBInteger size = TSBInteger.assign(in.length);
		// The output buffer is as long as the ciphertext. decrypt reports the plain length in
		// size, and a false result becomes null.
		byte[][] out = { new byte[in.length] };
		if (!c.decrypt(in, 0, in.length, out, 0, size))
			return null;
		return Arrays.copyOf(out[0], size.value);
	}

	@Test
	void encryptsForTheKeyAndRejectsAWrongTag()
	{
		TElECIESCrypto c = crypto();
		byte[] enc = encrypt(c, DATA);
		// 129 bytes: the 65-byte ephemeral public point, then 32 bytes carrying the 27-byte
		// message, then a 32-byte HMAC-SHA256 tag.
		assertEquals(65 + 32 + 32, enc.length);
		assertArrayEquals(DATA, decrypt(c, enc));
		enc[enc.length - 1] ^= 1;
		assertNull(decrypt(c, enc));
	}

	@Test
	void inputShorterThanTheEphemeralKeyFailsToDecrypt()
	{
		TElECIESCrypto c = crypto();
		byte[] enc = encrypt(c, DATA);
		// 40 bytes cannot hold the 65-byte point, and decrypt returns false rather than throwing.
		assertNull(decrypt(c, Arrays.copyOf(enc, 40)));
	}

	@Test
	void anEphemeralKeyOffTheCurveIsRefused()
	{
		TElECIESCrypto c = crypto();
		byte[] enc = encrypt(c, DATA);
		enc[64] ^= 1; // the last byte of the sender's Y
		// A point no longer on the curve makes decrypt throw EElECIESCryptoError, unlike a bad
		// tag, which only returns false.
		assertThrows(EElECIESCryptoError.class, () -> decrypt(c, enc));
	}
}
