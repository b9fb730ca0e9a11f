package ObnoRix.XMLSecurity;

/**
 * A child element of a SOAP Header (a header block such as wsse:Security), kept as the element
 * of the document.
 */
public class TElXMLSOAPHeaderBlock extends TElXMLSOAPBodyEntry
{
	public TElXMLSOAPHeaderBlock(String ANamespaceURI)
	{
		super(ANamespaceURI);
	}
}
