/*
 * Tests TElStringTokenizer. Quoted sections keep their delimiters, and ReturnEmptyTokens decides
 * whether empty tokens are dropped or kept. TrimQuotes removes the quotes, and getRest returns
 * what is left untokenized, exactly as it is. all joins the tokens from getAll in brackets, so a
 * whole result compares as one string.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElStringTokenizerTest {
	private static String all(TElStringTokenizer t) {
		TElStringList l = t.getAll();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			sb.append('[').append(l.getString(i)).append(']');
		return sb.toString();
	}

	@Test
	void quotesKeepDelimitersAndEmptyTokensAreSkipped() {
		TElStringTokenizer t = new TElStringTokenizer();
		t.setDelimiters(";,");
		t.setOpeningQuote('"');
		t.setClosingQuote('"');
		t.setTrimQuotes(false);
		t.setTrimSpaces(true);
		t.setReturnEmptyTokens(false);
		t.setSourceString("sid=\"a;b\" ,, lang=en ;");
		// ",," and the trailing ";" produce empty tokens, which are skipped. TrimSpaces drops the
		// spaces around "lang=en", and the quoted ";" does not split.
		assertEquals("[sid=\"a;b\"][lang=en]", all(t));
	}

	@Test
	void trimmedQuotesAndEmptyTokens() {
		TElStringTokenizer t = new TElStringTokenizer();
		t.setDelimiters("=");
		t.setTrimQuotes(true);
		t.setReturnEmptyTokens(true);
		t.setSourceString("sid=\"x=y\"");
		assertEquals("[sid][x=y]", all(t));
		t.setSourceString("sid=");
		// A trailing delimiter with empty tokens on yields an empty last token.
		assertEquals("[sid][]", all(t));
	}

	@Test
	void restKeepsTheRemainderAsItIs() {
		TElStringTokenizer t = new TElStringTokenizer();
		t.setReturnEmptyTokens(false);
		t.setDelimiters("\t ");
		t.setSourceString("01-02-20  10:00AM   1,024  my file.txt");
		String[] s = new String[1];
		assertTrue(t.getNext(s) && t.getNext(s) && t.getNext(s));
		assertEquals("1,024", s[0]);
		assertTrue(t.getRest(s));
		// getRest starts just after the delimiter that ended "1,024". It keeps the second of the
		// two spaces and the space inside the file name.
		assertEquals(" my file.txt", s[0]);
		assertFalse(t.getNext(s));
	}
}
