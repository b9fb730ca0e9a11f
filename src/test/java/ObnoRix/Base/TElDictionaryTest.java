package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElDictionaryTest
{
	@Test
	void keysAreMatchedByContentAndAddKeepsWhatIsThere()
	{
		TElDictionary d = new TElDictionary();
		TObject v1 = new TObject();
		TObject v2 = new TObject();
		assertTrue(d.add(new byte[] { 1, 2 }, v1));
		assertFalse(d.add(new byte[] { 1, 2 }, v2));
		assertSame(v1, d.getItem(new byte[] { 1, 2 }));
		d.add("b", v2);
		d.setItem("a", v1);
		assertEquals("a", d.getStringKeys(2));
		assertEquals("\u0001\u0002", d.getStringKeys(0));
		TObject[] out = new TObject[1];
		assertFalse(d.tryGetValue("c", out));
		assertNull(out[0]);
	}
}
