/*
 * Builds an Object holding a Manifest with one reference, saves it into a new document, reparses
 * the serialized text and checks that the Manifest and its reference come back.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.XML.TElXMLDOMDocument;

import org.junit.jupiter.api.Test;

class TElXMLObjectTest
{
	@Test
	void aManifestInAnObjectIsSavedAsDsManifestAndLoadedBack()
	{
		TElXMLObject Obj = new TElXMLObject();
		Obj.setID("idPackageObject");
		TElXMLManifest Manifest = new TElXMLManifest();
		TElXMLReference Ref = new TElXMLReference();
		Ref.setURI("/word/document.xml");
		Ref.setDigestMethod((short) 3);
		Ref.setDigestValue(new byte[] { 1, 2, 3 });
		Manifest.add(Ref);
		Obj.getDataList().add(Manifest);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		// The saved element becomes the document element so that text() serializes it.
		Doc.appendChild(Obj.saveToXML(Doc));

		TElXMLObject Loaded = new TElXMLObject();
		// Loading from the reparsed text, not from the element just built, checks what was
		// actually written.
		Loaded.loadFromXML(XMLSignatureTest.load(XMLSignatureTest.text(Doc)).getDocumentElement());
		assertEquals(1, Loaded.getDataList().getCount());
		TElXMLReference Back = ((TElXMLManifest) Loaded.getDataList().getItem(0)).getReference(0);
		assertEquals("/word/document.xml", Back.getURI());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Back.getDigestValue());
	}
}
