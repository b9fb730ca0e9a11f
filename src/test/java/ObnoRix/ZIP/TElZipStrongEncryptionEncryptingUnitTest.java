/*
 * Tests the strong-encryption units in a round trip. The encrypting unit's output is fed in
 * 333-byte pieces to a decrypting unit that is given the original CRC-32 and size, and it must
 * give back the input. The first test covers sizes of 5, 32 and 20000 bytes and a wrong password.
 * The second leaves the algorithm and key size unset on the encrypting unit.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElZipStrongEncryptionEncryptingUnitTest {
	static byte[] decrypt(TElZipArchiveDirectoryEntry Entry, byte[] Packed, byte[] Data, String Password) {
		TElZipStrongEncryptionDecryptingUnit Unit = new TElZipStrongEncryptionDecryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword(Password);
		Unit.setFileCRC32(ZipTestUnits.crc(Data));
		Unit.setFileSize(Data.length);
		return ZipTestUnits.run(Unit, Packed, 333);
	}

	/** AES-256 with a password (APPNOTE 7), for sizes that end inside a cipher block and on one. */
	@Test
	void encryptsAndDecryptsWithThePassword() {
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		// The decrypt helper configures its unit from this entry, not from the encrypting unit, so
		// the entry's algorithm and key length must match what the encrypting unit is set to.
		Entry.getStrongEncryptionInfo().setEncryptionAlgorithm(0x6610);
		Entry.getStrongEncryptionInfo().setKeyLength(256);
		for (int Size : new int[] { 5, 32, 20000 }) {
			byte[] Data = java.util.Arrays.copyOf(ZipTestUnits.text(), Size);
			TElZipStrongEncryptionEncryptingUnit Unit = new TElZipStrongEncryptionEncryptingUnit();
			Unit.setProcessingEntry(Entry);
			Unit.setPassword("secret");
			Unit.setEncryptionAlgorithm(0x6610);
			Unit.setEncryptionKeySize(256);
			Unit.setUseTripleDES(false);
			byte[] Packed = ZipTestUnits.run(Unit, Data, 1000);
			assertArrayEquals(Data, decrypt(Entry, Packed, Data, "secret"));
			// The wrong-password check is made only for the 5-byte case, and it expects the same
			// error code as the old-style encryption test.
			if (Size == 5)
				assertEquals(124937, assertThrows(EElZipError.class, () -> decrypt(Entry, Packed, Data, "wrong")).getErrorCode());
		}
	}

	/** With no key size set, the default algorithm (AES-128) still encrypts to something readable. */
	@Test
	void encryptsWithTheDefaultKeySize() {
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		Entry.getStrongEncryptionInfo().setEncryptionAlgorithm(0x660E);
		Entry.getStrongEncryptionInfo().setKeyLength(128);
		byte[] Data = java.util.Arrays.copyOf(ZipTestUnits.text(), 100);
		TElZipStrongEncryptionEncryptingUnit Unit = new TElZipStrongEncryptionEncryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword("secret");
		byte[] Packed = ZipTestUnits.run(Unit, Data, 1000);
		assertArrayEquals(Data, decrypt(Entry, Packed, Data, "secret"));
	}
}
