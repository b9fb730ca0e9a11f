/*
 * Tests the gzip writer, the gzip reader and the units beneath them. The public archive calls are
 * expected to stop at the licence error. The units are checked against the JDK's gzip streams both
 * ways: the compressing unit's raw deflate body is wrapped by hand in a gzip header and trailer,
 * and the JDK's body, stripped of its header and trailer, goes to the decompressing unit. The last
 * test drives the writer's internal begin, update and finish steps and checks the modification
 * time in the header.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElGZipWriterTest {
	@Test
	void gzippingAFileAndReadingItBackStopsAtTheLicence(@TempDir Path Dir) throws Exception {
		Path File = Files.writeString(Dir.resolve("a.txt"), "hello");
		assertThrows(EElLicenseError.class, new TElGZipWriter()::createArchive);
		Path Gz = Dir.resolve("a.txt.gz");
		try (GZIPOutputStream Out = new GZIPOutputStream(Files.newOutputStream(Gz))) {
			Out.write(Files.readAllBytes(File));
		}
		assertThrows(EElLicenseError.class, () -> new TElGZipReader().open(Gz.toString(), true));
	}

	/** The units make and read the deflate body of a gzip member (RFC 1952) and its CRC-32. */
	@Test
	void unitsMakeAndReadTheBodyOfAGzipMember() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElGZipCompressingUnit Unit = new TElGZipCompressingUnit();
		byte[] Body = ZipTestUnits.run(Unit, Data, 1000);
		int Crc = Unit.getCRC32();
		assertEquals(ZipTestUnits.crc(Data), Crc);
		ByteArrayOutputStream Member = new ByteArrayOutputStream();
		// A minimal 10-byte gzip header as RFC 1952 lays it out: magic 1f 8b, method 8 (deflate),
		// no flags, zero modification time, no extra flags and OS byte 255 (unknown).
		Member.write(new byte[] { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255 });
		Member.write(Body);
		// The 8-byte trailer holds the CRC-32 and then the input length, each little-endian, so a
		// length of 1000 is written as e8 03 00 00.
		for (int v : new int[] { Crc, Data.length })
			Member.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
		assertArrayEquals(Data, new GZIPInputStream(new ByteArrayInputStream(Member.toByteArray())).readAllBytes());

		ByteArrayOutputStream Jdk = new ByteArrayOutputStream();
		try (GZIPOutputStream Out = new GZIPOutputStream(Jdk)) {
			Out.write(Data);
		}
		// Drops the JDK's 10-byte header, which has no optional fields here, and its 8-byte
		// trailer, leaving only the deflate body.
		byte[] JdkBody = Arrays.copyOfRange(Jdk.toByteArray(), 10, Jdk.size() - 8);
		TElGZipDecompressingUnit Back = new TElGZipDecompressingUnit();
		assertArrayEquals(Data, ZipTestUnits.run(Back, JdkBody, 500));
		assertEquals(Crc, Back.getCRC32());
	}

	/**
	 * As createArchive and compress do behind their licence checks, with the data supplied by the
	 * stream-needed event.
	 */
	@Test
	void writesTheDataTheEventSuppliesAndTheModificationTime() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElGZipWriter Writer = new TElGZipWriter();
		Writer.FAttributes = new TElGZipFileAttributes();
		Writer.setOnCompressionStreamNeeded(new TSBGZipCompressionStreamNeededEvent(
				(TSBGZipCompressionStreamNeededEvent.Callback) Sender -> new TElMemoryStream(Data, 0, Data.length)));
		Writer.getAttributes().setModifyTime(new Date(1700000000000L));
		TElMemoryStream Out = new TElMemoryStream();
		Writer.FOutputStream = Out;
		Writer.FBuffer = new byte[65536];
		Writer.internalBeginCompression();
		while (Writer.FFileSize > Writer.FProcessed)
			Writer.internalUpdateCompression();
		Writer.internalFinishCompression();
		byte[] Gz = ZipTestUnits.bytes(Out);
		// Bytes 4 to 7 hold the modification time in whole seconds, little-endian, so the date of
		// 1700000000000 ms must read back as 1700000000.
		assertEquals(1700000000, (Gz[4] & 0xff) | (Gz[5] & 0xff) << 8 | (Gz[6] & 0xff) << 16 | (Gz[7] & 0xff) << 24);
		assertArrayEquals(Data, new GZIPInputStream(new ByteArrayInputStream(Gz)).readAllBytes());
	}
}
