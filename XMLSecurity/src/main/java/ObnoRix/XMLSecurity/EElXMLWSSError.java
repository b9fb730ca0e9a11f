package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLSecurityError;

/**
 * Raised by the WS-Security elements (the Security header and its tokens).
 */
public class EElXMLWSSError extends EElXMLSecurityError
{
	public EElXMLWSSError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
}
