package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * Base of the elements of a SOAP envelope (Envelope, Header, Body, Fault): the SOAP version
 * (1: SOAP 1.1, 2: SOAP 1.2), the envelope namespace and the element name. These elements live
 * in the document: they are read from it or made in it, and are not written by saveToXML.
 */
public class TElXMLSOAPElement extends TElXMLCustomElement
{
	public static final String SOAP11Namespace = "http://schemas.xmlsoap.org/soap/envelope/";

	protected short FVersion;
	protected String FNamespaceURI = SBXMLDefs.EmptyXMLString;
	protected String FName = SBXMLDefs.EmptyXMLString;

	public TElXMLSOAPElement()
	{
	}

	public TElXMLSOAPElement(short AVersion, String ANamespaceURI, String AName)
	{
		FVersion = AVersion;
		FNamespaceURI = ANamespaceURI == null || ANamespaceURI.length() == 0 ? defaultNamespace(AVersion) : ANamespaceURI;
		FName = AName;
	}

	/**
	 * Makes the element in the document of ParentElement, before BeforeChild (appended when
	 * null).
	 */
	public TElXMLSOAPElement(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		this(AVersion, ANamespaceURI, AName);
		if (ParentElement == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
		if (BeforeChild == null)
			ParentElement.appendChild(FXMLElement);
		else
			ParentElement.insertBefore(FXMLElement, BeforeChild);
	}

	/**
	 * The envelope namespace of a SOAP version.
	 */
	static String defaultNamespace(short Version)
	{
		return Version == 2 ? SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion() : SOAP11Namespace;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		if (!FName.equals(Element.getLocalName()) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLSOAPError(729093, "This operation is not supported");
	}

	public short getSOAPVersion()
	{
		return FVersion;
	}

	public String getNamespaceURI()
	{
		return FNamespaceURI;
	}
}
