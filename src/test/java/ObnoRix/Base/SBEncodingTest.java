/*
 * Exercises SBEncoding's base64, both the whole-buffer calls and a context fed in chunks, plus
 * base16 and URL escaping. Both base64 forms share a two-pass habit: a call short of room reports
 * the size it needs in a one-slot int array, and the caller allocates that much and calls again.
 * drive wraps this so that the chunk outputs can be concatenated.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SBEncodingTest {
	@Test
	void base64RoundTripAndBadInput() {
		byte[] data = new byte[50];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// Wrapping is on; 50 bytes give 68 characters, so the first CRLF follows character 64.
		String wrapped = SBEncoding.base64EncodeArray(data, true);
		assertEquals(64, wrapped.indexOf("\r\n"));
		assertArrayEquals(data, SBEncoding.base64DecodeArray(wrapped));
		assertEquals("user:pass", SBEncoding.base64DecodeString(SBEncoding.base64EncodeString("user:pass", false)));
		assertArrayEquals(new byte[0], SBEncoding.base64DecodeArray("aG!s"));

		byte[][] out = { new byte[0] };
		int[] size = { 0 };
		// With no room, -3 asks for more and size[0] gets 5, the length of "hello"; the CRLF
		// inside the text is skipped.
		assertEquals(-3, SBEncoding.base64Decode("aGVs\r\nbG8=".getBytes(), out, size));
		assertEquals(5, size[0]);
		out[0] = new byte[size[0]];
		assertEquals(0, SBEncoding.base64Decode("aGVs\r\nbG8=".getBytes(), out, size));
		assertEquals("hello", new String(out[0]));
		assertEquals(-1, SBEncoding.base64Decode("a*Vs".getBytes(), out, size));
		// a size query on empty text: no buffer, size 0
		int[] none = { 0 };
		assertEquals(0, SBEncoding.base64Decode(new byte[0], new byte[][] { null }, none));
		assertEquals(0, none[0]);
	}

	/** Runs one b64 call the way the streams do: ask for the size, then call again with that room. */
	private interface Step {
		boolean run(byte[][] out, int[] size);
	}

	/**
	 * A step that returns false must have set size[0] above zero, and the retry with exactly that
	 * room must succeed; the sink then takes size[0] bytes.
	 */
	private static void drive(Step step, ByteArrayOutputStream sink) {
		byte[][] out = { new byte[0] };
		int[] size = { 0 };
		if (!step.run(out, size)) {
			assertTrue(size[0] > 0, "failed without asking for room");
			out[0] = new byte[size[0]];
			assertTrue(step.run(out, size));
		}
		sink.write(out[0], 0, size[0]);
	}

	@Test
	void streamingBase64MatchesWholeBuffer() {
		byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
		TSBBase64Context enc = new TSBBase64Context();
		SBEncoding.b64InitializeEncoding(enc, 16, TSBEOLMarker.emCRLF, true);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Chunks of 5 split the 3-byte groups, so the context must carry leftovers between calls;
		// the 43 bytes end with a 3-byte chunk.
		for (int i = 0; i < data.length; i += 5) {
			final int at = i, n = Math.min(5, data.length - i);
			drive((o, s) -> SBEncoding.b64Encode(enc, data, at, n, o, 0, s), text);
		}
		drive((o, s) -> SBEncoding.b64FinalizeEncoding(enc, o, 0, s), text);
		String whole = SBEncoding.base64EncodeArray(data, false);
		// 43 bytes encode to 60 characters, so the expected text is lines of 16, 16, 16 and 12,
		// each ending in CRLF.
		assertEquals(whole.replaceAll("(.{16})(?=.)", "$1\r\n") + "\r\n", text.toString());

		byte[] encoded = text.toByteArray();
		TSBBase64Context dec = new TSBBase64Context();
		SBEncoding.b64InitializeDecoding(dec);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 0; i < encoded.length; i += 7) {
			final int at = i, n = Math.min(7, encoded.length - i);
			drive((o, s) -> SBEncoding.b64Decode(dec, encoded, at, n, o, 0, s), plain);
		}
		drive((o, s) -> SBEncoding.b64FinalizeDecoding(dec, o, 0, s), plain);
		assertArrayEquals(data, plain.toByteArray());
	}

	@Test
	void streamingDecodeRejectsForeignCharsUnlessLiberal() {
		// '*' follows "aGV": strict decoding refuses the chunk, while liberal mode skips it and
		// decodes "aGVsbG8" as "hel" now and "lo", the unpadded last group, at finalize.
		byte[] text = "aGV*sbG8".getBytes();
		TSBBase64Context dec = new TSBBase64Context();
		SBEncoding.b64InitializeDecoding(dec);
		byte[][] out = { new byte[16] };
		int[] size = { 16 };
		assertFalse(SBEncoding.b64Decode(dec, text, 0, text.length, out, 0, size));
		assertEquals(0, size[0]);
		dec.LiberalMode = true;
		size[0] = 16;
		assertTrue(SBEncoding.b64Decode(dec, text, 0, text.length, out, 0, size));
		assertEquals("hel", new String(out[0], 0, size[0]));
		size[0] = 16;
		assertTrue(SBEncoding.b64FinalizeDecoding(dec, out, 0, size));
		assertEquals("lo", new String(out[0], 0, size[0]));
	}

	@Test
	void hexAndUrlEncodings() {
		assertArrayEquals(new byte[] { 0x12, (byte) 0xab, (byte) 0xCD }, SBEncoding.base16DecodeString("12abCD"));
		assertArrayEquals(new byte[0], SBEncoding.base16DecodeString("12G4"));
		// '/' and '~' stay as they are, the space and '+' are escaped, and é becomes its two UTF-8
		// bytes.
		assertEquals("/a%20b/c%C3%A9~%2B", SBEncoding.urlEncode("/a b/c\u00e9~+"));
		assertEquals("a b+c\u00e9", SBEncoding.urlDecode("a%20b+c%C3%A9", false));
		// The flag decides what '+' becomes: false keeps it, true makes it a space.
		assertEquals("a b c", SBEncoding.urlDecode("a+b%20c", true));
		assertEquals("\u00e9t\u00e9%zz", SBEncoding.urlDecode("%E9t%E9%zz", "-none", false));
	}
}
