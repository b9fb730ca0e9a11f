package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (whole buffers and, through a TSBBase64Context, over several calls), hex and URL
 * percent-encoding. Functions that write into a caller's buffer take its size in OutSize[0]; when
 * that is too small they put the size needed there and fail without using any input.
 */
public final class SBEncoding {
	private static final int BASE64_DECODE_OK = 0;
	private static final int BASE64_DECODE_INVALID_CHARACTER = -1;
	private static final int BASE64_DECODE_NOT_ENOUGH_SPACE = -3;

	static final String B64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/** The value of each byte as a base64 character, -1 for those that aren't one. */
	static final int[] B64_VALUES = new int[256];
	static {
		java.util.Arrays.fill(B64_VALUES, -1);
		for (int i = 0; i < 64; i++)
			B64_VALUES[B64_ALPHABET.charAt(i)] = i;
	}

	private SBEncoding() {
	}

	private static boolean isBlank(int c) {
		return c == 13 || c == 10 || c == 32 || c == 9;
	}

	/** Room left in Out[0] from OutIndex, as the caller states it and the array allows. */
	private static int room(byte[][] out, int outIndex, int[] outSize) {
		int len = out[0] == null ? 0 : out[0].length - outIndex;
		return Math.max(0, Math.min(outSize[0], len));
	}

	private static boolean put(byte[] data, byte[][] out, int outIndex, int[] outSize) {
		if (data.length > room(out, outIndex, outSize)) {
			outSize[0] = data.length;
			return false;
		}
		if (data.length > 0)
			System.arraycopy(data, 0, out[0], outIndex, data.length);
		outSize[0] = data.length;
		return true;
	}

	// ---- base64 of whole buffers

	/** Base64 of InBuf; with WrapLines, lines of 64 characters separated by CRLF. */
	public static boolean base64Encode(byte[] inBuf, byte[][] outBuf, int[] outSize, boolean wrapLines) {
		return put(base64EncodeArray(inBuf, wrapLines).getBytes(StandardCharsets.US_ASCII), outBuf, 0, outSize);
	}

	/**
	 * Decodes base64 text; CR, LF, space and tab are skipped and padding may be left out. Returns 0,
	 * -1 for text that is not base64, or -3 when OutSize[0] is too small (it then holds the size needed).
	 */
	public static int base64Decode(byte[] inBuf, byte[][] outBuf, int[] outSize) {
		byte[] data = decode(inBuf == null ? new byte[0] : inBuf);
		if (data == null) {
			outSize[0] = 0;
			return BASE64_DECODE_INVALID_CHARACTER;
		}
		return put(data, outBuf, 0, outSize) ? BASE64_DECODE_OK : BASE64_DECODE_NOT_ENOUGH_SPACE;
	}

	/** As base64Decode, for base64 text stored as UTF-16LE (a byte order mark is skipped). */
	public static int base64UnicodeDecode(byte[] inBuf, byte[][] outBuf, int[] outSize) {
		int len = inBuf == null ? 0 : inBuf.length;
		int start = len >= 2 && (inBuf[0] & 0xff) == 0xff && (inBuf[1] & 0xff) == 0xfe ? 2 : 0;
		byte[] ascii = new byte[(len - start) / 2];
		for (int i = 0; i < ascii.length; i++) {
			if (inBuf[start + 2 * i + 1] != 0) {
				outSize[0] = 0;
				return BASE64_DECODE_INVALID_CHARACTER;
			}
			ascii[i] = inBuf[start + 2 * i];
		}
		return base64Decode(ascii, outBuf, outSize);
	}

