package ObnoRix.EDI;

/**
 * Adds no fields or behaviour of its own to EElASError. Each constructor hands its arguments
 * unchanged to the superclass constructor of the same shape, so message building and code handling
 * happen there.
 */
public class EElASSMIMEEncryptionError
    extends EElASError
{

    public EElASSMIMEEncryptionError(String AMessage)
    {
        super(AMessage);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessage,
                                     boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * These overloads differ only in whether each parameter is int or String. The static types of
     * the call-site arguments therefore decide which superclass constructor receives them.
     */
    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     String Param1,
                                     int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     String Param1,
                                     String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     int Param2,
                                     int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     int Param2,
                                     int Param3,
                                     int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * The supplementary code comes second. Swapping it with AErrorCode still compiles because both
     * are int.
     */
    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessageFormat,
                                     String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessageFormat,
                                     int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessageFormat,
                                     int Param1,
                                     String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMEEncryptionError(int AErrorCode,
                                     int ASupplErrorCode,
                                     String AMessageFormat,
                                     String Param1,
                                     String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Unlike the overloads above, the message comes before the code here.
     */
    public EElASSMIMEEncryptionError(String Message,
                                     int Code)
    {
        super(Message, Code);
    }

    public EElASSMIMEEncryptionError(String Message,
                                     int Code,
                                     boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is passed on as one array, not spread into separate arguments.
     */
    public EElASSMIMEEncryptionError(String Message,
                                     Object []Params)
    {
        super(Message, Params);
    }

    /**
     * No arguments are passed on, so whatever the no-argument EElASError constructor sets is all
     * this instance gets.
     */
    public EElASSMIMEEncryptionError()
    {

    }

    /**
     * Both cause-taking forms forward the cause to EElASError unchanged.
     */
    public EElASSMIMEEncryptionError(String message,
                                     Throwable cause)
    {
        super(message, cause);
    }

    public EElASSMIMEEncryptionError(Throwable cause)
    {
        super(cause);
    }
}
