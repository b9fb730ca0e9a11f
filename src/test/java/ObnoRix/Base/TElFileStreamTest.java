/*
 * Opens TElFileStream on files in a temporary directory with numeric modes and with share-deny
 * flags. It checks which opens need an existing file, that rewriting replaces old content, how
 * seek and read behave near the end, and that a denying open keeps out other denying opens.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElFileStreamTest
{
	@TempDir
	Path dir;

	@Test
	void writeModeMakesTheFileAnewAndReadWriteModeReadsIt()
	{
		String name = dir.resolve("f.bin").toString();
		// fmOpenReadWrite needs the file to be there
		assertThrows(UncheckedIOException.class, () -> new TElFileStream(name, 66));
		TElFileStream fs = new TElFileStream(name, 65);
		fs.write(new byte[] { 1, 2, 3, 4 }, 0, 4);
		fs.Free();
		fs = new TElFileStream(name, 1);
		// Writing 2 bytes after opening with mode 1 leaves a 2-byte file, so that mode drops the
		// old 4 bytes.
		fs.write(new byte[] { 7, 8 }, 0, 2);
		fs.Free();
		fs = new TElFileStream(name, 66);
		byte[] buf = new byte[4];
		assertEquals(2, fs.getLength());
		// Seeking -1 from the end of a 2-byte file lands at 1, and a 4-byte read there gets only
		// the last byte, 8.
		assertEquals(1, fs.seek(-1, TSBSeekOrigin.soFromEnd));
		assertEquals(1, fs.read(buf, 0, 4));
		assertEquals(8, buf[0]);
		fs.Free();
		assertEquals(2, new File(name).length());
	}

	@Test
	void aDenyingOpenKeepsOthersOut()
	{
		String name = dir.resolve("g.bin").toString();
		TElFileStream first = new TElFileStream(name, "rw", true);
		// While first holds its denying open, a second denying open throws UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new TElFileStream(name, "rw", true));
		// an open that denies nothing doesn't ask
		new TElFileStream(name, "r", false).Free();
		first.Free();
		// Once first is freed, a denying open succeeds again.
		new TElFileStream(name, "r", true).Free();
	}
}
