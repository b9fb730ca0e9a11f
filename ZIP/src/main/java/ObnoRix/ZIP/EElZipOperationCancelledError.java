/*
 * Exception type for a cancelled ZIP operation, adding no state or behaviour of its own. Every
 * constructor except the no-argument one hands its arguments unchanged to the EElZipError
 * constructor of identical signature. As a separate subclass it can be caught on its own, apart
 * from other EElZipError failures. SBArcZip defines SB_ZIP_ERROR_OPERATION_CANCELLED (124968) for
 * the code argument but no matching message string, so the text has to come from elsewhere.
 */
package ObnoRix.ZIP;

public class EElZipOperationCancelledError extends EElZipError
{
    public EElZipOperationCancelledError(String AMessage)
    {
        super(AMessage);
    }
    
    /**
     * In these overloads the int code precedes the message. The chosen signature decides which
     * EElZipError constructor receives the extra arguments.
     */
    public EElZipOperationCancelledError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }
    
    /**
     * A supplementary code travels as its own argument beside AErrorCode and reaches EElZipError
     * untouched.
     */
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }
    
    /**
     * Format variants pair a message format with String or int parameters, bound by position and
     * type, so the argument order must match the placeholders in the format.
     */
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    public EElZipOperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }
    
    /**
     * Here the text comes first and the code second, the opposite order to the overloads above.
     * The boolean is passed through as given.
     */
    public EElZipOperationCancelledError(String Message, int Code)
    {
        super(Message, Code);
    }
    
    public EElZipOperationCancelledError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }
    
    /**
     * Takes all format parameters as one Object array, for cases the typed overloads above do not
     * cover.
     */
    public EElZipOperationCancelledError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
    
    /**
     * Supplies neither message nor code and depends on EElZipError's implicit no-argument
     * constructor.
     */
    public EElZipOperationCancelledError()
    {
    }
    
    /**
     * These keep an underlying Throwable as the cause, through Java's standard exception chaining.
     */
    public EElZipOperationCancelledError(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public EElZipOperationCancelledError(Throwable cause)
    {
        super(cause);
    }
    
}
