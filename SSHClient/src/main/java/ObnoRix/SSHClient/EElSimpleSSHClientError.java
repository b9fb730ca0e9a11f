/*
 * Exception type for simple SSH client errors. Each constructor forwards its arguments to the
 * EObnoRixError constructor with the same signature, and the class adds no state or behavior.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.EObnoRixError;

public class EElSimpleSSHClientError extends EObnoRixError
{

    /**
     * Message-only form; the error code is left to the base class.
     */
    public EElSimpleSSHClientError(String AMessage)
    {
        super(AMessage);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Carries a supplementary code next to the main error code; both are stored by the base class.
     */
    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag is passed through, and the base class decides whether the code appears in the
     * message text.
     */
    public EElSimpleSSHClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The constructors from here on take a message format plus one to four string or int values
     * for the base class to format.
     */
    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElSimpleSSHClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
                                   int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * Format forms that also carry a supplementary error code.
     */
    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
                                   int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
                                   String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSimpleSSHClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
                                   String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message-first order keeps this form distinct from the (int, String) signature.
     */
    public EElSimpleSSHClientError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElSimpleSSHClientError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Format arguments are passed as an Object array.
     */
    public EElSimpleSSHClientError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Leaves the message and codes to the base class defaults.
     */
    public EElSimpleSSHClientError()
    {
    }

    /**
     * Passes the cause on so the exception chain is kept.
     */
    public EElSimpleSSHClientError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElSimpleSSHClientError(Throwable Cause)
    {
        super(Cause);
    }
}
