package ObnoRix.XML;

/**
 * Raised for an empty or invalid name, and for children on a node that can't have them.
 */
public class EXMLDOMSyntax extends EElXMLError
{
	public EXMLDOMSyntax(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
