/*
 * Checks the compressing units against outside decoders and keeps each unit's CRC-32 equal to the
 * one ZipTestUnits computes. Raw deflate goes to the JDK Inflater, bzip2 to Commons Compress and
 * back through the package's own decompressing unit, and LZMA through its own decompressing unit.
 * Deflate and bzip2 data passes through ZipTestUnits.run in fixed-size pieces.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayInputStream;
import java.util.zip.Inflater;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.Test;

/** The compressing units keep the CRC-32 of what they are given and write what others inflate. */
class TElZipProcessingUnitTest {
	@Test
	void deflateUnitWritesRawDeflate() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElZipDeflateCompressingUnit Unit = new TElZipDeflateCompressingUnit();
		byte[] Packed = ZipTestUnits.run(Unit, Data, 1000);
		assertEquals(ZipTestUnits.crc(Data), Unit.getCRC32());
		// The true argument selects raw deflate with no zlib header or checksum, the form a ZIP
		// entry body takes.
		Inflater Inflate = new Inflater(true);
		Inflate.setInput(Packed);
		byte[] Back = new byte[Data.length];
		assertEquals(Data.length, Inflate.inflate(Back));
		assertArrayEquals(Data, Back);
	}

	@Test
	void bzip2UnitsWriteAndReadBzip2() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElZipBZip2CompressingUnit Unit = new TElZipBZip2CompressingUnit();
		byte[] Packed = ZipTestUnits.run(Unit, Data, 1000);
		assertEquals(ZipTestUnits.crc(Data), Unit.getCRC32());
		assertArrayEquals(Data, new BZip2CompressorInputStream(new ByteArrayInputStream(Packed)).readAllBytes());
		TElZipBZip2DecompressingUnit Back = new TElZipBZip2DecompressingUnit();
		assertArrayEquals(Data, ZipTestUnits.run(Back, Packed, 77));
		assertEquals(ZipTestUnits.crc(Data), Back.getCRC32());
	}

	@Test
	void lzmaUnitsPackTheInputStreamAndUnpackIt() {
		byte[] Data = ZipTestUnits.text();
		TElZipArchiveDirectoryEntry Entry = new TElZipArchiveDirectoryEntry();
		Entry.setFileSize(Data.length);
		TElMemoryStream In = new TElMemoryStream();
		In.write(Data, 0, Data.length);
		TElZipLzmaCompressingUnit Unit = new TElZipLzmaCompressingUnit();
		Unit.setProcessingEntry(Entry);
		Unit.setInputStream(In);
		TElMemoryStream Out = new TElMemoryStream();
		Unit.setOutputStream(Out);
		Unit.initializeProcessing();
		// The LZMA unit packs what it reads from its input stream, not the block passed in. A
		// one-byte dummy block is given, and Size comes back holding the count taken, the full
		// data length.
		int[] Size = { 1 };
		Unit.processBlock(new byte[1], 0, Size);
		Unit.finalizeProcessing();
		assertEquals(Data.length, Size[0]);
		assertEquals(ZipTestUnits.crc(Data), Unit.getCRC32());
		byte[] Packed = ZipTestUnits.bytes(Out);
		TElZipLzmaDecompressingUnit Back = new TElZipLzmaDecompressingUnit();
		Back.setProcessingEntry(Entry);
		TElMemoryStream Result = new TElMemoryStream();
		Back.setOutputStream(Result);
		Back.initializeProcessing();
		// Unlike the compressing unit, the decompressing one takes its input from the block passed
		// in, here the whole packed stream at once.
		Back.processBlock(Packed, 0, new int[] { Packed.length });
		Back.finalizeProcessing();
		assertArrayEquals(Data, ZipTestUnits.bytes(Result));
	}
}
