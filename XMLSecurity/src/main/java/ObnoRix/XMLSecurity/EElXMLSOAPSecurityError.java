/*
 * Narrows SOAP errors further: a catch of EElXMLSOAPError or EElXMLSecurityError still takes it.
 * Each constructor passes its arguments unchanged to the matching parent constructor.
 */
package ObnoRix.XMLSecurity;

/**
 * Raised by the SOAP signature handlers.
 */
public class EElXMLSOAPSecurityError extends EElXMLSOAPError
{
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
}
