/*
 * Keeps charset makers by lower-case name and builds a new charset object from one on request.
 * createCharset registers the Unicode makers on first use and, when a name isn't found, has the
 * runtime code pages registered too before looking once more. Every charset writes its bytes to
 * the IPlConvBuffer given with setBuffer, so setBuffer must come before any encoding. The UTF-7
 * and runtime charsets keep coding state between calls, so characters must be given in text order,
 * with finish called at the end and reset before the next text.
 */
package ObnoRix.Base;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Function;

/**
 * The charset table: charsets by name. The Unicode charsets are set up here, the 8-bit code
 * pages by SBChSConvCharsets and the East Asian ones by SBChSCJK; createCharset sets up all
 * of them on first use.
 */
public final class SBChSConv
{
	private SBChSConv()
	{
	}

	/** makers of charsets by lower-case name; a maker gets the name asked for */
	private static final HashMap<String, Function<String, IPlCharset>> Charsets = new HashMap<String, Function<String, IPlCharset>>();

	private static boolean CharsetObjectsInitialized;

	/**
	 * Sets up the Unicode charsets: utf-8, utf-16 (little endian, also named unicode), utf-16be,
	 * utf-7 and the modified utf-7 of IMAP mailbox names.
	 */
	public static synchronized void initializeCharsetObjects()
	{
		// The flag is set before the makers are registered, and the method is synchronized, so the
		// makers are registered once and later calls return at once.
		if (CharsetObjectsInitialized)
			return;
		CharsetObjectsInitialized = true;
		Function<String, IPlCharset> utf8 = n -> new TPlNIOCharset(n, StandardCharsets.UTF_8, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
		Function<String, IPlCharset> utf16 = n -> new TPlUTF16(n);
		Function<String, IPlCharset> utf16be = n -> new TPlNIOCharset(n, StandardCharsets.UTF_16BE, new byte[] {(byte) 0xFE, (byte) 0xFF});
		registerCharset("utf-8", utf8);
		registerCharset("utf8", utf8);
		registerCharset("utf-16", utf16);
		registerCharset("utf-16le", utf16);
		registerCharset("unicode", utf16);
		registerCharset("utf-16be", utf16be);
		registerCharset("unicodefffe", utf16be);
		registerCharset("utf-7", n -> new TPlUTF7Charset(n, false));
		registerCharset("imap4-utf-7", n -> new TPlUTF7Charset(n, true));
	}

	/**
	 * A new charset object for Name (case doesn't matter); EObnoRixError when the name is
	 * unknown. The code pages of the Java runtime are set up when a name is not a Unicode one.
	 */
	public static IPlCharset createCharset(String Name)
	{
		initializeCharsetObjects();
		// Names are trimmed and lower-cased in Locale.ROOT, so " UTF-8" finds "utf-8". The new
		// object gets the trimmed name as it was asked for, not the lower-case key.
		String key = Name == null ? "" : Name.trim().toLowerCase(Locale.ROOT);
		Function<String, IPlCharset> maker = findCharset(key);
		if (maker == null)
		{
			SBChSConvCharsets.initialize();
			SBChSCJK.initialize();
			maker = findCharset(key);
		}
		if (maker == null)
			throw new EObnoRixError("Unknown charset: " + Name);
		return maker.apply(Name.trim());
	}

	private static synchronized Function<String, IPlCharset> findCharset(String Key)
	{
		return Charsets.get(Key);
	}

	static synchronized void registerCharset(String Name, Function<String, IPlCharset> Maker)
	{
		// putIfAbsent keeps the first maker registered for a name. The Unicode makers come first,
		// so a runtime charset whose name or alias is the same, such as "utf-16", never replaces
		// them.
		Charsets.putIfAbsent(Name.toLowerCase(Locale.ROOT), Maker);
	}

	/**
	 * Registers a charset of the Java runtime under its name and aliases.
	 */
	static void registerJavaCharset(Charset cs)
	{
		Function<String, IPlCharset> maker = n -> new TPlNIOCharset(n, cs, null);
		registerCharset(cs.name(), maker);
		for (String alias : cs.aliases())
			registerCharset(alias, maker);
	}

	/**
	 * What the charsets have in common: the output buffer and decoding from a stream.
	 */
	abstract static class TPlCharset implements IPlCharset
	{
		protected final String FName;

		protected IPlConvBuffer FBuffer;

		protected TPlCharset(String Name)
		{
			FName = Name;
		}

		public String getName()
		{
			return FName;
		}

		public void setBuffer(IPlConvBuffer Buffer)
		{
			FBuffer = Buffer;
		}

		public void reset()
		{
		}

		public void writeFileHeader()
		{
		}

		public void writeLineBegin()
		{
		}

		public void writeDefaultChar()
		{
			convertFromUCS('?');
		}

		public void finish()
		{
		}

		public int convertToUCS(TElStream Stream, int[] Char)
		{
			// Reads up to 16 bytes ahead, decodes one character, then moves back to start + k so
			// that only the bytes taken are consumed. With no bytes left it reports 65535 and
			// takes 0.
			long start = Stream.getPosition();
			byte[] buf = new byte[16];
			int n = Math.max(Stream.read(buf, 0, buf.length), 0);
			boolean last = n < buf.length || Stream.getPosition() >= Stream.getLength();
			int k = n == 0 ? 0 : convertBufferToUCS(buf, 0, n, last, Char);
			if (n == 0)
				Char[0] = 65535;
			Stream.setPosition(start + k);
			return k;
		}

		protected final void put(byte[] Data)
		{
			FBuffer.put(Data, 0, Data.length);
		}
	}

	/**
	 * A charset of the Java runtime.
	 */
	static class TPlNIOCharset extends TPlCharset
	{
		protected final CharsetDecoder FDecoder;

		protected final CharsetEncoder FEncoder;

		protected final byte[] FHeader;

		TPlNIOCharset(String Name, Charset cs, byte[] Header)
		{
			super(Name);
			FDecoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
			FEncoder = cs.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
			FHeader = Header;
		}

		@Override
		public void reset()
		{
			FDecoder.reset();
			FEncoder.reset();
		}

		@Override
		public void writeFileHeader()
		{
			if (FHeader != null)
				put(FHeader);
		}

		@Override
		public void writeDefaultChar()
		{
			byte[] r = FEncoder.replacement();
			// A one-byte replacement is written directly. Otherwise '?' is tried, and the
			// replacement is written only when '?' can't be encoded.
			if (r.length == 1 || convertFromUCS('?') < 0)
				put(r);
		}

		public int convertFromUCS(int Char)
		{
			// A lone surrogate is refused here, since Character.toChars would give the encoder an
			// unpaired unit.
			if (!Character.isValidCodePoint(Char) || (Char >= 0xD800 && Char <= 0xDFFF))
				return -1;
			ByteBuffer out = ByteBuffer.allocate(32);
			// endOfInput is false so that a stateful encoder keeps its shift state from one
			// character to the next; finish closes it.
			CoderResult r = FEncoder.encode(CharBuffer.wrap(Character.toChars(Char)), out, false);
			if (r.isError() || r.isOverflow())
				return -1;
			FBuffer.put(out.array(), 0, out.position());
			return out.position();
		}

		public int convertBufferToUCS(byte[] Buf, int Offset, int Count, boolean IsLastChunk, int[] Char)
		{
			ByteBuffer in = ByteBuffer.wrap(Buf, Offset, Count);
			CharBuffer out = CharBuffer.allocate(2);
			// Limit 1 makes the decoder stop after one UTF-16 unit. If it overflows without
			// output, the character needs a surrogate pair, as a 4-byte UTF-8 sequence does, and
			// the retry with limit 2 takes the whole pair.
			out.limit(1);
			CoderResult r = FDecoder.decode(in, out, false);
			if (out.position() == 0 && r.isOverflow())
			{
				// a character of two UTF-16 units
				out.limit(2);
				r = FDecoder.decode(in, out, false);
			}
			// Bytes can be taken without giving a character, as with an escape sequence; that
			// gives 65535. Nothing taken at all gives 65533.
			int taken = in.position() - Offset;
			if (out.position() == 2)
				Char[0] = Character.toCodePoint(out.get(0), out.get(1));
			else if (out.position() == 1)
				Char[0] = out.get(0);
			else if (taken > 0)
				Char[0] = 65535;
			else
				Char[0] = 65533;
			return taken;
		}

		@Override
		public void finish()
		{
			ByteBuffer out = ByteBuffer.allocate(32);
			// Encoding empty input with endOfInput true and then flushing writes any pending
			// shift-back bytes; the reset readies the encoder for a new text.
			FEncoder.encode(CharBuffer.allocate(0), out, true);
			FEncoder.flush(out);
			FBuffer.put(out.array(), 0, out.position());
			FEncoder.reset();
		}
	}

	/**
	 * UTF-7 (RFC 2152) and, Modified, the mailbox name form of IMAP (RFC 3501 5.1.3): '&' in
	 * place of '+', ',' in place of '/' and all printable ASCII written as it is.
	 */
	static final class TPlUTF7Charset extends TPlCharset
	{
		private static final String DIRECT = "'(),-./:?";

		private final boolean FModified;

		private final char FShift;

		/**
		 * True inside a base64 run, in both directions.
		 */
		private boolean FInBase64;

		/**
		 * Set right after the shift byte, so that an immediate '-' decodes as the shift character
		 * itself.
		 */
		private boolean FJustShifted;

		/**
		 * Bits of the run not yet output (encoding) or not yet a whole 16-bit unit (decoding);
		 * FBitCount counts them.
		 */
		private int FBits;

		private int FBitCount;

		private int FHighSurrogate;

		TPlUTF7Charset(String Name, boolean Modified)
		{
			super(Name);
			FModified = Modified;
			FShift = Modified ? '&' : '+';
		}

		@Override
		public void reset()
		{
			FInBase64 = false;
			FJustShifted = false;
			FBits = 0;
			FBitCount = 0;
			FHighSurrogate = 0;
		}

		private boolean isDirect(int c)
		{
			if (FModified)
				return c >= 0x20 && c <= 0x7E && c != '&';
			return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
				|| DIRECT.indexOf(c) >= 0 || c == ' ' || c == '\t' || c == '\r' || c == '\n';
		}

		private int base64Value(int b)
		{
			if (FModified && b == ',')
				return 63;
			if (FModified && b == '/')
				return -1;
			return SBEncoding.B64_VALUES[b];
		}

		private char base64Char(int v)
		{
			return FModified && v == 63 ? ',' : SBEncoding.B64_ALPHABET.charAt(v);
		}

		private int endBase64()
		{
			// The leftover bits are padded with zeros to one 6-bit character, and a '-' always
			// closes the run. The count written comes back.
			int n = 0;
			if (FBitCount > 0)
			{
				FBuffer.put(new byte[] {(byte) base64Char((FBits << (6 - FBitCount)) & 0x3F)}, 0, 1);
				n++;
			}
			FBuffer.put(new byte[] {'-'}, 0, 1);
			FInBase64 = false;
			FBits = 0;
			FBitCount = 0;
			return n + 1;
		}

		public int convertFromUCS(int Char)
		{
			if (!Character.isValidCodePoint(Char))
				return -1;
			int n = 0;
			if (isDirect(Char) || Char == FShift)
			{
				if (FInBase64)
					n += endBase64();
				if (Char == FShift)
				{
					// The shift character itself is written as "+-", or "&-" in the modified form.
					put(new byte[] {(byte) FShift, '-'});
					return n + 2;
				}
				put(new byte[] {(byte) Char});
				return n + 1;
			}
			if (!FInBase64)
			{
				put(new byte[] {(byte) FShift});
				n++;
				FInBase64 = true;
			}
			// Example: 'é' (0xE9) outside a run writes '+', then from 16 bits the characters 'A'
			// (0) and 'O' (14), keeping 4 bits (9). endBase64 later writes 'k' (9 << 2 = 36) and
			// '-', giving "+AOk-". Masking after each unit keeps FBits within 21 bits.
			for (char unit : Character.toChars(Char))
			{
				FBits = (FBits << 16) | unit;
				FBitCount += 16;
				while (FBitCount >= 6)
				{
					FBitCount -= 6;
					put(new byte[] {(byte) base64Char((FBits >>> FBitCount) & 0x3F)});
					n++;
				}
				FBits &= (1 << FBitCount) - 1;
			}
			return n;
		}

		@Override
		public void finish()
		{
			if (FInBase64)
				endBase64();
		}

		public int convertBufferToUCS(byte[] Buf, int Offset, int Count, boolean IsLastChunk, int[] Char)
		{
			int pos = Offset;
			int end = Offset + Count;
			while (pos < end)
			{
				// Decodes one character per call, with the run state kept in the fields between
				// calls.
				int b = Buf[pos] & 0xFF;
				if (!FInBase64)
				{
					if (b == FShift)
					{
						FInBase64 = true;
						FJustShifted = true;
						FBits = 0;
						FBitCount = 0;
						pos++;
						continue;
					}
					// A byte of 0x80 or more outside a run stops decoding; with no byte taken the
					// result is 65533.
					if (b >= 0x80)
						break;
					Char[0] = b;
					return pos + 1 - Offset;
				}
				int v = base64Value(b);
				// A byte that isn't base64 ends the run. Only a '-' is consumed; any other byte is
				// read again as a direct character by the next loop pass.
				if (v < 0)
				{
					// the end of the base64 run; a '-' that ends it is taken with it
					boolean shifted = FJustShifted;
					FInBase64 = false;
					FJustShifted = false;
					if (b == '-')
					{
						pos++;
						if (shifted)
						{
							Char[0] = FShift;
							return pos - Offset;
						}
					}
					continue;
				}
				FJustShifted = false;
				FBits = (FBits << 6) | v;
				FBitCount += 6;
				pos++;
				if (FBitCount >= 16)
				{
					FBitCount -= 16;
					int unit = (FBits >>> FBitCount) & 0xFFFF;
					FBits &= (1 << FBitCount) - 1;
					// A high surrogate is held in FHighSurrogate, and the loop goes on so that its
					// low surrogate can be joined in the same call.
					if (Character.isHighSurrogate((char) unit))
					{
						FHighSurrogate = unit;
						continue;
					}
					if (Character.isLowSurrogate((char) unit) && FHighSurrogate != 0)
						unit = Character.toCodePoint((char) FHighSurrogate, (char) unit);
					FHighSurrogate = 0;
					Char[0] = unit;
					return pos - Offset;
				}
			}
			// The bytes ran out: 65535 when some were taken into the state, such as the shift byte
			// or partial bits, and 65533 when none were.
			Char[0] = pos > Offset ? 65535 : 65533;
			return pos - Offset;
		}
	}
}
