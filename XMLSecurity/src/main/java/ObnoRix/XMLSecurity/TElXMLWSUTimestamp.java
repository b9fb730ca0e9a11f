package ObnoRix.XMLSecurity;

/**
 * The wsu:Timestamp token of a Security header.
 */
public class TElXMLWSUTimestamp extends TElXMLWSSEBaseToken
{
	public TElXMLWSUTimestamp()
	{
		super("Timestamp");
		FNamespaceURI = SBXMLWSSCore.WSUNamespace;
	}
}
