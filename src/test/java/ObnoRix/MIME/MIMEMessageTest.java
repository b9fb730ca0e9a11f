/*
 * Checks MIME parsing and assembly. Bytes go through an in-memory MIME stream into the header and
 * part classes, because the message-level calls only reach the licence check. A parse first reads
 * the header block from the stream, then picks a part class for that header, and that part goes on
 * reading from the same stream position. Results are checked through the message's addresses and
 * subject, a part's text and data, or by parsing assembled output back again. Some tests use only
 * a header or an address to check parameters, comments and soft line breaks.
 */
package ObnoRix.MIME;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TSBString;
import org.freepascal.rtl.AnsistringClass;

class MIMEMessageTest {
	/**
	 * Encoded words in two charsets, a quoted-printable text part and a base64 attachment whose
	 * file name uses the extended parameter form. The preamble before the first boundary must not
	 * count as a part.
	 */
	static final String MESSAGE =
		"From: =?utf-8?B?SsO8cmdlbg==?= <juergen@example.org>\r\n" +
		"To: Bob <bob@example.com>, carol@example.net\r\n" +
		"Subject: =?iso-8859-1?Q?Gr=FC=DFe?= aus =?utf-8?B?S8O2bG4=?=\r\n" +
		"MIME-Version: 1.0\r\n" +
		"Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n" +
		"\r\n" +
		"preamble\r\n" +
		"--XYZ\r\n" +
		"Content-Type: text/plain; charset=utf-8\r\n" +
		"Content-Transfer-Encoding: quoted-printable\r\n" +
		"\r\n" +
		"Hallo J=C3=BCrgen\r\n" +
		"--XYZ\r\n" +
		"Content-Type: application/octet-stream\r\n" +
		"Content-Transfer-Encoding: base64\r\n" +
		"Content-Disposition: attachment; filename*=utf-8''%C3%BCber.bin\r\n" +
		"\r\n" +
		"AAECAwQ=\r\n" +
		"--XYZ--\r\n";

	/**
	 * TElMessage.parseMessage and assembleMessage stop at the licence check (ltMIME); the header and
	 * part classes they hand on to do the work and are used directly. Option 2 keeps decoded data.
	 */
	static TElMessagePart parse(TElMessage Msg, byte[] Data) {
		return parse(Msg, Data, (short) 2);
	}

	/**
	 * Returns the part, not a message; callers attach it with setMainPart before they read
	 * message-level fields such as the subject.
	 */
	static TElMessagePart parse(TElMessage Msg, byte[] Data, short Options) {
		TElMemoryMIMEStream src = new TElMemoryMIMEStream();
		src.write(Data, 0, Data.length);
		// The stream is rewound after writing, so the header read starts at the first byte.
		src.setPosition(0);
		TElMessageHeader h = new TElMessageHeader();
		// Both parse steps report success as 0. The header must be parsed before the part is
		// created, because createPartForHeader chooses the part from it.
		assertEquals(0, h.parse(SBMIME.getHeaderFromStream(src), new String[] { "" }, false));
		TElMessagePart p = TElMessagePart.createPartForHeader(h, Msg, null);
		assertEquals(0, p.parse(h, src, "", "", "", Options, false, false, false));
		return p;
	}

