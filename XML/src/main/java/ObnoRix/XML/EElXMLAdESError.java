/*
 * An XAdES error hands its code with a message, or with a format and one integer, to
 * EElXMLSecurityError unchanged.
 */
package ObnoRix.XML;

/**
 * Raised by the XAdES components.
 */
public class EElXMLAdESError extends EElXMLSecurityError
{
	public EElXMLAdESError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
