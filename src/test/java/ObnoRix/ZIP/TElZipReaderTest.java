package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;

/**
 * Archives made by other tools (Info-ZIP zip, 7-Zip), read behind the licence checks of
 * TElZipReader.open and extractContents, as they read them.
 */
class TElZipReaderTest {
	/** The text the shipped archives hold as a.txt. */
	static final byte[] A_TXT = text();

	static byte[] text() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 400; i++)
			sb.append("line ").append(i).append(" of the sample text\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] resource(String Name) throws Exception {
		return TElZipReaderTest.class.getResourceAsStream(Name).readAllBytes();
	}

	/** As open(Stream) does behind its licence check. */
	static TElZipReader open(byte[] Zip, String Password) {
		TElZipReader R = new TElZipReader();
		R.setPassword(Password);
		R.FWorkStream = new TElMemoryStream(Zip, 0, Zip.length);
		R.FIsReadOnly = false;
		R.FOwnStream = false;
		R.internalOpen();
		return R;
	}

	/** As extractContents does behind its licence check. */
	static byte[] contents(TElZipReader R, String Path) {
		TElZipArchiveDirectoryEntry Entry = R.getDirectory().entryWithPath(Path);
		R.FExtractingToPath = false;
		R.FOverallProcessed = 0L;
		R.FOverallTotal = R.calculateTotalExtractionSize(Entry);
		TElMemoryStream Out = new TElMemoryStream();
		Entry.setExtractionStream(Out);
		R.internalExtract(Entry);
		return ZipTestUnits.bytes(Out);
	}

	@Test
	void zipCryptoWithADataDescriptorOpensWithTheRightPasswordOnly() throws Exception {
		// zip -P secret: a.txt deflated (one check byte), b.txt stored (version 1.0, two check
		// bytes), both with flag bit 3, so the header holds the modification time, not the CRC
		byte[] Zip = resource("infozip-encrypted.zip");
		TElZipReader R = open(Zip, "secret");
		assertArrayEquals(A_TXT, contents(R, "a.txt"));
		assertEquals("stored entry, checked by two header bytes\n", new String(contents(R, "b.txt"), StandardCharsets.US_ASCII));
		TElZipReader Wrong = open(Zip, "secreT");
		assertEquals("Invalid password", assertThrows(EElZipError.class, () -> contents(Wrong, "a.txt")).getMessage());
	}

	@Test
	void zip64FieldsHoldOnlyTheMarkedValues() throws Exception {
		// zip -fz: the local header's Zip64 field holds the two sizes (16 bytes), the central one
		// only what its header marks
		TElZipReader R = open(resource("infozip-zip64.zip"), "");
		TElZipArchiveDirectoryEntry Entry = R.getDirectory().entryWithPath("a.txt");
		assertEquals(A_TXT.length, Entry.getFileSize());
		assertArrayEquals(A_TXT, contents(R, "a.txt"));
	}

	@Test
	void lzmaWithAnEndMarkerReads() throws Exception {
		// 7z -m0=lzma sets flag bit 1: the stream ends with a marker though its size is known
		TElZipReader R = open(resource("7zip-lzma.zip"), "");
		assertArrayEquals(A_TXT, contents(R, "a.txt"));
	}

	@Test
	void aTruncatedArchiveRaisesInsteadOfHanging() throws Exception {
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		try (ZipOutputStream Zip = new ZipOutputStream(Out)) {
			Zip.putNextEntry(new ZipEntry("a.txt"));
			Zip.write(A_TXT);
		}
		// cut inside the local header, read entry by entry as the processor reads a stream
		byte[] Cut = Arrays.copyOf(Out.toByteArray(), 20);
		TElZipProcessor Processor = new TElZipProcessor();
		Processor.setUseCentralDirectory(false);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals("Unexpected end of data",
			assertThrows(EElZipError.class, () -> {
				Processor.process(new TElMemoryStream(Cut, 0, Cut.length));
				while (!Processor.getProcessed())
					Processor.dataAvailable();
			}).getMessage()));
	}

	/** Two stored entries, a.txt and b.txt, as the JDK writes them (sizes in the local headers). */
	static byte[] storedArchive() throws Exception {
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		try (ZipOutputStream Zip = new ZipOutputStream(Out)) {
			for (String Name : new String[] { "a.txt", "b.txt" }) {
				ZipEntry Entry = new ZipEntry(Name);
				Entry.setMethod(ZipEntry.STORED);
				Entry.setSize(A_TXT.length);
				Entry.setCrc(ZipTestUnits.crc(A_TXT) & 0xffffffffL);
				Zip.putNextEntry(Entry);
				Zip.write(A_TXT);
			}
		}
		return Out.toByteArray();
	}

	@Test
	void anArchiveWithADamagedDirectoryOpensFromTheLocalHeaders() throws Exception {
		// no end record and central headers whose signatures are damaged: no central directory
		// is found, so the local headers are walked up to the first other signature
		byte[] Whole = storedArchive();
		byte[] Zip = Arrays.copyOf(Whole, Whole.length - 22);
		for (int i = 0; i + 3 < Zip.length; i++)
			if (Zip[i] == 'P' && Zip[i + 1] == 'K' && Zip[i + 2] == 1 && Zip[i + 3] == 2)
				Zip[i + 3] = 0;
		TElZipReader R = open(Zip, "");
		assertArrayEquals(A_TXT, contents(R, "a.txt"));
		assertArrayEquals(A_TXT, contents(R, "b.txt"));
	}

	@Test
	void entryDataCutShortRaisesInsteadOfHanging() throws Exception {
		byte[] Zip = storedArchive();
		TElZipReader R = open(Zip, "");
		// the file ends inside a.txt's data
		R.FWorkStream = new TElMemoryStream(Zip, 0, 100);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals("Unexpected end of file data",
			assertThrows(EElZipError.class, () -> contents(R, "a.txt")).getMessage()));
	}
}
