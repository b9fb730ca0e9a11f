package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class ArrayListTest
{
	@Test
	void addReturnsTheIndexAndSortUsesTheCompareCallback()
	{
		ArrayList list = new ArrayList();
		TObject a = new TObject();
		TObject b = new TObject();
		assertEquals(0, list.add(a));
		assertEquals(1, list.add(b));
		list.insert(0, "x");
		assertEquals(2, list.indexOf(b));
		list.removeAt(0);
		list.sort((x, y) -> x == b ? -1 : y == b ? 1 : 0);
		assertSame(b, list.getItem(0));
	}
}