	@Test
	void parseMultipartWithAttachment(@TempDir Path Dir) throws Exception {
		byte[] data = MESSAGE.getBytes(StandardCharsets.US_ASCII);
		TElMessage m = new TElMessage("test");
		TElMemoryMIMEStream src = new TElMemoryMIMEStream();
		src.write(data, 0, data.length);
		src.setPosition(0);
		// The message-level parse is expected to fail at the licence check, so the same bytes are
		// then parsed through the helper.
		assertThrows(EElLicenseError.class, () -> m.parseMessage(src, "", "", (short) 0, false, false, false));

		TElMessagePart p = parse(m, data);
		m.setMainPart(p, false);
		// Adjacent encoded words in different charsets and the plain word between them join into
		// one string.
		assertEquals("Grüße aus Köln", m.getSubject());
		TElMailAddressList to = m.getTo_();
		assertEquals(2, to.getCount());
		assertEquals("Bob", to.getAddress(0).getAlias());
		assertEquals("bob@example.com", to.getAddress(0).getAddress());
		assertEquals("carol@example.net", to.getAddress(1).getAddress());
		assertEquals("Jürgen", m.getFrom().getAddress(0).getAlias());

		assertTrue(p.isMultipart());
		assertEquals(2, p.getPartsCount());
		TSBString text = new TSBString();
		assertEquals(0, p.getPart(0).getText(text));
		assertEquals("Hallo Jürgen", TSBString.assign(text));
		TElMessagePart a = p.getPart(1);
		assertTrue(a.isAttachment());
		assertEquals("über.bin", a.getFileName());
		// Only the second part counts as an attachment; the text part does not.
		assertEquals(1, m.getAttachmentsCount());
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, a.getData());
		// saving over a longer file leaves only the attachment
		Path f = Dir.resolve("a.bin");
		// A longer file is written first, so a save that does not truncate would leave trailing
		// zero bytes and fail the comparison.
		Files.write(f, new byte[64]);
		assertEquals(0, a.saveDataToFile(f.toString()));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, Files.readAllBytes(f));
	}

	@Test
	void buildAssembleAndParseBack() {
		TElMessage m = new TElMessage("test");
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo Jürgen");
		m.setMainPart(t, false);
		m.setSubject("Grüße aus Köln");
		m.getFrom().addAddress("Jürgen", "juergen@example.org");
		m.getTo_().addAddress("", "bob@example.com");
		byte[] att = new byte[300];
		// Cast to byte, the 300 values wrap around, so every byte value appears, including zero
		// and the high ones.
		for (int i = 0; i < att.length; i++)
			att[i] = (byte) i;
		TElMessagePart a = m.attachData("application/octet-stream", "über.bin", att, 0, att.length);
		assertNotNull(a);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertThrows(EElLicenseError.class, () -> m.assembleMessage(out, false));

		// The part-level assemble takes the charset, header encoding and the transfer encodings
		// for text and binary data.
		assertEquals(0, m.getMainPart().assemble(out, "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false));
		// Only the first getSize bytes of the memory buffer are the message, so the array is cut
		// to that length.
		byte[] msg = Arrays.copyOf(out.getMemory(), (int) out.getSize());
		// Java bytes are signed, so every byte at or above 0x80 is negative and a zero byte is not
		// positive; each byte must therefore lie between 1 and 127.
		for (byte b : msg)
			assertTrue(b > 0, "7-bit output");

		TElMessage back = new TElMessage(false, "");
		TElMessagePart p = parse(back, msg);
		back.setMainPart(p, false);
		assertEquals("Grüße aus Köln", back.getSubject());
		assertEquals("Jürgen", back.getFrom().getAddress(0).getAlias());
		assertEquals("bob@example.com", back.getTo_().getAddress(0).getAddress());
		assertEquals(2, p.getPartsCount());
		TSBString text = new TSBString();
		p.getPart(0).getText(text);
		assertEquals("Hallo Jürgen", TSBString.assign(text));
		assertEquals("über.bin", back.getAttachment(0).getFileName());
		// All 300 bytes must come back unchanged through base64 and the parse.
		assertArrayEquals(att, back.getAttachment(0).getData());
	}

	/** The Subject field as assembled for a new text message, with the given header encoding. */
	static String assembledSubject(String Subject, TElHeaderEncoding Encoding) {
		TElMessage m = new TElMessage("test");
		m.setExtendedOptions((short) 5); // no long header lines
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo");
		m.setMainPart(t, false);
		m.setSubject(Subject);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertEquals(0, m.getMainPart().assemble(out, "utf-8", Encoding, "quoted-printable", "base64", false));
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and 8-bit
		// bytes survive.
		String msg = new String(out.getMemory(), 0, (int) out.getSize(), StandardCharsets.ISO_8859_1);
		int start = msg.indexOf("Subject:");
		int end = msg.indexOf("\r\n", start);
		// A folded field goes on while the line after a CRLF starts with a space or tab; end+2 is
		// the first char after that CRLF.
		while (msg.charAt(end + 2) == ' ' || msg.charAt(end + 2) == '\t')
			end = msg.indexOf("\r\n", end + 2);
		// The field is returned with its final CRLF but without the next header line.
		return msg.substring(start, end + 2);
	}

	@Test
	void longNonAsciiSubjectIsFoldedIntoEncodedWords() {
		String subject = "Größe und Gewicht der überlangen Betreffzeilen in einer Nachricht mit Umlauten äöü";
		String field = assembledSubject(subject, TElHeaderEncoding.heAutoDetect);
		assertTrue(field.split("\r\n").length > 1, field);
		TElMessage back = new TElMessage(false, "");
		// With a CRLF added, the field alone forms a header with an empty body. Parsing it back
		// must rejoin the encoded words, and the spaces between them, into the original subject.
		back.setMainPart(parse(back, (field + "\r\n").getBytes(StandardCharsets.US_ASCII)), false);
		assertEquals(subject, back.getSubject());
	}

	@Test
	void long8BitSubjectWithALongWordIsFolded() {
		// Fourteen short words and a 160-character run with no space are expected to fold into at
		// least three lines.
		String field = assembledSubject("Grüße " + "wort ".repeat(14) + "x".repeat(160), TElHeaderEncoding.he8bit);
		assertTrue(field.split("\r\n").length > 2, field);
	}

	/** RFC 2045, 6.7: whitespace after the '=' of a soft line break is dropped with it. */
	@Test
	void softLineBreakWithTrailingWhitespaceIsRemoved() {
		String msg = "Content-Type: text/plain; charset=us-ascii\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
			+ "Hello =  \r\nBob and Alice\r\n";
		TSBString text = new TSBString();
		parse(new TElMessage("test"), msg.getBytes(StandardCharsets.US_ASCII)).getText(text);
		assertEquals("Hello Bob and Alice\r\n", TSBString.assign(text));
	}

	@Test
	void loneSecondPartOfASplitParameterEndsParsing() {
		TElMessageHeader h = new TElMessageHeader();
		AnsistringClass field = AnsistringClass.CreateFromLiteralStringBytes("Content-Type: text/plain; name*1=abc\r\n\r\n", (short) 0);
		// The timeout turns a parse that never returns into a failure. Afterwards the parameter
		// must be kept under its literal name.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> h.parse(field, new String[] { "" }, false));
		assertEquals("abc", h.getField("Content-Type", 0).getParamValue("name*1"));
	}

	/** A comment after a parameter value goes to the field's comments, not into the value. */
	@Test
	void commentAfterAParameterValueIsKeptApart() {
		TElMessageHeader h = new TElMessageHeader();
		AnsistringClass field = AnsistringClass.CreateFromLiteralStringBytes("Content-Type: text/plain; charset=us-ascii (Plain (7-bit) text)\r\n\r\n", (short) 0);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> h.parse(field, new String[] { "" }, false));
		assertEquals("us-ascii", h.getField("Content-Type", 0).getParamValue("charset"));
		// Nested comment parentheses are dropped, so "(Plain (7-bit) text)" becomes "Plain 7-bit
		// text".
		assertEquals("Plain 7-bit text", h.getField("Content-Type", 0).getComments());
	}

	/** A comment in the local part is dropped and the user name before it kept. */
	@Test
	void commentBeforeTheAtSignIsDropped() {
		// The comment is removed from between the user name and the @, and the alias in front is
		// not part of the address.
		assertEquals("john@example.org", new TElMailAddress("", "John <john(work)@example.org>").getAddress());
	}

	/**
	 * Option 1 keeps the source and decodes nothing, option 0x12 keeps the body undecoded (delayed);
	 * the size asked for before the data is the decoded one.
	 */
	@Test
	void dataSizeOfAnUndecodedBase64BodyIsItsDecodedSize() {
		String msg = "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAAECAwQ=\r\n";
		for (short Options : new short[] { 1, 0x12 }) {
			TElMessagePart p = parse(new TElMessage("test"), msg.getBytes(StandardCharsets.US_ASCII), Options);
			// The size is asked before getData, so it must be computed from the still undecoded
			// body.
			assertEquals(5, p.getDataSize());
			assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, p.getData());
			// a text part counts its decoded bytes the same way
			TElMessagePart t = parse(new TElMessage("test"), msg.replace("application/octet-stream", "text/plain").getBytes(StandardCharsets.US_ASCII), Options);
			// The class name labels the failure, since a text header may produce a different part
			// class.
			assertEquals(5, t.getDataSize(), t.getClass().getName());
		}
		// data already decoded (option 2) is counted as it is when its size is asked anew
		TElMessagePart p = parse(new TElMessage("test"), msg.getBytes(StandardCharsets.US_ASCII));
		p.getData();
		// Setting -1 makes the next getDataSize compute the size again from data getData has
		// already decoded.
		p.setDataSize(-1);
		assertEquals(5, p.getDataSize());
	}

	@Test
	void dataSetByStreamReferenceIsSaved() {
		byte[] data = { 1, 2, 3, 4, 5 };
		TElMemoryMIMEStream in = new TElMemoryMIMEStream();
		in.write(data, 0, data.length);
		// The stream is rewound before it is handed over, so all five bytes are there to save.
		in.setPosition(0);
		TElMessagePart a = new TElMessagePart(new TElMessage("test"), null);
		a.setData(in, -1, false);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertEquals(0, a.saveDataToStream(out));
		assertArrayEquals(data, Arrays.copyOf(out.getMemory(), (int) out.getSize()));
	}
}
