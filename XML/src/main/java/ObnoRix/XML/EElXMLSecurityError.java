/*
 * Each constructor hands its arguments to the matching EElXMLError form. That form fills "%d"/"%s"
 * or "{0}", "{1}" placeholders from one or two parameters; the plain-message form keeps the text
 * exactly as given.
 */
package ObnoRix.XML;

/**
 * The base of the errors that the XML signing and encryption components raise.
 */
public class EElXMLSecurityError extends EElXMLError
{
	public EElXMLSecurityError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLSecurityError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLSecurityError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	/**
	 * EElXMLError builds this message from the format and Param1 only; ASupplErrorCode goes into
	 * neither the message nor the base error.
	 */
	public EElXMLSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLSecurityError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
}
