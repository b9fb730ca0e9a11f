package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * Writes the text-only children of the XAdES elements.
 */
final class TElXMLAdESText
{
	private TElXMLAdESText()
	{
	}

	/**
	 * Appends to Parent an element Name of NamespaceURI holding Text (plain text).
	 */
	static void append(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent,
		String NamespaceURI, String Name, String Text)
	{
		TElXMLDOMElement T = Document.createElementNS(NamespaceURI, Name);
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(Text, T);
			Parent.appendChild(T);
		}
		else
			Formatter.appendElementWithText(Parent, T, Text, (short) 0);
	}

	/**
	 * The text of the child Name of Element in NamespaceURI; "" when there is none.
	 */
	static String read(TElXMLDOMElement Element, String NamespaceURI, String Name)
	{
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, Name, NamespaceURI);
		return T == null ? "" : SBXMLUtils.getTextFromXMLElement(T);
	}
}
