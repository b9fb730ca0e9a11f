/*
 * Tests symmetric ciphers made by TElSymmetricCryptoFactory from an algorithm code and a mode. It
 * covers a CBC known-answer vector after a size query, and PKCS#5 padding through the update and
 * finalize calls with a padding error. It also covers a stream-cipher key stream, an empty stream,
 * and GCM sealing and opening with a tag check. crypto builds an instance and sets its key and IV
 * from hex.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class TElSymmetricCryptoTest {
	static TElSymmetricCrypto crypto(int Algorithm, TSBSymmetricCryptoMode Mode, String Key, String IV) {
		TElSymmetricCrypto Crypto = new TElSymmetricCryptoFactory().createInstance(Algorithm, Mode);
		TElSymmetricKeyMaterial Material = new TElSymmetricKeyMaterial(null);
		// The material is attached before its key and IV are set, and the tests still see the
		// right output, so the crypto reads them from the material it holds.
		Crypto.setKeyMaterial(Material);
		Material.setKey(Hex.decode(Key));
		Material.setIV(Hex.decode(IV));
		return Crypto;
	}

	@Test
	void aesCbcGivesTheSp80038aVectorAfterASizeQuery() {
		TElSymmetricCrypto Aes = crypto(28677, TSBSymmetricCryptoMode.cmCBC, "2b7e151628aed2a6abf7158809cf4f3c", "000102030405060708090a0b0c0d0e0f");
		assertTrue(Aes instanceof TElAESSymmetricCrypto);
		byte[] P = Hex.decode("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
		byte[][] C = new byte[][] { null };
		// Output is passed as byte[][] so the callee can work with the array in slot 0. With size
		// 0 the call only returns the needed 32 bytes, for two blocks and no padding.
		int Size = Aes.encrypt(P, 0, P.length, C, 0, 0);
		assertEquals(32, Size);
		C[0] = new byte[Size];
		assertEquals(32, Aes.encrypt(P, 0, P.length, C, 0, Size));
		assertEquals("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2", Hex.toHexString(C[0]));
	}

	@Test
	void pkcs5PaddingRoundTripsInPartsAndBadPaddingRaises() {
		TElSymmetricCrypto Aes = crypto(28679, TSBSymmetricCryptoMode.cmCBC, "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", "");
		Aes.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
		byte[] P = "twenty bytes of data".getBytes();
		byte[][] C = new byte[][] { new byte[32] };
		Aes.initializeEncryption();
		int Size = Aes.encryptUpdate(P, 0, 7, C, 0, 32);
		Size += Aes.encryptUpdate(P, 7, 13, C, Size, 32 - Size);
		// Twenty bytes pad to 32 under PKCS#5, with 12 padding bytes, so the two updates and
		// finalize return 32 in total.
		Size += Aes.finalizeEncryption(C, Size, 32 - Size);
		assertEquals(32, Size);
		byte[][] D = new byte[][] { new byte[32] };
		Aes.initializeDecryption();
		// the last whole block is held back until finalizeDecryption strips the padding
		assertEquals(16, Aes.decryptUpdate(C[0], 0, 32, D, 0, 32));
		// finalize returns the 20 - 16 = 4 data bytes left after stripping the padding.
		assertEquals(4, Aes.finalizeDecryption(D, 16, 16));
		assertEquals("twenty bytes of data", new String(D[0], 0, 20));
		// Changing the last ciphertext byte garbles the whole last plaintext block, padding
		// included, so the one-shot decrypt below must raise.
		C[0][31] ^= 0x55;
		assertThrows(EElSymmetricCryptoError.class, () -> Aes.decrypt(C[0], 0, 32, new byte[][] { new byte[32] }, 0, 32));
	}

	@Test
	void rc4GivesTheRfc6229KeyStream() {
		TElSymmetricCrypto Rc4 = crypto(28673, TSBSymmetricCryptoMode.cmDefault, "0102030405", "");
		assertTrue(Rc4 instanceof TElRC4SymmetricCrypto && Rc4.getIsStreamCipher());
		byte[][] Out = new byte[][] { new byte[16] };
		Rc4.initializeEncryption();
		// Encrypting zero bytes returns the raw key stream itself.
		assertEquals(16, Rc4.encryptUpdate(new byte[16], 0, 16, Out, 0, 16));
		assertEquals("b2396305f03dc027ccc3524a0a1118a8", Hex.toHexString(Out[0]));
		// an empty stream gives empty output
		TElMemoryStream Dest = new TElMemoryStream();
		Rc4.encrypt(new TElMemoryStream(), Dest);
		assertEquals(0, Dest.getLength());
	}

	@Test
	void gcmSealsTheMcGrewViegaVectorAndRejectsATamperedOne() {
		TElSymmetricCrypto Gcm = crypto(28677, TSBSymmetricCryptoMode.cmGCM, "00000000000000000000000000000000", "");
		Gcm.setNonce(new byte[12]);
		byte[][] C = new byte[][] { new byte[32] };
		// A 16-byte zero plaintext with no associated data gives 16 ciphertext bytes plus a
		// 16-byte tag, so 32.
		assertEquals(32, Gcm.encryptAEAD(null, 0, 0, new byte[16], 0, 16, C, 0, 32));
		assertEquals("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf", Hex.toHexString(C[0]));
		byte[][] P = new byte[][] { new byte[16] };
		assertEquals(16, Gcm.decryptAEAD(null, 0, 0, C[0], 0, 32, P, 0, 16));
		C[0][3] ^= 1;
		// A failed tag check is reported as -1, not as an exception.
		assertEquals(-1, Gcm.decryptAEAD(null, 0, 0, C[0], 0, 32, P, 0, 16));
		// the plain calls have no cipher in GCM mode and must not hand the input back
		assertThrows(EElSymmetricCryptoError.class, () -> Gcm.encrypt(new byte[16], 0, 16, new byte[][] { new byte[16] }, 0, 16));
	}
}
