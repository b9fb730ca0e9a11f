/*
 * Checks the DOM document: loading from UTF-8 text, editing, saving to and loading from a file,
 * rejecting malformed input, keeping DOCTYPE, entity, comment and CDATA nodes, canonical output
 * and tag-name searches. The load helper is also used by the codec, utilities, JNLP and XPath
 * tests.
 */
package ObnoRix.XML;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDocumentTest
{
	static TElXMLDOMDocument load(String Text)
	{
		byte[] b = Text.getBytes(StandardCharsets.UTF_8);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(new TElMemoryStream(b, 0, b.length));
		return Doc;
	}

	@Test
	void loadEditSaveAndLoadAgainGivesTheSameTree(@TempDir File Dir)
	{
		TElXMLDOMDocument Doc = load("<?xml version=\"1.0\"?>\n<list xmlns=\"urn:list\" xmlns:m=\"urn:meta\">\n"
				+ " <item id=\"1\" m:state=\"old\">one</item>\n <item id=\"2\">two &amp; a half</item>\n</list>\n");
		TElXMLDOMElement Root = Doc.getDocumentElement();
		// Whitespace between elements is kept as text nodes, so child 1 is the first item and
		// child 3 is the second.
		assertEquals("urn:meta", ((TElXMLDOMElement) Root.getChildNodes().getItem(1)).getAttributeNode("m:state").getNamespaceURI());
		assertEquals("two & a half", ((TElXMLDOMElement) Root.getChildNodes().getItem(3)).getTextContent());
		Root.removeChild(Root.getChildNodes().getItem(1));
		TElXMLDOMElement Added = Doc.createElementNS("urn:list", "item");
		Added.setAttribute("id", "3");
		TElXMLDOMElement Note = Doc.createElementNS("urn:note", "n:note");
		// The text contains < and >, which must come out escaped as &lt; and &gt; in the outer
		// XML.
		Note.setTextContent("<new>");
		Added.appendChild(Note);
		Root.appendChild(Added);
		// the element takes the default namespace of its parent; the note's namespace is declared on it
		assertEquals("<item id=\"3\"><n:note xmlns:n=\"urn:note\">&lt;new&gt;</n:note></item>", Added.getOuterXML());

		// JUnit creates and deletes the TempDir, so the file needs no cleanup here.
		String Path = new File(Dir, "list.xml").getPath();
		Doc.saveToFile(Path);
		TElXMLDOMDocument Again = new TElXMLDOMDocument();
		Again.loadFromFile(Path);
		assertEquals(Doc.getOuterXML(), Again.getOuterXML());
		// Added was appended last, so the root's last child is Added and its first child is Note.
		assertEquals("urn:note", Again.getDocumentElement().getLastChild().getFirstChild().getNamespaceURI());
		assertFalse(Again.getOuterXML().contains("m:state"));
	}

	@Test
	void malformedInputRaises()
	{
		// The inputs cover a mismatched end tag, an unquoted value, a duplicate attribute, an
		// undefined entity, an unclosed element, an unterminated comment, an unknown encoding and
		// text with no element. Bad is passed as the assertion message.
		for (String Bad : new String[] { "<a><b></a>", "<a x=1/>", "<a x='1' x='2'/>", "<a>&nope;</a>", "<a>", "<a><!-- x</a>",
				"<?xml version=\"1.0\" encoding=\"no-such-charset\"?><a/>", "text" })
			assertThrows(EObnoRixError.class, () -> load(Bad), Bad);
	}

	@Test
	void doctypeEntitiesCommentsAndInstructionsComeBackAsTheyWere()
	{
		// The internal entity e holds a character reference, so it expands to vA.
		String Text = "<!DOCTYPE r [<!ENTITY e \"v&#65;\">]>\n<!--c--><?pi data?>\n<r a='vA'>x&e;<![CDATA[<y>]]></r>";
		TElXMLDOMDocument Doc = load(Text);
		assertEquals("vA", Doc.getDocumentElement().getAttribute("a"));
		// The text content joins "x", the expansion of e ("vA") and the CDATA contents, giving
		// "xvA<y>".
		assertEquals("xvA<y>", Doc.getDocumentElement().getTextContent());
		// The second child of r is the entity reference itself; 5 is the DOM number for an entity
		// reference node.
		assertEquals(5, Doc.getDocumentElement().getFirstChild().getNextSibling().getNodeType());
		// The only difference in the outer XML is the added declaration, so the single quotes
		// around 'vA', the DOCTYPE, the comment and the instruction all come back as written.
		assertEquals(Text, Doc.getOuterXML().replace("<?xml version=\"1.0\" encoding=\"UTF-16\"?>", ""));
	}

	@Test
	void canonicalFormsFollowTheCanonicalXMLExample()
	{
		TElXMLDOMDocument Doc = load("<doc>\n <e1   />\n <e3   name = \"elem3\"   id=\"elem3\"   />\n"
				+ " <e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\" xmlns:b=\"http://www.ietf.org\"\n"
				+ "   xmlns:a=\"http://www.w3.org\" xmlns=\"http://example.org\"/>\n"
				+ " <e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\"><e7 xmlns=\"http://www.ietf.org\">"
				+ "<e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\"><e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\" t=\"&#xD;\"/></e8></e7></e6>\n</doc>");
		TElXMLDOMElement Root = Doc.getDocumentElement();
		// In form 1 empty tags become start and end pairs, and the spacing inside tags is
		// normalized. Namespace declarations come first, then unqualified attributes by name, then
		// qualified ones by namespace URI, so b:attr (ietf) comes before a:attr (w3). The
		// redundant xmlns="" on e6 is dropped and &#xD; stays a character reference.
		assertEquals("<doc>\n <e1></e1>\n <e3 id=\"elem3\" name=\"elem3\"></e3>\n"
				+ " <e5 xmlns=\"http://example.org\" xmlns:a=\"http://www.w3.org\" xmlns:b=\"http://www.ietf.org\" attr=\"I'm\" attr2=\"all\""
				+ " b:attr=\"sorted\" a:attr=\"out\"></e5>\n"
				+ " <e6 xmlns:a=\"http://www.w3.org\"><e7 xmlns=\"http://www.ietf.org\"><e8 xmlns=\"\">"
				+ "<e9 xmlns:a=\"http://www.ietf.org\" t=\"&#xD;\"></e9></e8></e7></e6>\n</doc>", Root.getOuterXMLCanonical((short) 1));
		// The root's last child is the trailing newline text, so its previous sibling is e6; from
		// there the path goes e6, e7, e8.
		TElXMLDOMNode E8 = Root.getLastChild().getPreviousSibling().getFirstChild().getFirstChild();
		// a subtree takes the namespaces of its ancestors; the exclusive form only those it uses
		assertEquals("<e8 xmlns:a=\"http://www.w3.org\"><e9 xmlns:a=\"http://www.ietf.org\" t=\"&#xD;\"></e9></e8>",
				E8.getOuterXMLCanonical((short) 1));
		// Form 3 with no prefix list drops the unused a declarations and the xmlns="".
		assertEquals("<e8><e9 t=\"&#xD;\"></e9></e8>", E8.getOuterXMLCanonical((short) 3));
		// Naming a in the inclusive prefix list keeps its declarations even though nothing uses
		// them.
		assertEquals("<e8 xmlns:a=\"http://www.w3.org\"><e9 xmlns:a=\"http://www.ietf.org\" t=\"&#xD;\"></e9></e8>",
				E8.getOuterXMLCanonical((short) 3, "a"));
	}

	@Test
	void elementsByTagNameAreAllDescendantsInDocumentOrder()
	{
		TElXMLDOMDocument Doc = load("<a><b i=\"1\"/><c xmlns=\"urn:x\"><b i=\"2\"/></c></a>");
		// The search by tag name ignores namespaces, so the b inside urn:x is found too.
		TElXMLDOMNodeList L = Doc.getElementsByTagName("b");
		assertEquals(2, L.getLength());
		assertEquals("1", ((TElXMLDOMElement) L.getItem(0)).getAttribute("i"));
		assertEquals("2", ((TElXMLDOMElement) L.getItem(1)).getAttribute("i"));
		// An index past the end returns null rather than raising.
		assertNull(L.getItem(2));
		// c and its inner b are the only elements in urn:x, and c comes first in document order.
		TElXMLDOMNodeList NS = Doc.getElementsByTagNameNS("urn:x", "*");
		assertEquals(2, NS.getLength());
		assertEquals("c", NS.getItem(0).getNodeName());
		// the document's own child list still holds only the document element
		assertEquals(1, Doc.getChildNodes().getLength());
		assertSame(Doc.getDocumentElement(), Doc.getChildNodes().getItem(0));
	}
}
