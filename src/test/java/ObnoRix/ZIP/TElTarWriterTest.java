/*
 * Tests that tar headers pass between this package and Commons Compress in both directions, and
 * that archive creation and opening stop at the licence error. A directory entry writes a header
 * that the Commons reader parses. A Commons-written archive goes to TElTarProcessor, whose
 * header-loaded event calls headerLoaded by reflection to fill the shared Entries list, which is
 * checked afterwards. The last test maps an octal mode string to the nine permission flags.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElTarFileHeader;
import ObnoRix.Base.TElTarProcessor;
import ObnoRix.Base.TSBTarFileHeaderLoadedEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElTarWriterTest {
	@Test
	void tarringAFileAndReadingItBackStopsAtTheLicence(@TempDir Path Dir) throws Exception {
		Path File = Files.writeString(Dir.resolve("a.txt"), "hello");
		assertThrows(EElLicenseError.class, new TElTarWriter()::createArchive);
		Path Tar = Dir.resolve("a.tar");
		try (TarArchiveOutputStream Out = new TarArchiveOutputStream(Files.newOutputStream(Tar))) {
			Out.putArchiveEntry(Out.createArchiveEntry(File, "a.txt"));
			Out.write(Files.readAllBytes(File));
			Out.closeArchiveEntry();
		}
		assertThrows(EElLicenseError.class, () -> new TElTarReader().open(Tar.toString(), true));
	}

	@Test
	void entryWritesAHeaderOthersRead() throws Exception {
		byte[] Data = "hello tar\n".getBytes();
		TElTarArchiveDirectoryEntry Entry = new TElTarArchiveDirectoryEntry(new TElTarWriter());
		Entry.setFileName("a.txt");
		Entry.setFileSize(Data.length);
		Entry.getAttributes().setMode(0640);
		Entry.getAttributes().setFileType(TSBTarFileType.uftRegularFile);
		Entry.getAttributes().setModifyTime(new Date(1700000000000L));
		TElMemoryStream Out = new TElMemoryStream();
		assertTrue(Entry.saveHeaderToStream(Out));
		Out.write(Data, 0, Data.length);
		// Pads the 10 data bytes to a full 512-byte block and then adds two zero blocks, the tar
		// end marker: 1536 minus 10 gives 1526 zero bytes.
		Out.write(new byte[1024 + 512 - Data.length], 0, 1024 + 512 - Data.length);
		TarArchiveInputStream In = new TarArchiveInputStream(new ByteArrayInputStream(ZipTestUnits.bytes(Out)));
		TarArchiveEntry Read = In.getNextEntry();
		assertEquals("a.txt", Read.getName());
		assertEquals(0640, Read.getMode());
		assertEquals(1700000000000L, Read.getModTime().getTime());
		assertArrayEquals(Data, In.readAllBytes());
	}

	/**
	 * Filled by headerLoaded as the processor reports each header. JUnit creates a new instance
	 * for each test method by default, so every test starts with an empty list.
	 */
	List<TElTarArchiveDirectoryEntry> Entries = new ArrayList<>();

	/**
	 * The event below finds this method by its name and parameter types, so renaming it or
	 * changing its signature breaks that lookup.
	 */
	void headerLoaded(TObject Sender, TElTarFileHeader Header) {
		TElTarArchiveDirectoryEntry Entry = new TElTarArchiveDirectoryEntry(new TElTarReader());
		Entry.loadFromTarFileHeader(Header);
		Entries.add(Entry);
	}

	@Test
	void entryTakesTheFieldsOfAHeaderOthersWrote() throws Exception {
		ByteArrayOutputStream Tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream Out = new TarArchiveOutputStream(Tar)) {
			TarArchiveEntry Entry = new TarArchiveEntry("dir/b.txt");
			Entry.setSize(3);
			// 0100755 carries type bits above the 0755 permissions, and the assertions below
			// expect the entry to keep the whole value.
			Entry.setMode(0100755);
			Entry.setUserId(1000);
			Entry.setModTime(1600000000000L);
			Out.putArchiveEntry(Entry);
			Out.write("abc".getBytes());
			Out.closeArchiveEntry();
		}
		TElMemoryStream In = new TElMemoryStream();
		In.write(Tar.toByteArray(), 0, Tar.size());
		In.setPosition(0);
		TElTarProcessor Processor = new TElTarProcessor();
		Processor.setOnTarFileHeaderLoaded(new TSBTarFileHeaderLoadedEvent(this, "headerLoaded",
				new Class[] { TObject.class, TElTarFileHeader.class }));
		Processor.process(In);
		// The processor works through its input in steps, so dataAvailable is called until it
		// reports everything processed.
		while (!Processor.getProcessed())
			Processor.dataAvailable();
		assertEquals(1, Entries.size());
		TElTarArchiveDirectoryEntry Entry = Entries.get(0);
		assertEquals(3, Entry.getAttributes().getFileSize());
		assertEquals(0100755, Entry.getAttributes().getMode());
		assertEquals(1000, Entry.getAttributes().getUID());
		assertEquals(TSBTarFileType.uftRegularFile, Entry.getAttributes().getFileType());
		assertEquals(1600000000000L, Entry.getAttributes().getModifyTime().getTime());
	}

	@Test
	void entryReadsPermissionsAtTheirTarOctalBits() {
		TElTarFileHeader Header = new TElTarFileHeader();
		// The mode field is eight bytes: seven octal digits and a closing NUL.
		Header.getBase().setMode("0000644\0".getBytes());
		TElTarArchiveDirectoryEntry Entry = new TElTarArchiveDirectoryEntry(new TElTarReader());
		Entry.loadFromTarFileHeader(Header);
		TElTarFileAttributes A = Entry.getAttributes();
		// 0644 splits into owner 6 (read, write), group 4 (read) and other 4 (read), so the flags
		// run true, true, false, then true, false, false twice.
		assertArrayEquals(new boolean[] { true, true, false, true, false, false, true, false, false },
			new boolean[] { A.getOwnerRead(), A.getOwnerWrite(), A.getOwnerExecute(), A.getGroupRead(),
				A.getGroupWrite(), A.getGroupExecute(), A.getOtherRead(), A.getOtherWrite(), A.getOtherExecute() });
	}
}
