/*
 * Checks the WinZip AES encrypting unit against a JCE computation of the same format and against
 * the decrypting unit. aesEntry builds a deflate (method 8) entry with 256-bit WinZip encryption,
 * which both units read from setProcessingEntry. decrypt runs the decrypting unit in 7-byte
 * blocks. The first test rebuilds the key derivation, verifier, counter-mode stream and truncated
 * HMAC from the packed output. The other tests expect EElZipError, with a given code, for a wrong
 * password, a changed ciphertext byte, a cut entry and a cancelled password prompt.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElZipWinZipAesEncryptingUnitTest {
	static TElZipArchiveDirectoryEntry aesEntry() {
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		Entry.setCompressionMethod(8);
		Entry.setWinZipEncryption(true);
		Entry.setWinZipAesKeySize(256);
		return Entry;
	}

	static byte[] decrypt(TElZipArchiveDirectoryEntry Entry, byte[] Packed, String Password) {
		// The compressed size is set to the full packed length, which counts the salt, the
		// verifier and the trailing code as well as the ciphertext.
		Entry.setCompressedSize(Packed.length);
		TElZipWinZipAesDecryptingUnit Unit = new TElZipWinZipAesDecryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword(Password);
		// 7 does not divide 16, so the blocks straddle the salt, verifier, ciphertext and code
		// boundaries.
		return ZipTestUnits.run(Unit, Packed, 7);
	}

	/** Salt, verifier, AES-CTR (little-endian counter from 1) and HMAC-SHA1 as WinZip AE-x lays them out. */
	@Test
	void encryptsAsWinZipAesAndDecryptsBack() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElZipArchiveDirectoryEntry Entry = aesEntry();
		TElZipWinZipAesEncryptingUnit Unit = new TElZipWinZipAesEncryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword("secret");
		byte[] Packed = ZipTestUnits.run(Unit, Data, 1000);
		// The layout is a 16-byte salt, a 2-byte verifier, ciphertext as long as the data (counter
		// mode adds no padding) and a 10-byte code; for the 9 bytes of "some data" that gives 37
		// bytes.
		assertEquals(16 + 2 + Data.length + 10, Packed.length);

		byte[] Salt = Arrays.copyOf(Packed, 16);
		// PBKDF2 with 1000 iterations yields 66 bytes: bytes 0-31 are the AES key, bytes 32-63 the
		// HMAC key and bytes 64-65 the verifier, as the checks below slice them.
		byte[] Keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec("secret".toCharArray(), Salt, 1000, 66 * 8)).getEncoded();
		assertArrayEquals(Arrays.copyOfRange(Keys, 64, 66), Arrays.copyOfRange(Packed, 16, 18));
		Cipher Aes = Cipher.getInstance("AES/ECB/NoPadding");
		Aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Keys, 0, 32, "AES"));
		byte[] Counter = new byte[16];
		for (int Block = 0; Block < 2; Block++) {
			// The counter is little-endian from 1, so only byte 0 changes for the two blocks
			// checked here (1, then 2); only the first 32 bytes of ciphertext are compared.
			Counter[0] = (byte) (Block + 1);
			byte[] Stream = Aes.doFinal(Counter);
			for (int i = 0; i < 16; i++)
				assertEquals(Data[Block * 16 + i] ^ Stream[i], Packed[18 + Block * 16 + i]);
		}
		Mac Hmac = Mac.getInstance("HmacSHA1");
		Hmac.init(new SecretKeySpec(Keys, 32, 32, "HmacSHA1"));
		// The HMAC covers the ciphertext, not the plain data, and only the first 10 of its 20
		// bytes are stored.
		byte[] Tag = Hmac.doFinal(Arrays.copyOfRange(Packed, 18, 18 + Data.length));
		assertArrayEquals(Arrays.copyOf(Tag, 10), Arrays.copyOfRange(Packed, Packed.length - 10, Packed.length));

		assertArrayEquals(Data, decrypt(Entry, Packed, "secret"));
	}

	@Test
	void wrongPasswordAndAlteredDataAreRefused() {
		TElZipArchiveDirectoryEntry Entry = aesEntry();
		TElZipWinZipAesEncryptingUnit Unit = new TElZipWinZipAesEncryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword("secret");
		byte[] Packed = ZipTestUnits.run(Unit, "some data".getBytes(), 100);
		// The same code, 124937, is expected when the password prompt is cancelled.
		assertEquals(124937, assertThrows(EElZipError.class, () -> decrypt(Entry, Packed, "wrong")).getErrorCode());
		// Index 20 lies past the 18 bytes of salt and verifier, so the password still checks and
		// only the authentication code can catch the change.
		Packed[20] ^= 1;
		assertEquals(124948, assertThrows(EElZipError.class, () -> decrypt(Entry, Packed, "secret")).getErrorCode());
	}

	/** An entry cut inside its authentication code is refused, not taken without the HMAC check. */
	@Test
	void aTruncatedEntryIsRefused() {
		TElZipArchiveDirectoryEntry Entry = aesEntry();
		TElZipWinZipAesEncryptingUnit Unit = new TElZipWinZipAesEncryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword("secret");
		byte[] Packed = ZipTestUnits.run(Unit, "some data".getBytes(), 100);
		Entry.setCompressedSize(Packed.length);
		TElZipWinZipAesDecryptingUnit Dec = new TElZipWinZipAesDecryptingUnit();
		Dec.setProcessingEntry(Entry);
		Dec.setPassword("secret");
		// Dropping 5 bytes leaves half of the 10-byte code, while the entry still declares the
		// full compressed size.
		byte[] Cut = Arrays.copyOf(Packed, Packed.length - 5);
		assertEquals(124960, assertThrows(EElZipError.class, () -> ZipTestUnits.run(Dec, Cut, 7)).getErrorCode());
	}

	/**
	 * Called by name through TSBZipPasswordNeededEvent with these four parameter types; it sets
	 * Cancel and leaves Password as it is.
	 */
	void cancelPrompt(TObject Sender, TObject Param, TSBString Password, TSBBoolean Cancel) {
		Cancel.value = true;
	}

	@Test
	void aCancelledPasswordPromptEncryptsNothing() {
		TElZipWinZipAesEncryptingUnit Unit = new TElZipWinZipAesEncryptingUnit();
		// No password is set on this unit.
		Unit.setProcessingEntry(aesEntry());
		Unit.setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "cancelPrompt",
			new Class[] { TObject.class, TObject.class, TSBString.class, TSBBoolean.class }));
		assertEquals(124937, assertThrows(EElZipError.class,
			() -> ZipTestUnits.run(Unit, "some data".getBytes(), 100)).getErrorCode());
		Unit.Free();
	}
}
