package ObnoRix.XML;

/**
 * Raised for an operation that the node type doesn't support.
 */
public class EXMLDOMNotSupported extends EElXMLError
{
	public EXMLDOMNotSupported(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
