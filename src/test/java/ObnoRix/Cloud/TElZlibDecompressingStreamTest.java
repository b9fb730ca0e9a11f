/*
 * Checks that the zlib decompressing stream inflates data written from a nonzero offset of the
 * caller's buffer.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.zip.Deflater;

import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;

class TElZlibDecompressingStreamTest
{
	@Test
	void decompressesDataThatStartsInsideTheBuffer()
	{
		byte[] Text = "compressed text, written from the middle of a buffer".getBytes();
		Deflater D = new Deflater();
		D.setInput(Text);
		D.finish();
		byte[] Buf = new byte[256];
		// The compressed bytes start at index 5, so the write must honour its offset instead of
		// reading the 5 leading zeros.
		int Len = D.deflate(Buf, 5, Buf.length - 5);
		TElMemoryStream Dest = new TElMemoryStream();
		TElZlibDecompressingStream Strm = new TElZlibDecompressingStream(Dest, false);
		Strm.write(Buf, 5, Len);
		// Flushes what the stream still holds before Dest is read.
		Strm.finalizeOutput();
		assertEquals(new String(Text), new String(Dest.getBuffer(), 0, (int)Dest.getLength()));
	}
}
