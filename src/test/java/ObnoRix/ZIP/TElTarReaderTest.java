/*
 * Checks that extracting a tar entry whose data the file cuts short raises EElTarFatalError with
 * "Unexpected end of file data" rather than looping. It drives the reader's internal open and
 * extract steps on an in-memory stream.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;

/** Reads behind the licence checks of TElTarReader.open and extractContents, as they read. */
class TElTarReaderTest {
	@Test
	void entryDataCutShortRaisesInsteadOfHanging() throws Exception {
		byte[] Data = ZipTestUnits.text();
		ByteArrayOutputStream Tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream Out = new TarArchiveOutputStream(Tar)) {
			TarArchiveEntry Entry = new TarArchiveEntry("a.txt");
			Entry.setSize(Data.length);
			Out.putArchiveEntry(Entry);
			Out.write(Data);
			Out.closeArchiveEntry();
		}
		// the file ends inside a.txt's data
		byte[] Cut = Arrays.copyOf(Tar.toByteArray(), 512 + 1000);
		// The cut keeps the 512-byte header block plus 1000 bytes, fewer than the size that header
		// records for a.txt.
		TElTarReader R = new TElTarReader();
		R.FInputStream = new TElMemoryStream(Cut, 0, Cut.length);
		R.internalOpen();
		TElTarArchiveDirectoryEntry Entry = R.getDirectory().entryWithPath("a.txt");
		Entry.setExtractionStream(new TElMemoryStream());
		// The preemptive timeout fails the test if extraction blocks waiting for data instead of
		// raising.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals("Unexpected end of file data",
			assertThrows(EElTarFatalError.class, () -> R.internalExtract(Entry)).getMessage()));
	}
}
