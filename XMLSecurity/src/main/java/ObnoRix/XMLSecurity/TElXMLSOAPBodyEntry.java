package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A child element of a SOAP Body (the message, or a Fault), kept as the element of the document.
 */
public class TElXMLSOAPBodyEntry extends TElXMLCustomElement
{
	/** The envelope namespace of the message. */
	protected String FNamespaceURI;

	public TElXMLSOAPBodyEntry(String ANamespaceURI)
	{
		FNamespaceURI = ANamespaceURI;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLSOAPError(729093, "This operation is not supported");
	}
}
