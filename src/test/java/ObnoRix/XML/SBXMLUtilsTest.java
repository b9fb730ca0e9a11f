/*
 * Checks the helper functions for XML dates, element lookup and data conversion against fixed
 * inputs. Each case checks the exact string, node or byte array the helper returns. The element
 * tests share one small document, where Body carries a namespaced u:Id and its child x carries a
 * plain ID attribute.
 */
package ObnoRix.XML;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SBXMLUtilsTest
{
	@Test
	void datesReadInAnyZoneAndWriteInTheFormatAsked()
	{
		// The input has a half-second fraction and a +02:00 offset, so every later output is a
		// shift of 07:21:59.5 UTC.
		Date d = SBXMLUtils.xmlStringToDateTime("2004-12-05T09:21:59.5+02:00");
		// The default form writes UTC with a Z and drops the fraction, so 09:21:59.5+02:00 becomes
		// 07:21:59Z.
		assertEquals("2004-12-05T07:21:59Z", SBXMLUtils.dateTimeToXMLString(d));
		// An offset of 60 minutes moves the time to 08:21:59 and prints +01:00, and this format
		// writes the fraction as three digits, .500.
		assertEquals("2004-12-05T08:21:59.500+01:00", SBXMLUtils.dateTimeToXMLString(d, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction, 60));
		// With an offset of -1000 the UTC time is written with no zone suffix, and this format
		// stops at the minutes.
		assertEquals("2004-12-05T07:21", SBXMLUtils.dateTimeToXMLString(d, TSBXMLDateTimeFormat.xdfDateTime, -1000));
		// A date alone reads as midnight UTC of that day.
		assertEquals(SBXMLUtils.xmlStringToDateTime("2004-12-05T00:00:00Z"), SBXMLUtils.xmlStringToDateTime("2004-12-05"));
		assertThrows(EElXMLError.class, () -> SBXMLUtils.xmlStringToDateTime("05.12.2004"));
	}

	@Test
	void elementsAreFoundByIdAndNameAndParsedFromStrings()
	{
		TElXMLDOMDocument Doc = XMLDocumentTest.load("<e:Env xmlns:e=\"urn:e\" xmlns:u=\"urn:u\"><e:Body u:Id=\"b1\"><x ID=\"x1\"/></e:Body></e:Env>");
		TElXMLDOMElement Root = Doc.getDocumentElement();
		// A one-slot array serves as the out parameter that receives the extracted id.
		String[] Id = new String[1];
		// The id is taken from inside the xpointer(id('...')) form of a local URI.
		assertTrue(SBXMLUtils.extractIdFromLocalURI("#xpointer(id('b1'))", Id));
		assertEquals("b1", SBXMLUtils.getElementId(SBXMLUtils.findElementById(Root, Id[0], "urn:u")));
		assertEquals("x", SBXMLUtils.findElementById(Root, "x1").getNodeName());
		// Body is in urn:e, so asking for it in another namespace gives null rather than the
		// element.
		assertNull(SBXMLUtils.findChildElement(Root, "Body", "urn:other", ""));
		// x is a grandchild of the root, so this lookup searches below the direct children.
		assertEquals("x", SBXMLUtils.findElementByName(Root, "x", "").getLocalName());

		TElXMLDOMElement Parsed = SBXMLUtils.parseElementFromXMLString("<?xml version=\"1.0\"?><e:Fault><code>1</code></e:Fault>", Doc);
		// The parsed element belongs to Doc but stays unattached until it is appended below.
		assertNull(Parsed.getParentNode());
		SBXMLUtils.findChildElementByLocalName(Root, "Body").appendChild(Parsed);
		assertEquals("1", SBXMLUtils.getTextFromXMLElement(Parsed));

		TElXMLDOMElement Entry = Doc.createElementNS("urn:m", "entry");
		Entry.setAttributeNS("urn:m", "path", "/");
		// After this call the element and its namespaced attribute both carry the m prefix, and a
		// single xmlns:m declaration is written on the element.
		SBXMLUtils.addPrefixes(Entry, "m", "urn:m");
		assertEquals("<m:entry m:path=\"/\" xmlns:m=\"urn:m\"/>", Entry.getOuterXML());
		// Spaces and CR LF inside the text are skipped before decoding, so AQID gives the bytes 1,
		// 2, 3.
		assertArrayEquals(new byte[] { 1, 2, 3 }, SBXMLUtils.convertFromBase64String(" AQ\r\nID "));
		assertEquals("255", SBXMLUtils.convertBinaryToBigInt(SBXMLUtils.convertBigIntToBinary("255", true), true));
	}

	@Test
	void anUnsignedIntegerWithTheHighBitSetGivesItsMagnitudeBytes()
	{
		// 32768 is 0x8000, so its high bit is set. With true only the two magnitude bytes come
		// back; with false a leading zero byte is added, because without it the set high bit would
		// read as negative.
		assertArrayEquals(new byte[] { (byte) 0x80, 0 }, SBXMLUtils.convertBigIntToBinary("32768", true));
		assertArrayEquals(new byte[] { 0, (byte) 0x80, 0 }, SBXMLUtils.convertBigIntToBinary("32768", false));
	}
}
