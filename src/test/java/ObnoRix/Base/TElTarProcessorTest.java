package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElTarProcessorTest {
	private final List<String> seen = new ArrayList<>();

	void headerLoaded(TObject sender, TElTarFileHeader header) {
		seen.add(ascii(header.getBase().getName()) + "|" + ascii(header.getBase().getSize()) + "|" + header.getLocalHeaderOffset()
				+ "|" + (header.getHasUStar() ? ascii(header.getUStar().getUName()) : "-"));
	}

	void archiveError(TObject sender, int code, String message, TSBBoolean tryContinue) {
		seen.add("error " + code);
		TSBBoolean.assign(false).fpcDeepCopy(tryContinue);
	}

	private static String ascii(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1).replace("\0", "");
	}

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A header block laid out as the ZIP part's TElTarArchiveDirectoryEntry writes it. */
	private static byte[] header(String name, int size, boolean ustar) {
		TElTarFileHeader h = new TElTarFileHeader();
		TElBaseTarHeader base = h.getBase();
		base.loadFromBuffer(new byte[257]);
		base.setName(b(name));
		base.setMode(b("0000644\0"));
		base.setUID(b("0001750\0"));
		base.setGID(b("0001750\0"));
		base.setSize(b(String.format("%011o\0", size)));
		base.setMTime(b("14000000000\0"));
		base.getTypeFlag()[0] = '0';
		TElUStarTarHeader u = new TElUStarTarHeader();
		if (ustar) {
			u.setMagic(b("ustar  \0"));
			u.setUName(b("alice"));
			h.setUStar(new TElUStarTarHeader());
			h.getUStar().assign(u);
			h.setHasUStar(true);
		}
		base.setCheckSum(b(String.format("%06o\0 ", h.calculateCheckSum())));
		byte[] block = new byte[512];
		System.arraycopy(base.saveToBuffer(), 0, block, 0, 257);
		System.arraycopy(u.saveToBuffer(), 0, block, 257, 243);
		return block;
	}

	private TElMemoryStream archive() {
		TElMemoryStream s = new TElMemoryStream();
		byte[] data = b("hello tar");
		s.write(header("a.txt", data.length, true), 0, 512);
		s.write(java.util.Arrays.copyOf(data, 512), 0, 512);
		s.write(header("dir/b.bin", 0, false), 0, 512);
		s.write(new byte[1024], 0, 1024);
		s.setPosition(0);
		return s;
	}

	private void read(TElMemoryStream s) {
		TElTarProcessor p = new TElTarProcessor();
		p.setOnTarFileHeaderLoaded(new TSBTarFileHeaderLoadedEvent(this, "headerLoaded", new Class[] { TObject.class, TElTarFileHeader.class }));
		p.setOnArchiveError(new TSBTarArchiveErrorEvent(this, "archiveError", new Class[] { TObject.class, int.class, String.class, TSBBoolean.class }));
		p.process(s);
		while (!p.getProcessed())
			p.dataAvailable();
	}

	@Test
	void writtenArchiveReadsBack() throws Exception {
		TElMemoryStream s = archive();
		read(s);
		assertEquals(List.of("a.txt|00000000011|0|alice", "dir/b.bin|00000000000|1024|-"), seen);
		// commons-compress reads the same archive
		try (TarArchiveInputStream in = new TarArchiveInputStream(new java.io.ByteArrayInputStream(s.getBuffer(), 0, (int)s.getLength()))) {
			TarArchiveEntry e = in.getNextEntry();
			assertEquals("a.txt", e.getName());
			assertEquals("alice", e.getUserName());
			assertEquals("hello tar", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			assertEquals("dir/b.bin", in.getNextEntry().getName());
			assertNull(in.getNextEntry());
		}
	}

	@Test
	void damagedChecksumGoesToTheErrorHandler() {
		TElMemoryStream s = archive();
		s.getBuffer()[1024 + 1] ^= 1; // second header's name
		assertThrows(EObnoRixError.class, () -> read(s));
		assertEquals("error " + TElTarProcessor.TAR_ERROR_INVALID_CHECKSUM, seen.get(1));
	}
}