	/** The decoded bytes, or null when the text is not base64. */
	private static byte[] decode(byte[] text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(text.length);
		for (byte c : text)
			if (!isBlank(c & 0xff))
				b.write(c);
		try {
			return Base64.getDecoder().decode(b.toByteArray());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String base64EncodeArray(byte[] data, boolean wrapLines) {
		if (data == null)
			data = new byte[0];
		return wrapLines ? Base64.getMimeEncoder(64, new byte[] { 13, 10 }).encodeToString(data) : Base64.getEncoder().encodeToString(data);
	}

	/** Base64 of the string's chars taken as bytes. */
	public static String base64EncodeString(String s, boolean wrapLines) {
		return base64EncodeArray(SBUtils.bytesOfString(s), wrapLines);
	}

	/** The decoded bytes; an empty array when the text is not base64. */
	public static byte[] base64DecodeArray(String s) {
		byte[] r = decode(SBUtils.bytesOfString(s));
		return r == null ? new byte[0] : r;
	}

	/** The decoded bytes as chars; "" when the text is not base64. */
	public static String base64DecodeString(String s) {
		return new String(base64DecodeArray(s), StandardCharsets.ISO_8859_1);
	}

	// ---- base64 over several calls

	/** Starts an encoding: LineLength characters a line (0: no breaks), each line ended by EOLMarker. */
	public static void b64InitializeEncoding(TSBBase64Context ctx, int lineLength, TSBEOLMarker eolMarker, boolean trailingEOL) {
		ctx.Tail = 0;
		ctx.TailBytes = 0;
		ctx.Column = 0;
		ctx.LineLength = Math.max(lineLength, 0);
		ctx.EOLMarker = eolMarker;
		ctx.TrailingEOL = trailingEOL;
	}

	private static int eolLength(TSBBase64Context ctx) {
		return ctx.LineLength > 0 && ctx.EOLMarker == TSBEOLMarker.emCRLF ? 2 : 0;
	}

	/** Bytes taken by Chars more characters, with the line breaks put before them. */
	private static int encodedLength(TSBBase64Context ctx, int chars) {
		if (chars == 0 || eolLength(ctx) == 0)
			return chars;
		return chars + (ctx.Column + chars - 1) / ctx.LineLength * eolLength(ctx);
	}

	private static int writeChar(TSBBase64Context ctx, byte[] out, int pos, char c) {
		if (eolLength(ctx) > 0 && ctx.Column == ctx.LineLength) {
			out[pos++] = 13;
			out[pos++] = 10;
			ctx.Column = 0;
		}
		out[pos++] = (byte) c;
		ctx.Column++;
		return pos;
	}

	/** The size b64Encode needs for Size more input bytes. */
	public static int b64EstimateEncodedSize(TSBBase64Context ctx, int size) {
		return encodedLength(ctx, (ctx.TailBytes + Math.max(size, 0)) / 3 * 4);
	}

	/** Encodes the whole 3-byte groups of what is held and Buffer[Index..Index+Size-1]; the rest is held. */
	public static boolean b64Encode(TSBBase64Context ctx, byte[] buffer, int index, int size, byte[][] outBuf, int outIndex, int[] outSize) {
		int needed = b64EstimateEncodedSize(ctx, size);
		if (needed > room(outBuf, outIndex, outSize)) {
			outSize[0] = needed;
			return false;
		}
		int pos = outIndex;
		for (int i = 0; i < size; i++) {
			ctx.Tail = (ctx.Tail << 8) | (buffer[index + i] & 0xff);
			if (++ctx.TailBytes == 3) {
				for (int k = 18; k >= 0; k -= 6)
					pos = writeChar(ctx, outBuf[0], pos, B64_ALPHABET.charAt((ctx.Tail >>> k) & 63));
				ctx.Tail = 0;
				ctx.TailBytes = 0;
			}
		}
		outSize[0] = pos - outIndex;
		return true;
	}

	/** Writes the held bytes as a padded group, then the trailing line ending if asked for. */
	public static boolean b64FinalizeEncoding(TSBBase64Context ctx, byte[][] outBuf, int outIndex, int[] outSize) {
		int chars = ctx.TailBytes > 0 ? 4 : 0;
		int needed = encodedLength(ctx, chars);
		boolean eol = ctx.TrailingEOL && eolLength(ctx) > 0 && ctx.Column + chars > 0;
		needed += eol ? eolLength(ctx) : 0;
		if (needed > room(outBuf, outIndex, outSize)) {
			outSize[0] = needed;
			return false;
		}
		int pos = outIndex;
		if (ctx.TailBytes > 0) {
			int v = ctx.Tail << (8 * (3 - ctx.TailBytes));
			for (int k = 0; k < 4; k++)
				pos = writeChar(ctx, outBuf[0], pos, k <= ctx.TailBytes ? B64_ALPHABET.charAt((v >>> (18 - 6 * k)) & 63) : '=');
		}
		if (eol) {
			outBuf[0][pos++] = 13;
			outBuf[0][pos++] = 10;
		}
		ctx.Tail = 0;
		ctx.TailBytes = 0;
		ctx.Column = 0;
		outSize[0] = pos - outIndex;
		return true;
	}

	/** Starts a decoding (not liberal). */
	public static void b64InitializeDecoding(TSBBase64Context ctx) {
		ctx.Quad = 0;
		ctx.QuadCount = 0;
		ctx.PadSeen = false;
		ctx.LiberalMode = false;
	}

	/**
	 * Decodes Buffer[Index..Index+Size-1] after what is held; an incomplete group is held. Fails with
	 * OutSize[0] = 0 on a character outside base64 (unless liberal) or data after the padding.
	 */
	public static boolean b64Decode(TSBBase64Context ctx, byte[] buffer, int index, int size, byte[][] outBuf, int outIndex, int[] outSize) {
		TSBBase64Context work = (TSBBase64Context) ctx.clone();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < size; i++) {
			int c = buffer[index + i] & 0xff;
			if (isBlank(c))
				continue;
			if (c == '=') {
				if (work.PadSeen)
					continue;
				if (work.QuadCount >= 2) {
					flushQuad(work, out);
					work.PadSeen = true;
					continue;
				}
			} else if (B64_VALUES[c] >= 0 && !work.PadSeen) {
				work.Quad = (work.Quad << 6) | B64_VALUES[c];
				if (++work.QuadCount == 4)
					flushQuad(work, out);
				continue;
			}
			if (!work.LiberalMode) {
				outSize[0] = 0;
				return false;
			}
		}
		if (!put(out.toByteArray(), outBuf, outIndex, outSize))
			return false;
		work.fpcDeepCopy(ctx);
		return true;
	}

	/** Writes the bytes of the 2, 3 or 4 held values. */
	private static void flushQuad(TSBBase64Context ctx, ByteArrayOutputStream out) {
		int v = ctx.Quad << (6 * (4 - ctx.QuadCount));
		for (int k = 0; k < ctx.QuadCount - 1; k++)
			out.write((v >>> (16 - 8 * k)) & 0xff);
		ctx.Quad = 0;
		ctx.QuadCount = 0;
	}

	/** Writes the bytes of a last group left without padding; a single held character fails unless liberal. */
	public static boolean b64FinalizeDecoding(TSBBase64Context ctx, byte[][] outBuf, int outIndex, int[] outSize) {
		if (ctx.QuadCount == 1 && !ctx.LiberalMode) {
			outSize[0] = 0;
			return false;
		}
		TSBBase64Context work = (TSBBase64Context) ctx.clone();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (work.QuadCount >= 2)
			flushQuad(work, out);
		work.Quad = 0;
		work.QuadCount = 0;
		if (!put(out.toByteArray(), outBuf, outIndex, outSize))
			return false;
		work.fpcDeepCopy(ctx);
		return true;
	}

	// ---- hex

	/** The bytes of hex text ("0A1b"); an empty array for an odd length or a non-hex character. */
	public static byte[] base16DecodeString(String s) {
		s = s == null ? "" : s;
		if (s.length() % 2 != 0)
			return new byte[0];
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return new byte[0];
			r[i] = (byte) ((hi << 4) | lo);
		}
		return r;
	}

