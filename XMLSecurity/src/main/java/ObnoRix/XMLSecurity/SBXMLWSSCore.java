/*
 * Maps binary security token types to X.509 Token Profile value-type URIs, and reads or writes an
 * element's Id attribute in the WS-Security utility namespace.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * WS-Security helpers: the wsu:Id attribute and the value types of binary security tokens
 * (X.509 Token Profile 1.0).
 */
public final class SBXMLWSSCore
{
	private SBXMLWSSCore()
	{
	}

	public static final String WSUNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String X509TokenProfile = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#";

	public static String wsseTokenTypeToURI(TSBXMLWSSETokenType TokenType)
	{
		switch (TokenType)
		{
			case wttX509v3:
				return X509TokenProfile + "X509v3";
			case wttX509PKIPathv1:
				return X509TokenProfile + "X509PKIPathv1";
			case wttPKCS7:
				return X509TokenProfile + "PKCS7";
			default:
				// Any other token type yields an empty string rather than a URI.
				return "";
		}
	}

	public static String wsuGetElementId(TElXMLDOMElement Element)
	{
		return Element.getAttributeNS(WSUNamespace, "Id");
	}

	public static void wsuSetElementId(TElXMLDOMElement Element, String Id)
	{
		// Written under the qualified name wsu:Id, while wsuGetElementId reads it by namespace and
		// the local name Id.
		Element.setAttributeNS(WSUNamespace, "wsu:Id", Id);
	}
}
