/*
 * Pins SBStrUtils conventions: String positions are 1-based with 0 for not found, and byte-array
 * positions are 0-based with -1. It also covers case-blind comparison, Pascal-style format,
 * splitting, number parsing, OID text, archive paths, URLs and certificate host names. ansi wraps
 * a literal for the AnsistringClass overloads.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.freepascal.rtl.AnsistringClass;
import org.junit.jupiter.api.Test;

class SBStrUtilsTest {
	private static AnsistringClass ansi(String s) {
		return AnsistringClass.CreateFromLiteralStringBytes(s, (short) 0);
	}

	@Test
	void stringPositionsAreOneBased() {
		String s = "name=value";
		int p = SBStrUtils.stringIndexOf(s, '=');
		assertEquals(5, p);
		assertEquals("name", SBStrUtils.stringSubstring(s, 1, p - 1));
		assertEquals("value", SBStrUtils.stringSubstring(s, p + 1));
		assertEquals(0, SBStrUtils.stringIndexOf(s, "x"));
		// The search starts at 3, past the "input" at 2, so the next one, at 11, is found.
		assertEquals(11, SBStrUtils.stringIndexOf("<input a><input ", "input", 3));
		assertEquals("", SBStrUtils.stringSubstring(s, 20, 3));
		// Removing from position 4 keeps only the first 3 characters.
		assertEquals("nam", SBStrUtils.stringRemove(s, 4));
		// The first insert gives two characters, so position 3 is one past the end and the second
		// insert appends.
		assertEquals("\"a\"", SBStrUtils.stringInsert(SBStrUtils.stringInsert("a", 1, '"'), 3, '"'));
		assertEquals(3, SBStrUtils.posLast(ansi("\r\n "), ansi("ab\r\n cd")));
		// Starting at 4 is past the only CRLF, at 3, so nothing is found.
		assertEquals(0, SBStrUtils.posExSafe(ansi("\r\n"), ansi("ab\r\ncd"), 4, -1));
		assertEquals(3, SBStrUtils.sbPos(ansi("\r\n"), ansi("ab\r\ncd")));
	}

	@Test
	void bytePositionsAreZeroBased() {
		byte[] buf = "Hdr: x\r\n\r\nbody".getBytes();
		// The blank line starts at index 6, which is also the header's length.
		int p = SBStrUtils.sbPos(new byte[] { 13, 10, 13, 10 }, buf, 0);
		assertEquals(6, p);
		assertEquals("Hdr: x", new String(SBStrUtils.sbCopy(buf, 0, p)));
		assertEquals(-1, SBStrUtils.sbPos("--b", buf, 0));
		assertEquals(3, SBStrUtils.sbPos((byte) ':', buf));
	}

	@Test
	void comparesIgnoringCase() {
		assertEquals(0, SBStrUtils.compareText(ansi("Quoted-Printable"), ansi("quoted-printable")));
		assertTrue(SBStrUtils.compareText(ansi("7bit"), ansi("8bit")) < 0);
		assertTrue(SBStrUtils.sameText(".EDI", ".edi"));
		assertTrue(SBStrUtils.stringStartsWith("HTTP://h", "http", true));
		assertFalse(SBStrUtils.stringStartsWith("HTTP://h", "http"));
	}

	@Test
	void formatsPascalSpecifiers() {
		// %0:.4x reuses argument 0 as hex padded to four digits, so 26 gives 001A.
		assertEquals("Invalid: 26 (0x001A)", SBStrUtils.format("Invalid: %d (0x%0:.4x)", new Object[] { 26 }));
		assertEquals("1.50 [a] 007", SBStrUtils.format("%f [%s] %.3d", new Object[] { 1.5, "a", 7 }));
	}

	@Test
	void splitsAndParsesNumbers() {
		// false keeps the empty field after the last '*'; with true the trailing empty field goes,
		// but the one-space field stays.
		assertArrayEquals(new String[] { "name", "0", "" }, SBStrUtils.stringSplit("name*0*", '*', false));
		assertArrayEquals(new String[] { "a", " ", "b" }, SBStrUtils.stringSplit("a, ,b,", ',', true));
		String[] n = new String[1], v = new String[1];
		assertTrue(SBStrUtils.stringSplitPV("Content-Type: text/plain", n, v, ':'));
		assertEquals(" text/plain", v[0]);
		assertFalse(SBStrUtils.stringSplitPV("novalue", n, v));
		assertEquals(-12, SBStrUtils.strToInt(" -12 "));
		assertThrows(NumberFormatException.class, () -> SBStrUtils.strToInt("12a"));
		assertEquals(-2, SBStrUtils.strToInt64Def("", -2));
		assertEquals(1234567L, SBStrUtils.strMixToInt64("1,234,567"));
	}

	@Test
	void convertsOidText() {
		byte[] oid = SBStrUtils.strToOID("1.2.840.113549.1.1.1");
		// 1.2 packs into 0x2a (40 × 1 + 2); 840 becomes 86 48 in base 128 (6 × 128 + 72), with the
		// high bit marking continuation.
		assertArrayEquals(new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1 }, oid);
		assertEquals("1.2.840.113549.1.1.1", SBStrUtils.oidToStr(oid));
		assertThrows(EObnoRixError.class, () -> SBStrUtils.strToOID("1.x.3"));
	}

	@Test
	void splitsArchivePaths() {
		// The first component is returned only when something follows it, so "dir/" gives an empty
		// string.
		assertEquals("a", SBStrUtils.zipPathFirstComponent("a/b/c/"));
		assertEquals("", SBStrUtils.zipPathFirstComponent("dir/"));
		assertEquals("b/c/", SBStrUtils.pathCutFirstComponent("a/b/c/"));
		assertTrue(SBStrUtils.pathIsDirectory("dir\\"));
		assertEquals("c", SBStrUtils.pathLastComponent("a\\b\\c\\"));
		assertEquals("word/_rels/document.xml.rels", SBStrUtils.pathConcatenate(SBStrUtils.pathConcatenate(
				SBStrUtils.pathCutLastComponent("word/document.xml"), "_rels"), "document.xml.rels"));
		// Matching ignores case and treats '\' like '/', but '*' does not cross a separator.
		assertTrue(SBStrUtils.pathMatchesMask("Docs\\a.TXT", "docs/*.txt", false));
		assertFalse(SBStrUtils.pathMatchesMask("docs/sub/a.txt", "docs/*.txt", false));
		// '.' and '..' are resolved, the trailing slash is dropped and the path is made absolute.
		assertEquals("/a/c", SBStrUtils.sftpNormalizePath("a/./b/../c/"));
		assertEquals("asics", SBStrUtils.sbExtractFileExt("C:\\x\\doc.asics", false));
	}

	@Test
	void parsesAndComposesUrls() {
		String[] proto = new String[1], user = new String[1], pass = new String[1], host = new String[1], path = new String[1],
				anchor = new String[1], params = new String[1];
		short[] port = new short[1];
		SBStrUtils.parseURL("https://u:p@dav.example:50000/a/b?x=1#f", true, proto, user, pass, host, port, path, anchor, params);
		assertEquals("https|u|p|dav.example|/a/b|f|x=1", String.join("|", proto[0], user[0], pass[0], host[0], path[0], anchor[0], params[0]));
		// The port comes back as a short, so 50000 is read as unsigned.
		assertEquals(50000, port[0] & 0xffff);
		assertEquals("https://u:p@dav.example:50000/a/b?x=1#f", SBStrUtils.composeURL(proto[0], user[0], pass[0], host[0], port[0], path[0], anchor[0], params[0]));
		SBStrUtils.parseURL("http://h", true, proto, user, pass, host, port, path, anchor, params);
		assertEquals(0, port[0]);
	}

	@Test
	void matchesCertificateHostNames() {
		// The wildcard matches one label regardless of case; it neither spans two labels nor
		// matches the bare domain.
		assertTrue(SBStrUtils.domainNameMatchesCertSN("WWW.example.com", "*.example.com"));
		assertFalse(SBStrUtils.domainNameMatchesCertSN("a.b.example.com", "*.example.com"));
		assertFalse(SBStrUtils.domainNameMatchesCertSN("example.com", "*.example.com"));
	}
}
