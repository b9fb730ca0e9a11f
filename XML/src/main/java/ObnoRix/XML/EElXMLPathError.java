package ObnoRix.XML;

/**
 * Raised by XPath: a query that doesn't parse, an unknown function or variable, a value of the
 * wrong type.
 */
public class EElXMLPathError extends EElXMLError
{
	public EElXMLPathError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
