package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The SOAP Security Extensions (SOAP-SEC) of the SOAP digital signature note: the id attribute
 * that signed parts of a message carry.
 */
public final class SBXMLSOAPCore
{
	private SBXMLSOAPCore()
	{
	}

	public static final String SOAPSecNamespace = "http://schemas.xmlsoap.org/soap/security/2000-12";

	public static String soapSecGetElementId(TElXMLDOMElement Element)
	{
		return Element.getAttributeNS(SOAPSecNamespace, "id");
	}

	public static void soapSecSetElementId(TElXMLDOMElement Element, String Id)
	{
		Element.setAttributeNS(SOAPSecNamespace, "SOAP-SEC:id", Id);
	}
}
