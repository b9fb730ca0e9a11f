/*
 * Pins ChaCha20 and its Poly1305 AEAD to the RFC 7539 vectors in three ways: the raw keystream
 * call, the static seal and open helpers under both tag layouts, and the factory-built cipher
 * object driven by update calls. Every key comes from seq.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBChaCha20Test {
	static final byte[] SUNSCREEN = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for "
			+ "the future, sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);

	/**
	 * Builds the counting key From, From+1 … From+31, each cast to a byte, so seq(0x80) gives 80
	 * 81 … 9f.
	 */
	static byte[] seq(int From) {
		byte[] K = new byte[32];
		for (int i = 0; i < 32; i++)
			K[i] = (byte) (From + i);
		return K;
	}

	@Test
	void chacha20GivesTheRfc7539Vector() {
		// The third argument is the initial block counter, 1 in the vector.
		byte[] C = SBChaCha20.chaCha20Encrypt(seq(0), Hex.decode("000000000000004a00000000"), 1, SUNSCREEN);
		assertEquals("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0bf91b65c5524733ab8f593dabcd62b357"
				+ "1639d624e65152ab8f530c359f0861d807ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab77937365af90bbf74a35be6b40b8eedf2785e42874d",
				Hex.toHexString(C));
	}

	@Test
	void aeadSealsAndOpensTheRfc7539VectorAndRefusesAWrongTag() {
		byte[] Nonce = Hex.decode("070000004041424344454647");
		byte[] AAD = Hex.decode("50515253c0c1c2c3c4c5c6c7");
		byte[] Tag = new byte[16];
		byte[] C = SBChaCha20.aeadEncrypt(seq(0x80), Nonce, SUNSCREEN, AAD, TSBPoly1305Mode.pmDefault, Tag);
		assertEquals("d31a8d34648e60db7b86afbc53ef7ec2", Hex.toHexString(C).substring(0, 32));
		assertEquals("1ae10b594f09e26a7e902ecbd0600691", Hex.toHexString(Tag));
		// aeadDecrypt reports the tag check as its boolean result and hands the plaintext back
		// through P[0].
		byte[][] P = new byte[1][];
		assertTrue(SBChaCha20.aeadDecrypt(seq(0x80), Nonce, C, AAD, Tag, TSBPoly1305Mode.pmDefault, P));
		assertArrayEquals(SUNSCREEN, P[0]);
		// the OpenSSH layout covers other bytes, so its tag does not open the RFC 7539 one
		assertFalse(SBChaCha20.aeadDecrypt(seq(0x80), Nonce, C, AAD, Tag, TSBPoly1305Mode.pmOpenSSH, P));
		// After a failed check P[0] holds no bytes, so unverified plaintext is not handed out.
		assertEquals(0, P[0].length);
	}

	@Test
	void theAeadCipherClassSealsOneMessagePerUpdate() {
		TElSymmetricCrypto Crypto = new TElSymmetricCryptoFactory().createInstance(28708, 29462, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
		TElSymmetricKeyMaterial Key = new TElSymmetricKeyMaterial(null);
		Key.setKey(seq(0x80));
		Crypto.setKeyMaterial(Key);
		Crypto.initializeEncryption();
		// The nonce goes in after initializeEncryption and the AAD before the update; one
		// encryptUpdate seals the whole message, so the tag can be read right after it.
		Crypto.setNonce(Hex.decode("070000004041424344454647"));
		TElAEADChaCha20Poly1305SymmetricCrypto Aead = (TElAEADChaCha20Poly1305SymmetricCrypto) Crypto;
		Aead.setAAD(Hex.decode("50515253c0c1c2c3c4c5c6c7"));
		byte[][] C = new byte[][] { new byte[SUNSCREEN.length] };
		Crypto.encryptUpdate(SUNSCREEN, 0, SUNSCREEN.length, C, 0, SUNSCREEN.length);
		assertEquals("1ae10b594f09e26a7e902ecbd0600691", Hex.toHexString(Aead.getTag()));
		byte[] Bad = Aead.getTag();
		Bad[0] ^= 1;
		// The changed bytes go back through setTag, so the stored tag differs in one bit whether
		// or not getTag returned the live array.
		Aead.setTag(Bad);
		Crypto.initializeDecryption();
		assertThrows(EElSymmetricCryptoError.class, () -> Crypto.decryptUpdate(C[0], 0, C[0].length, new byte[][] { new byte[C[0].length] }, 0, C[0].length));
	}
}