	// ---- URL percent-encoding

	/** Percent-encodes the UTF-8 bytes of S, all but A-Z a-z 0-9 - _ . ~ / (a space becomes %20). */
	public static String urlEncode(String s) {
		return urlEncode(s, "", false);
	}

	/**
	 * As urlEncode, the text taken as bytes of the named charset ("" UTF-8, "-none" one byte per
	 * char); with SpaceAsPlus a space becomes '+'.
	 */
	public static String urlEncode(String s, String charset, boolean spaceAsPlus) {
		byte[] b = (s == null ? "" : s).getBytes(charsetOf(charset));
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			int c = x & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~' || c == '/')
				sb.append((char) c);
			else if (c == ' ' && spaceAsPlus)
				sb.append('+');
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	private static Charset charsetOf(String name) {
		if (name == null || name.length() == 0)
			return StandardCharsets.UTF_8;
		return name.equals("-none") ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
	}

	/** Decodes %XX sequences as UTF-8; with PlusAsSpace a '+' is a space. A bad sequence stays as it is. */
	public static String urlDecode(String s, boolean plusAsSpace) {
		return urlDecode(s, "", plusAsSpace);
	}

	/** As urlDecode, the bytes read in the named charset ("" UTF-8, "-none" one char per byte). */
	public static String urlDecode(String s, String charset, boolean plusAsSpace) {
		s = s == null ? "" : s;
		Charset cs = charsetOf(charset);
		ByteArrayOutputStream b = new ByteArrayOutputStream(s.length());
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = -1, lo = -1;
			if (c == '%' && i + 2 < s.length()) {
				hi = Character.digit(s.charAt(i + 1), 16);
				lo = Character.digit(s.charAt(i + 2), 16);
			}
			if (hi >= 0 && lo >= 0) {
				b.writeBytes(plain.toString().getBytes(cs));
				plain.setLength(0);
				b.write((hi << 4) | lo);
				i += 2;
			} else
				plain.append(c == '+' && plusAsSpace ? ' ' : c);
		}
		b.writeBytes(plain.toString().getBytes(cs));
		return new String(b.toByteArray(), cs);
	}
}
