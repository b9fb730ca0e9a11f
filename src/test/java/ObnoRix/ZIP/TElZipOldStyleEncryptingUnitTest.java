/*
 * Tests the traditional ZIP encryption units. One test runs a round trip through the encrypting
 * and decrypting units with the right and with wrong passwords. The other decrypts an entry from
 * an Info-ZIP archive, locating it through the local header the processor parses. The decrypt
 * helper feeds the packed bytes in 5-byte pieces, so the 12-byte encryption header reaches the
 * unit across several calls.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class TElZipOldStyleEncryptingUnitTest {
	static byte[] decrypt(TElZipArchiveDirectoryEntry Entry, byte[] Packed, String Password, boolean IgnoreCheck) {
		TElZipOldStyleDecryptingUnit Unit = new TElZipOldStyleDecryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword(Password);
		Unit.setIgnorePasswordCheck(IgnoreCheck);
		return ZipTestUnits.run(Unit, Packed, 5);
	}

	@Test
	void encryptsAndDecryptsWithThePassword() {
		byte[] Data = ZipTestUnits.text();
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		Entry.setCRC32(ZipTestUnits.crc(Data));
		Entry.setVersionToExtract(20);
		TElZipOldStyleEncryptingUnit Unit = new TElZipOldStyleEncryptingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setPassword("secret");
		byte[] Packed = ZipTestUnits.run(Unit, Data, 700);
		// The output is the input length plus the 12-byte encryption header, with no padding.
		assertEquals(12 + Data.length, Packed.length);
		assertArrayEquals(Data, decrypt(Entry, Packed, "secret", false));
		// one check byte lets a wrong password through once in 256 headers, so four are tried
		int Refused = 0;
		for (String Wrong : new String[] { "wrong1", "wrong2", "wrong3", "wrong4" })
			try {
				decrypt(Entry, Packed, Wrong, false);
			} catch (EElZipError E) {
				assertEquals(124937, E.getErrorCode());
				Refused++;
			}
		// At least one of the four must be refused, since any of them may pass the check byte by
		// chance.
		assertTrue(Refused > 0);
	}

	/** An entry that Info-ZIP's "zip -P secret" stored (with a data descriptor, so no CRC check byte). */
	@Test
	void decryptsAnInfoZipEntry() {
		byte[] Zip = Base64.getDecoder().decode("UEsDBAoACQAAAGIRkV1LnQJQNQAAACkAAAAFAAAAaC50eHQDfB1XWQQIvGKWaO3oDq1i0/vZCYJ1hxXBvqSfjugJOW/0MrgYZb9cNAWzTSVg4h/aszEqM1BLBwhLnQJQNQAAACkAAABQSwECHgMKAAkAAABiEZFdS50CUDUAAAApAAAABQAAAAAAAAABAAAApIEAAAAAaC50eHRQSwUGAAAAAAEAAQAzAAAAaAAAAAAA");
		TElMemoryStream In = new TElMemoryStream();
		In.write(Zip, 0, Zip.length);
		In.setPosition(0);
		TElZipLocalFileHeader[] Header = { new TElZipLocalFileHeader() };
		assertTrue(new TElZipProcessor().processLocalHeader(In, Header));
		assertEquals(1, Header[0].getGeneralBitFlag() & 1);
		// Takes the 53 packed bytes that start at the data offset the processor found in the local
		// header.
		byte[] Packed = java.util.Arrays.copyOfRange(Zip, (int) Header[0].getDataOffset(), (int) Header[0].getDataOffset() + 53);
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		Entry.setVersionToExtract(Header[0].getVersionToExtract());
		// This entry is given no CRC, so the password check is switched off and only the recovered
		// text decides the result.
		assertEquals("Pack my box with five dozen liquor jugs.\n", new String(decrypt(Entry, Packed, "secret", true)));
	}
}
