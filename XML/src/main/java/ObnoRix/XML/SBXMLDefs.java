package ObnoRix.XML;

/**
 * Constants of the XML components: the empty value and the URIs of the specifications they
 * implement.
 */
public final class SBXMLDefs
{
	private SBXMLDefs()
	{
	}

	public static final String EmptyXMLString = "";

	/** SOAP 1.2 envelope namespace (W3C Recommendation; the 2001 working draft one is still read). */
	public static final TElXMLVersionedURI xmlSOAPEnvelopeNamespace_v1_2 = new TElXMLVersionedURI(
		"http://www.w3.org/2003/05/soap-envelope", "http://www.w3.org/2001/12/soap-envelope");

	/** The XPath transform of XML-Signature. */
	public static final TElXMLVersionedURI xmlXPath = new TElXMLVersionedURI(
		"http://www.w3.org/TR/1999/REC-xpath-19991116");

	/** The XPath Filter 2.0 transform. */
	public static final TElXMLVersionedURI xmlXPathFilter2 = new TElXMLVersionedURI(
		"http://www.w3.org/2002/06/xmldsig-filter2");

	/** Signature algorithm GOST R 34.10-94 with GOST R 34.11-94. */
	public static final TElXMLVersionedURI xmlSignatureAlgorithmGOSTR341094_GOSTR3411 = new TElXMLVersionedURI(
		"http://www.w3.org/2001/04/xmldsig-more#gostr341094-gostr3411",
		"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr341094-gostr3411");

	/** Signature algorithm GOST R 34.10-2001 with GOST R 34.11-94. */
	public static final TElXMLVersionedURI xmlSignatureAlgorithmGOSTR34102001_GOSTR3411 = new TElXMLVersionedURI(
		"http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
		"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102001-gostr3411");
}
