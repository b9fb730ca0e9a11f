package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * Base of the WS-Security elements (the Security header, tokens and their parts): the element
 * name and namespace (wsse by default). They live in the document: they are read from it or made
 * in it, under a parent element, and are not written by saveToXML.
 */
public class TElXMLWSSEElement extends TElXMLCustomElement
{
	public static final String WSSENamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	protected String FName = SBXMLDefs.EmptyXMLString;
	protected String FNamespaceURI = WSSENamespace;

	public TElXMLWSSEElement()
	{
	}

	public TElXMLWSSEElement(String AName)
	{
		FName = AName;
	}

	/**
	 * An element can't be made without a name.
	 */
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement)
	{
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}

	/**
	 * Makes the element AName as the last child of ParentElement.
	 */
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement, String AName)
	{
		FName = AName;
		if (ParentElement == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
		ParentElement.appendChild(FXMLElement);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		if ((FName.length() > 0 && !FName.equals(Element.getLocalName())) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLWSSError(725009, "Invalid XML element.");
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}
}
