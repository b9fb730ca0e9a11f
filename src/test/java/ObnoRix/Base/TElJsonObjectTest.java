/*
 * Parses a JSON object with nested objects, arrays and every value kind, then reads values by key
 * and index. Compact output must reproduce the input, and indented output must read back to the
 * same object. Malformed text and a top-level array must raise EElJsonError.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElJsonObjectTest {
	/**
	 * TEXT holds escaped quotes and a newline, a negative integer, a fraction, true, null, a mixed
	 * array with an empty array and an object, and 3e2 three levels down.
	 */
	private static final String TEXT = "{\"name\":\"a \\\"q\\\"\\n\",\"n\":-12,\"f\":1.5,\"ok\":true,\"none\":null,"
			+ "\"list\":[1,\"two\",[],{\"k\":false}],\"sub\":{\"deep\":{\"x\":[3e2]}}}";

	@Test
	void nestedObjectsAndArraysRoundTrip() {
		TElJsonObject o = new TElJsonObject();
		o.setText(TEXT);
		assertEquals("a \"q\"\n", o.getStringValue("name"));
		assertEquals(-12, o.getIntegerValue("n"));
		assertEquals(1.5, o.getDoubleValue("f"));
		assertTrue(o.getBooleanValue("ok"));
		assertTrue(o.isNullValue("none"));
		TElJsonArray list = o.getArray("list");
		assertEquals(4, list.getLength());
		assertEquals("two", list.getStringValue(1, ""));
		assertFalse(list.getObjectIfExists(3).getBooleanValue("k"));
		assertEquals(300.0, ((TElJsonValue)o.getObject("sub").getObject("deep").getArray("x").getItem(0)).getAsNumber());
		// compact text comes back the same (300 written as an integer); indented text reads back to it
		String compact = o.getText();
		// Keys keep their input order and escapes are written back the same way; only 3e2 changes,
		// written as the integer 300.
		assertEquals(TEXT.replace("3e2", "300"), compact);
		String indented = o.write(true, ' ', (byte)2, (short)0);
		// Indented output breaks lines with CRLF and indents two spaces per level, so a
		// first-level key starts with two spaces.
		assertTrue(indented.contains("\r\n  \"list\":"));
		assertEquals(compact, ((TElJsonObject)TElJsonEntity.read(TElJsonEntity.class, indented)).getText());
	}

	@Test
	void malformedTextRaises() {
		TElJsonObject o = new TElJsonObject();
		assertThrows(EElJsonError.class, () -> o.setText("{\"a\":1,}"));
		assertThrows(EElJsonError.class, () -> o.setText("{\"a\":[1 2]}"));
		// setText on an object rejects text whose top level is an array.
		assertThrows(EElJsonError.class, () -> o.setText("[1]"));
	}
}
