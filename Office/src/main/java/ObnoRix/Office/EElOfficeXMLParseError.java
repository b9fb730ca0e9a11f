package ObnoRix.Office;

/**
 * An Office XML part could not be parsed: an element or attribute is missing or malformed.
 */
public class EElOfficeXMLParseError extends EElOfficeXMLError
{
	public EElOfficeXMLParseError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeXMLParseError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeXMLParseError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
