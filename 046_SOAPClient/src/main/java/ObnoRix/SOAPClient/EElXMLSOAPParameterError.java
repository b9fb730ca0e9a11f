package ObnoRix.SOAPClient;

import ObnoRix.XMLSecurity.EElXMLSOAPError;

/**
 * Exception raised when a SOAP parameter's value or name is invalid. Every constructor passes its
 * arguments unchanged to EElXMLSOAPError.
 */
public class EElXMLSOAPParameterError extends EElXMLSOAPError
{
    /**
     * Runs the type's constant setup once, at class load. The helper is currently empty.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public EElXMLSOAPParameterError(String AMessage)
    {
        super(AMessage);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }
    
    /**
     * AInsertErrorCodeToMessage is passed on as given, so the parent decides how the code is added
     * to the text.
     */
    public EElXMLSOAPParameterError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }
    
    /**
     * AMessageFormat takes Param1 through its placeholders. Example: "Parameter value '%s' is not
     * a number" with "abc" as Param1.
     */
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElXMLSOAPParameterError(String Message, int Code)
    {
        super(Message, Code);
    }
    
    public EElXMLSOAPParameterError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }
    
    /**
     * Params is passed on without checks, so a null or short array is the parent's concern.
     */
    public EElXMLSOAPParameterError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
    
    /**
     * Relies on the parent's no-argument constructor, so no code or message is set here.
     */
    public EElXMLSOAPParameterError()
    {
    }
    
    public EElXMLSOAPParameterError(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public EElXMLSOAPParameterError(Throwable cause)
    {
        super(cause);
    }
    public static void fpc_init_typed_consts_helper()
    {
    }
    
}
