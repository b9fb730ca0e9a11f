/*
 * Round-trips a CardDAV filter through the DOM: loadFromXML builds prop-filters with text-match,
 * param-filter and is-not-defined children. saveToXML writes the same markup back, adding a
 * collation and match type where the input had none. Further tests load a filter made by the
 * create factory and a param-filter that holds only its name. They also refuse an unknown
 * collation with a precondition error code. The last test parses vCard and iCalendar text into
 * properties and nested sections, as used for matching.
 */
package ObnoRix.DAVCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TElCardDavFilterTest
{
	static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";

	static TElMemoryStream stream(String S)
	{
		TElMemoryStream M = new TElMemoryStream();
		byte[] B = S.getBytes(StandardCharsets.UTF_8);
		M.write(B, 0, B.length);
		M.setPosition(0);
		return M;
	}

	/**
	 * Serializes Doc as UTF-8 and returns the text from the first <C:filter on, dropping whatever
	 * the save writes before it.
	 */
	static String text(TElXMLDOMDocument Doc)
	{
		TElMemoryStream M = new TElMemoryStream();
		Doc.saveToStream(M, (short) 0, "utf-8");
		// Only getLength bytes are data, so the buffer is cut to that length before decoding.
		String S = new String(Arrays.copyOf(M.getBuffer(), (int) M.getLength()), StandardCharsets.UTF_8);
		return S.substring(S.indexOf("<C:filter"));
	}

	/**
	 * Job: an addressbook-query filter (RFC 6352 section 10.5) read and written back unchanged; a
	 * text-match without collation takes a default one and can be written again.
	 */
	@Test
	void aCardDAVFilterSurvivesItsXMLRoundTrip()
	{
		// Covers negate-condition, a param-filter, is-not-defined and a bare text-match under FN;
		// test="allof" appears only on the filter and the first prop-filter.
		String Filter = "<C:filter xmlns:C=\"" + CARDDAV + "\" test=\"allof\"><C:prop-filter name=\"EMAIL\" test=\"allof\">"
			+ "<C:text-match collation=\"i;ascii-casemap\" negate-condition=\"yes\" match-type=\"ends-with\">example.com</C:text-match>"
			+ "<C:param-filter name=\"TYPE\"><C:text-match collation=\"i;unicode-casemap\" match-type=\"equals\">work</C:text-match></C:param-filter></C:prop-filter>"
			+ "<C:prop-filter name=\"NICKNAME\"><C:is-not-defined/></C:prop-filter>"
			+ "<C:prop-filter name=\"FN\"><C:text-match>Doe</C:text-match></C:prop-filter></C:filter>";
		TElXMLDOMDocument In = new TElXMLDOMDocument();
		In.loadFromStream(stream(Filter));
		TElCardDavFilter F = new TElCardDavFilter();
		assertTrue(F.loadFromXML(In.getDocumentElement()));
		assertEquals(TSBWebDAVFilterTest.wdftAllOf, F.getTest());
		assertEquals(3, F.getPropFilterCount());
		// Sub-filters keep document order: index 0 is the text-match, index 1 the param-filter.
		TElWebDAVTextMatchFilter Match = (TElWebDAVTextMatchFilter) F.getPropFilter(0).getSubFilterItem(0);
		assertEquals(TSBWebDAVFilterTextMatchType.wdfmEndsWith, Match.getMatchType());
		assertTrue(Match.getNegateCondition());
		assertEquals("work", ((TElCardDavParamFilter) F.getPropFilter(0).getSubFilterItem(1)).getTextMatch().getValue());
		assertTrue(F.getPropFilter(1).getIsNotDefined());
		Match = (TElWebDAVTextMatchFilter) F.getPropFilter(2).getSubFilterItem(0);
		// The bare text-match loads with ascii collation and contains as its match type, and these
		// are what saveToXML writes back for it.
		assertEquals(TSBWebDAVFilterTextMatchCollation.wdfcAscii, Match.getCollation());
		assertEquals(TSBWebDAVFilterTextMatchType.wdfmContains, Match.getMatchType());

		TElXMLDOMDocument Out = new TElXMLDOMDocument();
		// The root is made in the CardDAV namespace with prefix C, as in the input; saveToXML then
		// adds the test attribute and all children.
		TElXMLDOMElement Root = Out.createElementNS(CARDDAV, "C:filter");
		Out.appendChild(Root);
		F.saveToXML(Root);
		// Only the bare text-match changes, gaining its two attributes; everything else must equal
		// the input text.
		assertEquals(Filter.replace("<C:text-match>", "<C:text-match collation=\"i;ascii-casemap\" match-type=\"contains\">"), text(Out));
	}

	/** A filter made by the create factory, as a subclass would make it, loads like one made bare. */
	@Test
	void aFilterMadeByTheCreateFactoryLoads()
	{
		TElXMLDOMDocument In = new TElXMLDOMDocument();
		In.loadFromStream(stream("<C:filter xmlns:C=\"" + CARDDAV + "\"><C:prop-filter name=\"FN\"/></C:filter>"));
		// create takes the class and a null owner and returns a more general type, hence the cast.
		TElCardDavFilter F = (TElCardDavFilter) TElCardDavFilter.create(TElCardDavFilter.class, null);
		assertTrue(F.loadFromXML(In.getDocumentElement()));
		assertEquals(1, F.getPropFilterCount());
	}

	/** A param-filter with neither is-not-defined nor text-match tests that the parameter exists (RFC 6352 section 10.5.2). */
	@Test
	void aParamFilterThatOnlyNamesTheParameterLoads()
	{
		TElXMLDOMDocument In = new TElXMLDOMDocument();
		In.loadFromStream(stream("<C:filter xmlns:C=\"" + CARDDAV + "\"><C:prop-filter name=\"TEL\"><C:param-filter name=\"TYPE\"/></C:prop-filter></C:filter>"));
		TElCardDavFilter F = new TElCardDavFilter();
		assertTrue(F.loadFromXML(In.getDocumentElement()));
		// The param-filter becomes sub-filter 0 of the prop-filter and keeps its name.
		assertEquals("TYPE", F.getPropFilter(0).getSubFilterItem(0).getName());
	}

	@Test
	void anUnknownCollationIsAPreconditionError()
	{
		TElXMLDOMDocument In = new TElXMLDOMDocument();
		// A text-match on its own as root is enough to reach the collation check; i;x is not one
		// of the supported collations.
		In.loadFromStream(stream("<C:text-match xmlns:C=\"" + CARDDAV + "\" collation=\"i;x\">a</C:text-match>"));
		EElWebDAVError E = assertThrows(EElWebDAVError.class, () -> new TElCardDavTextMatchFilter(null).loadFromXML(In.getDocumentElement()));
		assertEquals(SBWebDAVCommon.SB_WEBDAV_PRECOND_ERROR_SUPPORTED_COLLATION, E.getErrorCode());
	}

	/**
	 * Job: the vCard and iCalendar objects the filters are matched against (RFC 6350, RFC 5545):
	 * properties with their parameters, folded lines, and components nested in components.
	 */
	@Test
	void vCardsAndCalendarsAreParsedForMatching()
	{
		TElVCard Card = new TElVCard();
		// The NOTE line ends in CRLF and the next starts with two spaces; unfolding drops the CRLF
		// and one space, leaving "a long note".
		Card.loadFromStream(stream("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:John Doe\r\nEMAIL;TYPE=work:john@example.com\r\n"
			+ "EMAIL;TYPE=home:jd@home.example\r\nNOTE:a long\r\n  note\r\nEND:VCARD\r\n"));
		assertEquals(SBVCard.SB_VCARDCAL_VERSION_3_0, Card.getVersion());
		assertEquals("John Doe", Card.getPropertyValue("FN"));
		assertEquals("a long note", Card.getPropertyValue("NOTE"));
		TElDirInfoPropertiesList Emails = Card.getProperty("EMAIL");
		// Both EMAIL lines sit under one property list as sub-properties in file order, and the
		// full name keeps the parameter.
		assertEquals(2, Emails.getSubPropertyCount());
		assertEquals("home", Emails.getSubProperty(1).attributeByName("TYPE").getValue());
		assertEquals("EMAIL;TYPE=home", Emails.getSubProperty(1).getFullName());
		// A vCard whose VERSION is 5.0 must be refused with the parser's error type.
		assertThrows(EElVCardCalError.class, () -> new TElVCard().loadFromStream(stream("BEGIN:VCARD\r\nVERSION:5.0\r\nEND:VCARD\r\n")));

		TElVCalendar Cal = new TElVCalendar();
		Cal.loadFromStream(stream("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\n"
			+ "END:VALARM\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
		// Only VEVENT counts at the top; VALARM sits inside it, and SUMMARY belongs to the event,
		// so the calendar returns an empty string for it.
		assertEquals(1, Cal.getSectionCount());
		TElDirInfo Event = Cal.sectionByName("VEVENT");
		assertEquals("Meeting", Event.getPropertyValue("SUMMARY"));
		assertEquals("", Cal.getPropertyValue("SUMMARY"));
		assertEquals("DISPLAY", Event.sectionByName("VALARM").getPropertyValue("ACTION"));
		// The full path joins the section names from the root down, after a C:/ prefix.
		assertEquals("C:/VCALENDAR/VEVENT/VALARM", Event.getSection(0).getFullPath());
	}
}
