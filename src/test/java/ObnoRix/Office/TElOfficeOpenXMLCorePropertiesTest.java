package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.TElXMLDOMDocument;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The core properties part, loaded and written back as the package reads and flushes it.
 */
class TElOfficeOpenXMLCorePropertiesTest
{
	static final String CP = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
	static final String DC = "http://purl.org/dc/elements/1.1/";
	static final String DCTERMS = "http://purl.org/dc/terms/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	@Test
	void corePropertiesSaveBackUnderTheirNamespaces() throws Exception
	{
		byte[] core = ("<cp:coreProperties xmlns:cp=\"" + CP + "\" xmlns:dc=\"" + DC + "\" xmlns:dcterms=\"" + DCTERMS + "\" xmlns:xsi=\"" + XSI + "\">"
			+ "<dc:title xml:lang=\"en-GB\">Quarterly report</dc:title><dc:creator>Ann Example</dc:creator>"
			+ "<cp:revision>3</cp:revision><cp:keywords>budget, Q3</cp:keywords><cp:lastPrinted>2024-01-02T03:04:05Z</cp:lastPrinted>"
			+ "<dcterms:created xsi:type=\"dcterms:W3CDTF\">2023-12-01T09:00:00Z</dcterms:created>"
			+ "<dcterms:modified xsi:type=\"dcterms:W3CDTF\">2024-01-02T10:30:00Z</dcterms:modified></cp:coreProperties>").getBytes(StandardCharsets.UTF_8);
		TElXMLDOMDocument in = new TElXMLDOMDocument();
		in.loadFromStream(new TElMemoryStream(core, 0, core.length));
		TElOfficeOpenXMLCoreProperties props = new TElOfficeOpenXMLCoreProperties();
		props.loadFromXML(in.getDocumentElement());
		TElXMLDOMDocument out = new TElXMLDOMDocument();
		out.appendChild(props.saveToXML(out));
		TElMemoryStream saved = new TElMemoryStream();
		out.saveToStream(saved);

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(Arrays.copyOf(saved.getBuffer(), (int) saved.getLength()))).getDocumentElement();
		assertEquals(CP, root.getNamespaceURI());
		assertFalse(root.hasAttributeNS(null, "dc"));
		assertEquals(DC, root.getAttributeNS("http://www.w3.org/2000/xmlns/", "dc"));
		Element title = (Element) root.getElementsByTagNameNS(DC, "title").item(0);
		assertEquals("Quarterly report", title.getTextContent());
		assertEquals("en-GB", title.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"));
		assertEquals("Ann Example", root.getElementsByTagNameNS(DC, "creator").item(0).getTextContent());
		assertEquals("3", root.getElementsByTagNameNS(CP, "revision").item(0).getTextContent());
		assertEquals("budget, Q3", root.getElementsByTagNameNS(CP, "keywords").item(0).getTextContent());
		assertEquals("2024-01-02T03:04:05Z", root.getElementsByTagNameNS(CP, "lastPrinted").item(0).getTextContent());
		Element created = (Element) root.getElementsByTagNameNS(DCTERMS, "created").item(0);
		assertEquals("2023-12-01T09:00:00Z", created.getTextContent());
		assertEquals("dcterms:W3CDTF", created.getAttributeNS(XSI, "type"));
		assertEquals(DCTERMS, created.lookupNamespaceURI("dcterms"));
		Element modified = (Element) root.getElementsByTagNameNS(DCTERMS, "modified").item(0);
		assertEquals("2024-01-02T10:30:00Z", modified.getTextContent());
		assertEquals("dcterms:W3CDTF", modified.getAttributeNS(XSI, "type"));
	}
}
