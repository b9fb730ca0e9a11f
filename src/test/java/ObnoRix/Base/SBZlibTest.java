/*
 * Round-trips data through SBZlib, including the Deflate64 variant, and through SBBzip2,
 * compressing in pieces and decompressing through callbacks that append to the shared out stream.
 * One test calls SBZUncompressUnit's inflate directly. zlibOutput and bzip2Output are handed to
 * the output-func objects by name and parameter classes, so those must match. out is reset before
 * each decompression because the bzip2 compressor writes to it as well.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class SBZlibTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	boolean zlibOutput(byte[] buffer, int size, TObject param) {
		out.write(buffer, 0, size);
		return true;
	}

	boolean bzip2Output(byte[] buffer, int start, int size, TObject param) {
		out.write(buffer, start, size);
		return true;
	}

	private static byte[] sample() {
		byte[] data = new byte[200000];
		java.util.Random r = new java.util.Random(7);
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i % 1000 < 500 ? "the quick brown fox ".charAt(i % 20) : r.nextInt(256));
		return data;
	}

	private static void append(ByteArrayOutputStream s, byte[][] buf, int[] size) {
		s.write(buf[0], 0, size[0]);
	}

	private byte[] inflateInPieces(TZlibContext ctx, byte[] packed, int piece) {
		out.reset();
		TSBZLibOutputFunc f = new TSBZLibOutputFunc(this, "zlibOutput", new Class[] { byte[].class, int.class, TObject.class });
		for (int i = 0; i < packed.length; i += piece)
			SBZlib.decompressEx(ctx, Arrays.copyOfRange(packed, i, Math.min(packed.length, i + piece)), Math.min(piece, packed.length - i), f, null);
		SBZlib.finalizeDecompressionEx(ctx);
		return out.toByteArray();
	}

	@Test
	void zlibRoundTrip() {
		byte[] data = sample();
		TZlibContext ctx = new TZlibContext();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[][] buf = new byte[1][];
		int[] size = new int[1];
		SBZlib.initializeCompression(ctx, 6);
		// The input is split at 70000 between compress and compressEx, and finalizeCompressionEx
		// emits the tail; each call's output is appended before buf and size are reused.
		SBZlib.compress(ctx, data, 70000, buf, size);
		append(packed, buf, size);
		byte[] rest = Arrays.copyOfRange(data, 70000, data.length);
		SBZlib.compressEx(ctx, rest, rest.length, buf, size, false);
		append(packed, buf, size);
		SBZlib.finalizeCompressionEx(ctx, buf, size);
		append(packed, buf, size);
		byte[] z = packed.toByteArray();
		assertTrue(z.length < data.length);
		// fed in odd pieces, the stream reads back through SBZUncompressUnit
		SBZlib.initializeDecompression(ctx);
		assertArrayEquals(data, inflateInPieces(ctx, z, 777));
		// a changed byte fails the Adler-32 check or the decoding
		z[z.length - 2] ^= 1;
		// The context is reinitialised before each decompression, since inflateInPieces does not
		// do it.
		SBZlib.initializeDecompression(ctx);
		assertThrows(Exception.class, () -> inflateInPieces(ctx, z, 4096));
	}

	@Test
	void inflateEndsWhenTheOutputJustFits() {
		byte[] data = "the quick brown fox ".repeat(10).getBytes();
		java.util.zip.Deflater d = new java.util.zip.Deflater();
		d.setInput(data);
		d.finish();
		byte[] z = new byte[200];
		TZStreamRec[] s = { new TZStreamRec() };
		SBZUncompressUnit.inflateInit2_(s, 15, SBZCommonUnit.zlibVersion(), 0);
		s[0].next_in = z;
		s[0].avail_in = d.deflate(z);
		// The output buffer is exactly data.length, so no spare room is left once every byte is
		// written.
		s[0].next_out = new byte[data.length];
		s[0].avail_out = data.length;
		int r = SBZUncompressUnit.inflate(s, 0);
		// a call with no room left still reads the end of the data
		if (r == SBZCommonUnit.Z_OK)
			r = SBZUncompressUnit.inflate(s, 0);
		assertEquals(SBZCommonUnit.Z_STREAM_END, r);
		assertArrayEquals(data, s[0].next_out);
	}

	@Test
	void deflate64RoundTrip() throws Exception {
		byte[] data = sample();
		TZlibContext ctx = new TZlibContext();
		byte[][] buf = new byte[1][];
		int[] size = new int[1];
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		SBZlib.initializeCompressionEx(ctx, 6, SBZCommonUnit.MAX_WBITS);
		SBZlib.compressEx(ctx, data, data.length, buf, size, false);
		append(packed, buf, size);
		SBZlib.finalizeCompressionEx(ctx, buf, size);
		append(packed, buf, size);
		byte[] z = packed.toByteArray();
		assertTrue(z.length < data.length);
		// The Deflate64 decompressor reads the stream built with MAX_WBITS above.
		SBZlib.initializeDecompressionEx64(ctx, false);
		assertArrayEquals(data, inflateInPieces(ctx, z, 1000));
		// and commons-compress reads it as Deflate64 too
		try (java.io.InputStream in = new org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream(new java.io.ByteArrayInputStream(z))) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	void bzip2RoundTrip() {
		byte[] data = sample();
		TBzip2Context ctx = new TBzip2Context();
		TSBBzip2OutputFunc f = new TSBBzip2OutputFunc(this, "bzip2Output", new Class[] { byte[].class, int.class, int.class, TObject.class });
		SBBzip2.initializeCompression(ctx, 9, 0, 30);
		SBBzip2.compress(ctx, data, 0, 100000, f, null);
		SBBzip2.compress(ctx, data, 100000, data.length - 100000, f, null);
		SBBzip2.finalizeCompression(ctx, f, null);
		byte[] z = out.toByteArray();
		// The 9 passed to initializeCompression shows in the header.
		assertEquals("BZh9", new String(z, 0, 4));
		out.reset();
		SBBzip2.initializeDecompression(ctx, 0, false);
		// Decompression is split at 5000 bytes, so state carries across the two calls.
		SBBzip2.decompress(ctx, z, 0, 5000, f, null);
		SBBzip2.decompress(ctx, z, 5000, z.length - 5000, f, null);
		SBBzip2.finalizeDecompression(ctx, f, null);
		assertArrayEquals(data, out.toByteArray());
	}
}
