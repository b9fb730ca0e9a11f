package ObnoRix.XML;

/**
 * Raised when a node of one document is put into another.
 */
public class EXMLDOMWrongDocument extends EElXMLError
{
	public EXMLDOMWrongDocument(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
