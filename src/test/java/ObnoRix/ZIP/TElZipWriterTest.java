/*
 * Tests the ZIP writer and reader classes and the lower layers they build on. The first two tests
 * expect TElZipWriter and TElZipReader to stop with EElLicenseError, both for a plain archive and
 * for a WinZip-encrypted one. The third builds a one-entry archive by hand and has java.util.zip
 * read it: local header, deflate unit output, the local header again with the final sizes, the
 * central header, then the end record. The fourth runs TElZipProcessor over an archive from
 * ZipOutputStream, gathering central headers through centralHeaderLoaded, then inflates the second
 * entry's data. The last saves and reloads the UTF-8 name extension and checks its CRC.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElZipWriterTest {
	@Test
	void zippingFilesAndExtractingThemStopsAtTheLicence(@TempDir Path Dir) throws Exception {
		Path File = Files.writeString(Dir.resolve("a.txt"), "hello");
		TElZipWriter Writer = new TElZipWriter();
		assertThrows(EElLicenseError.class, Writer::createArchive);
		Path Zip = Dir.resolve("a.zip");
		// The reader is given an archive from ZipOutputStream, because createArchive has already
		// thrown.
		try (ZipOutputStream Out = new ZipOutputStream(Files.newOutputStream(Zip))) {
			Out.putNextEntry(new ZipEntry("a.txt"));
			Out.write(Files.readAllBytes(File));
		}
		TElZipReader Reader = new TElZipReader();
		assertThrows(EElLicenseError.class, () -> Reader.open(Zip.toString(), true));
	}

	@Test
	void zippingWithAPasswordStopsAtTheLicence(@TempDir Path Dir) {
		TElZipWriter Writer = new TElZipWriter();
		Writer.setEncrypt(true);
		Writer.setWinZipEncryption(true);
		Writer.setPassword("secret");
		assertThrows(EElLicenseError.class, Writer::createArchive);
		TElZipReader Reader = new TElZipReader();
		Reader.setPassword("secret");
		assertThrows(EElLicenseError.class, () -> Reader.extract("*", Dir.toString()));
	}

	/** What the writer does for one file, through the entry's headers and the deflate unit. */
	@Test
	void entryHeadersAndDeflateUnitMakeAnArchiveTheJdkReads(@TempDir Path Dir) throws Exception {
		byte[] Data = ZipTestUnits.text();
		// The seconds (20) are even because DOS timestamps in ZIP headers keep 2-second steps; an
		// odd second would come back one second off and fail the getTime check.
		Date Modified = Date.from(LocalDateTime.of(2024, 5, 17, 10, 30, 20).atZone(ZoneId.systemDefault()).toInstant());
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry(new TElZipWriter());
		Entry.setFileName("docs.txt");
		Entry.setCompressionMethod(8);
		Entry.setFileDateModified(Modified);
		Entry.updateInternalFileData();
		TElMemoryStream Out = new TElMemoryStream();
		// This first save only takes up room for the local header, because the CRC and sizes are
		// not known until the unit has run.
		Entry.FLocalFileHeader.saveToStream(Out, null);
		TElZipDeflateCompressingUnit Unit = new TElZipDeflateCompressingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setOutputStream(Out);
		Unit.initializeProcessing();
		// The count goes in through an int[] holder.
		Unit.processBlock(Data, 0, new int[] { Data.length });
		Unit.finalizeProcessing();
		Entry.setCRC32(Unit.getCRC32());
		Entry.setCompressedSize(Unit.getWrittenData());
		Entry.setFileSize(Data.length);
		// The data ends here, so this is where the central directory starts.
		long DirOffset = Out.getPosition();
		Out.setPosition(0);
		// The header is rewritten in place over its first copy; this is only sound while its
		// length stays the same, which holds because the name and extra fields are unchanged.
		Entry.FLocalFileHeader.saveToStream(Out, null);
		Out.setPosition(DirOffset);
		Entry.FCentralFileHeader.saveToStream(Out, null);
		TElZipEndOfCentralDirectory End = new TElZipEndOfCentralDirectory();
		End.setEntriesCount(1);
		End.setEntriesOnDiskCount(1);
		// The int casts hold because the archive is far below 2 GB.
		End.setCentralDirOffset((int) DirOffset);
		End.setCentralDirSize((int) (Out.getPosition() - DirOffset));
		End.saveToStream(Out, null);
		Path Zip = Files.write(Dir.resolve("docs.zip"), ZipTestUnits.bytes(Out));
		try (ZipFile Archive = new ZipFile(Zip.toFile())) {
			ZipEntry Read = Archive.getEntry("docs.txt");
			// Compared as int, since a CRC-32 above 2^31 is negative as an int; crc() casts the
			// same way.
			assertEquals(ZipTestUnits.crc(Data), (int) Read.getCrc());
			assertEquals(Modified.getTime(), Read.getTime());
			assertArrayEquals(Data, Archive.getInputStream(Read).readAllBytes());
		}
	}

	/**
	 * Filled by centralHeaderLoaded during process; JUnit creates a new instance for each test, so
	 * the list starts empty.
	 */
	List<TElZipCentralFileHeader> Headers = new ArrayList<>();

	void centralHeaderLoaded(TObject Sender, TElZipCentralFileHeader Header) {
		TElZipCentralFileHeader Copy = new TElZipCentralFileHeader();
		// A copy made by assign is kept, so the list does not depend on the passed object staying
		// unchanged after the event.
		Copy.assign(Header);
		Headers.add(Copy);
	}

	@Test
	void processorAndInflateUnitReadAJdkArchive() throws Exception {
		byte[] Data = ZipTestUnits.text();
		ByteArrayOutputStream Zip = new ByteArrayOutputStream();
		try (ZipOutputStream Out = new ZipOutputStream(Zip)) {
			// The directory entry comes first and has no data, so the file's header is at index 1.
			Out.putNextEntry(new ZipEntry("empty/"));
			Out.putNextEntry(new ZipEntry("empty/x.txt"));
			Out.write(Data);
		}
		TElMemoryStream In = new TElMemoryStream();
		In.write(Zip.toByteArray(), 0, Zip.size());
		In.setPosition(0);
		TElZipProcessor Processor = new TElZipProcessor();
		Processor.setOnCentralFileHeaderLoaded(new TSBZipCentralFileHeaderLoadedEvent(this, "centralHeaderLoaded",
				new Class[] { TObject.class, TElZipCentralFileHeader.class }));
		// Headers are read from the central directory, which sits at the end of the archive.
		Processor.setUseCentralDirectory(true);
		Processor.process(In);
		// process only starts the work; dataAvailable has to be called until getProcessed reports
		// the end.
		while (!Processor.getProcessed())
			Processor.dataAvailable();
		assertEquals(2, Headers.size());
		TElZipCentralFileHeader Header = Headers.get(1);
		assertEquals("empty/x.txt", new String(Header.getFileName()));
		In.setPosition(Header.getLocalHeaderOffset());
		TElZipLocalFileHeader[] Local = { new TElZipLocalFileHeader() };
		// processLocalHeader fills Local[0] through the one-element array; its data offset
		// accounts for the local header's variable-length name and extra field.
		assertTrue(Processor.processLocalHeader(In, Local));
		// The size is taken from the central header because ZipOutputStream puts a deflated
		// entry's sizes in a data descriptor after the data, leaving zeros in the local header.
		byte[] Packed = new byte[Header.getCompressedSize()];
		In.setPosition(Local[0].getDataOffset());
		In.read(Packed, 0, Packed.length);
		TElZipDeflateDecompressingUnit Unit = new TElZipDeflateDecompressingUnit();
		assertArrayEquals(Data, ZipTestUnits.run(Unit, Packed, 4096));
		assertEquals(Header.getCRC32(), Unit.getCRC32());
	}

	@Test
	void unicodePathFieldCarriesTheCrcOfItsName() {
		// "ï" takes two bytes in UTF-8, so Name is 10 bytes for 9 characters.
		byte[] Name = "naïve.txt".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		TElZipEntityUTF8FileNameExtension Ext = new TElZipEntityUTF8FileNameExtension();
		Ext.setFileName(Name);
		assertEquals(ZipTestUnits.crc(Name), Ext.getCRC32());
		// saveToBuffer takes the buffer and its size through holders; the body size fits exactly.
		byte[][] Buf = { new byte[Ext.getBodySize()] };
		assertTrue(Ext.saveToBuffer(Buf, 0, new int[] { Buf[0].length }));
		TElZipEntityUTF8FileNameExtension Read = new TElZipEntityUTF8FileNameExtension();
		Read.loadFromBuffer(Buf[0], 0, Buf[0].length);
		assertTrue(Read.getCRC32Valid());
		// After one bit of the body is flipped, reloading makes the stored CRC disagree with the
		// name it now holds.
		Buf[0][Buf[0].length - 1] ^= 1;
		Read.loadFromBuffer(Buf[0], 0, Buf[0].length);
		assertFalse(Read.getCRC32Valid());
	}
}
