/*
 * A SOAP-specific exception, caught alone by its own type and also by a catch of
 * EElXMLSecurityError, its parent. Each constructor passes its arguments unchanged to the matching
 * parent constructor.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLSecurityError;

/**
 * Raised by the SOAP message classes and the SOAP client.
 */
public class EElXMLSOAPError extends EElXMLSecurityError
{
	public EElXMLSOAPError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
}
