package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.freepascal.rtl.AnsistringClass;
import org.junit.jupiter.api.Test;

class TPlConverterTest
{
	static AnsistringClass ansi(byte[] b)
	{
		return AnsistringClass.CreateFromLiteralStringBytes(new String(b, StandardCharsets.ISO_8859_1), (short) 0);
	}

	static byte[] convert(String src, String dst, byte[] b, int options)
	{
		TPlConverter c = new TPlConverter();
		c.setSrcCharsetName(src);
		c.setDstCharsetName(dst);
		AnsistringClass[] out = new AnsistringClass[1];
		c.convert(ansi(b), out, (short) options);
		return out[0].toByteArray();
	}

	@Test
	void unicodeRoundTripsThroughUtf8()
	{
		String s = "Grüße \u4e2d \uD83D\uDE00";
		byte[] utf8 = convert("unicode", "utf-8", s.getBytes(StandardCharsets.UTF_16LE), 0);
		assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), utf8);
		assertEquals(s, new String(convert("utf-8", "unicode", utf8, 0), StandardCharsets.UTF_16LE));
	}

	@Test
	void eightBitCodePageUsesDefaultCharOrRaises()
	{
		byte[] cp = convert("unicode", "windows-1251", "Мир \u4e2d".getBytes(StandardCharsets.UTF_16LE), 0);
		assertArrayEquals(new byte[] {(byte) 0xCC, (byte) 0xE8, (byte) 0xF0, ' ', '?'}, cp);
		assertEquals("Мир ?", new String(convert("WINDOWS-1251", "unicode", cp, 0), StandardCharsets.UTF_16LE));
		assertThrows(EObnoRixError.class, () -> convert("unicode", "windows-1251", "\u4e2d".getBytes(StandardCharsets.UTF_16LE), 4));
	}

	@Test
	void unknownCharsetNameRaisesOnConversion()
	{
		TPlConverter c = new TPlConverter("no-such-charset", "utf-16");
		assertThrows(EObnoRixError.class, () -> c.convertToUnicode(ansi(new byte[] {'a'}), new String[1], (short) 0));
	}

	@Test
	void imapMailboxNamesUseModifiedUtf7()
	{
		// RFC 3501 5.1.3
		String name = "~peter/mail/\u53f0\u5317/\u65e5\u672c\u8a9e & co";
		String utf7 = "~peter/mail/&U,BTFw-/&ZeVnLIqe- &- co";
		AnsistringClass[] out = new AnsistringClass[1];
		new TPlConverter("utf-16", "imap4-utf-7").convertFromUnicode(name, out, (short) 32);
		assertEquals(utf7, out[0].toString());
		String[] back = new String[1];
		new TPlConverter("imap4-utf-7", "utf-16").convertToUnicode(ansi(utf7.getBytes(StandardCharsets.US_ASCII)), back, (short) 0);
		assertEquals(name, back[0]);
	}

	@Test
	void streamConversionTakesMaxCharsAtATime()
	{
		TPlWideStringStream src = new TPlWideStringStream();
		src.setData("a\u4e2db");
		TPlCustomStringStream dst = new TPlCustomStringStream();
		TPlConverter c = new TPlConverter("utf-16", "iso-8859-1");
		c.convert(src, dst, (short) 4, 1);
		assertEquals(2, src.getPosition());
		assertThrows(EObnoRixError.class, () -> c.convert(src, dst, (short) 4, 1));
		assertEquals(4, src.getPosition());
		c.convert(src, dst, (short) 0, 0);
		assertEquals(2, dst.getLength());
	}
}
