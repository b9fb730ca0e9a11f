/*
 * Tests TElStringList. It covers case-insensitive sorted insertion that drops duplicates, and find
 * reporting the insert position on a miss. It checks that text splits on CR, LF or CRLF and that
 * name=value lookup follows. It also checks that objects stay paired with their strings through
 * comparer sorts and removal.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElStringListTest
{
	@Test
	void aSortedListFindsIgnoringCaseAndIgnoresDuplicates()
	{
		TElStringList sl = new TElStringList();
		sl.addObject("pear", "P");
		sl.addObject("Apple", "A");
		sl.setSorted(true);
		// Sorting puts "Apple" first, so pear's object P moves with it to index 1.
		assertEquals("P", sl.getObject(1));
		// "fig" sorts between "Apple" and "pear", so it lands at index 1.
		assertEquals(1, sl.add("fig"));
		// "APPLE" equals "Apple" when case is ignored, so nothing is added and the existing index
		// 0 is returned.
		assertEquals(0, sl.add("APPLE"));
		assertEquals(3, sl.getCount());
		int[] idx = new int[1];
		assertTrue(sl.find("PEAR", idx));
		assertEquals(2, idx[0]);
		assertFalse(sl.find("kiwi", idx));
		// On a miss, idx holds where "kiwi" would go: after "fig" at 1, before "pear", so 2.
		assertEquals(2, idx[0]);
		sl.setCaseSensitive(true);
		assertEquals(-1, sl.indexOf("FIG"));
		// Inserting at a chosen position would break the order of a sorted list, so it raises.
		assertThrows(EObnoRixError.class, () -> sl.insert(0, "x"));
	}

	@Test
	void readsNamesAndValuesOfTheLinesOfItsText()
	{
		TElStringList sl = new TElStringList();
		// The trailing "\r" alone still ends a line, giving three lines.
		sl.setText("type=file\r\nSize=12=3\nplain\r");
		assertEquals(3, sl.getCount());
		// The name ends at the first '=', so the value keeps the later '=' in "12=3". The name
		// lookup ignores case.
		assertEquals("12=3", sl.value("size"));
		assertEquals("", sl.value("plain"));
		assertEquals("type", sl.name(0));
		assertEquals(1, sl.indexOfName("SIZE"));
		// getText ends every line with CRLF, whatever ending the input used.
		assertEquals("type=file\r\nSize=12=3\r\nplain\r\n", sl.getText());
	}

	@Test
	void stringsKeepTheirObjectsWhenSortedByAComparerOrRemoved()
	{
		TElStringList sl = new TElStringList();
		sl.addObject("bb", "2");
		sl.addObject("a", "1");
		sl.addObject("ccc", "3");
		// The comparer sorts by length, longest first.
		sl.sort((x, y) -> ((String)y).length() - ((String)x).length());
		assertEquals("ccc", sl.getString(0));
		assertEquals("1", sl.getObject(2));
		((java.util.ArrayList<?>)sl).remove(0);
		assertEquals("2", sl.getObject(0));
	}
}
