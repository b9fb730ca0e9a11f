/*
 * Runs characters through the XML codecs and compares the result with known byte sequences. encode
 * writes each character through a codec chosen by charset name into a memory stream. decode reads
 * characters back until the codec reports the end. The second test saves a whole document in
 * several encodings and reloads it without naming the encoding.
 */
package ObnoRix.XML;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;

class XMLCodecTest
{
	static byte[] encode(String Charset, String Text)
	{
		TElMemoryStream Stream = new TElMemoryStream();
		TElXMLCodec Codec = TElXMLCodec.getCodec(TElXMLCodec.class, Charset);
		Codec.setStream(Stream);
		// The BOM is turned off so the output is only the encoded characters, which is what the
		// expected arrays hold.
		Codec.setWriteBOM(false);
		Codec.writeStartup();
		for (char c : Text.toCharArray())
			Codec.writeChar(c);
		// The codec is freed before the stream's size is read, and the stream is then rewound to
		// read its bytes.
		Codec.Free();
		byte[] b = new byte[(int) Stream.getSize()];
		Stream.setPosition(0);
		Stream.read(b, 0, b.length);
		return b;
	}

	static String decode(String Charset, byte[] Data)
	{
		TElXMLCodec Codec = TElXMLCodec.getCodec(TElXMLCodec.class, Charset);
		Codec.setStream(new TElMemoryStream(Data, 0, Data.length));
		StringBuilder sb = new StringBuilder();
		// Characters are read until the codec reports the end of its stream, not until a byte
		// count is reached.
		while (!Codec.getSEOF())
			sb.append(Codec.nextChar());
		return sb.toString();
	}

	@Test
	void textGoesThroughTheCodecsOfUTF8UTF16AndACodePage()
	{
		String Text = "Ж\u00e9<a>";
		byte[] Utf8 = encode("utf-8", Text);
		// Ж takes the two bytes D0 96 and é takes C3 A9, while <, a and > stay as one byte each.
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0x96, (byte) 0xC3, (byte) 0xA9, '<', 'a', '>' }, Utf8);
		byte[] Utf16 = encode("utf-16", Text);
		// "utf-16" writes little-endian here, so U+0416 comes out as 16 04.
		assertArrayEquals(new byte[] { 0x16, 0x04, (byte) 0xE9, 0, '<', 0, 'a', 0, '>', 0 }, Utf16);
		byte[] Cp1251 = encode("windows-1251", "Жж");
		assertArrayEquals(new byte[] { (byte) 0xC6, (byte) 0xE6 }, Cp1251);
		assertEquals(Text, decode("utf-8", Utf8));
		assertEquals(Text, decode("utf-16", Utf16));
		assertEquals("Жж", decode("windows-1251", Cp1251));
		// The name asked for in upper case is reported in lower case.
		assertEquals("utf-16be", TElXMLCodec.getCodec(TElXMLCodec.class, "UTF-16BE").getName());
		// The lead byte C3 has no continuation byte after it, so decoding raises
		// EElXMLEncodingError.
		assertThrows(EElXMLEncodingError.class, () -> decode("utf-8", new byte[] { 'a', (byte) 0xC3 }));
	}

	@Test
	void aDocumentSavedInAnEncodingLoadsBackFromItsMarkOrDeclaration()
	{
		TElXMLDOMDocument Doc = XMLDocumentTest.load("<r a=\"Жж\">ё</r>");
		for (String Charset : new String[] { "utf-16", "utf-16be", "windows-1251", "utf-8" })
		{
			TElMemoryStream Stream = new TElMemoryStream();
			Doc.saveToStream(Stream, (short) 0, Charset);
			Stream.setPosition(0);
			TElXMLDOMDocument Again = new TElXMLDOMDocument();
			// No charset is given on load, so the encoding must be found from the byte order mark
			// or from the XML declaration written by saveToStream.
			Again.loadFromStream(Stream);
			// The charset is passed as the assertion message so that a failure names the encoding.
			assertEquals(Doc.getDocumentElement().getOuterXML(), Again.getDocumentElement().getOuterXML(), Charset);
		}
	}
}
