/*
 * Defines a SOAP parameter error type that adds no state and forwards each constructor's arguments
 * unchanged to its superclass.
 */
package ObnoRix.SOAPClient;

import ObnoRix.XMLSecurity.EElXMLSOAPError;

public class EElXMLSOAPParameterError extends EElXMLSOAPError
{
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }
    
    /**
     * Takes a message format plus one string argument, both passed to the superclass together with
     * the error code.
     */
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
}
