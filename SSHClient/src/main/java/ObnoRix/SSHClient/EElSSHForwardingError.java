/*
 * Exception type for SSH forwarding errors. Each constructor passes its arguments unchanged to the
 * EObnoRixError constructor with the same signature, and the class adds no fields or behavior.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.EObnoRixError;

public class EElSSHForwardingError extends EObnoRixError
{

    /**
     * Message-only form; the error code is left to the base class.
     */
    public EElSSHForwardingError(String AMessage)
    {
        super(AMessage);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Takes a supplementary code next to the main error code, both handled by the base class.
     */
    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The constructors from here on take a message format plus one to four string or int values,
     * which the base class uses to build the message.
     */
    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElSSHForwardingError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * Same as the format forms above, with a supplementary error code added.
     */
    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElSSHForwardingError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message comes before the code in this form, so it does not clash with the (int, String)
     * signature.
     */
    public EElSSHForwardingError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElSSHForwardingError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Format arguments are supplied as an Object array.
     */
    public EElSSHForwardingError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Leaves message and code to the base class defaults.
     */
    public EElSSHForwardingError()
    {
    }

    /**
     * Keeps the cause so that the chain of the triggering exception is preserved.
     */
    public EElSSHForwardingError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElSSHForwardingError(Throwable Cause)
    {
        super(Cause);
    }
}
