/*
 * Exception type for an invalid password during ZIP handling, with no fields or logic of its own.
 * Every constructor except the no-argument one passes its arguments unchanged to the EElZipError
 * constructor with the same signature. Because it is a distinct subclass, callers can catch this
 * case apart from other EElZipError failures. SBArcZip defines SB_ZIP_ERROR_INVALID_PASSWORD
 * (124937) and the SInvalidPassword text, which suit the code and message arguments.
 */
package ObnoRix.ZIP;

public class EElZipInvalidPasswordError extends EElZipError
{
    public EElZipInvalidPasswordError(String AMessage)
    {
        super(AMessage);
    }
    
    /**
     * AErrorCode comes before the message in these overloads, and they differ only in the extra
     * arguments, so the overload you pick decides which EElZipError constructor receives them.
     */
    public EElZipInvalidPasswordError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }
    
    /**
     * ASupplErrorCode is forwarded to EElZipError as a separate argument next to AErrorCode.
     */
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }
    
    /**
     * The format overloads take a message format plus typed String or int parameters, matched by
     * position and type, so pass the arguments in the order the format expects.
     */
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipInvalidPasswordError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    /**
     * The message-first overloads put the code after the text, the reverse of the AErrorCode-first
     * ones above. InsertCodeToErrorMessage is forwarded as given.
     */
    public EElZipInvalidPasswordError(String Message, int Code)
    {
        super(Message, Code);
    }
    
    public EElZipInvalidPasswordError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }
    
    /**
     * Params is an Object array forwarded as one argument, for formats that need more or mixed
     * parameters than the typed overloads offer.
     */
    public EElZipInvalidPasswordError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
    
    /**
     * Relies on the implicit call to EElZipError's no-argument constructor, so no message or code
     * is supplied here.
     */
    public EElZipInvalidPasswordError()
    {
    }
    
    /**
     * These wrapping overloads keep another Throwable as the cause, following standard Java
     * exception chaining.
     */
    public EElZipInvalidPasswordError(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public EElZipInvalidPasswordError(Throwable cause)
    {
        super(cause);
    }
    
}
