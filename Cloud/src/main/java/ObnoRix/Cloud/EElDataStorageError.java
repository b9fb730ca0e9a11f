/*
 * Defines the base error for data storages. Each constructor passes its arguments unchanged to the
 * EObnoRixError constructor with the same parameter list, so any message building, code handling
 * or formatting happens there. The overloads differ only in what they accept: an error code, a
 * supplementary code, a message or format string, up to four int or String parameters, an Object
 * array of parameters, or a cause.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * The error a data storage raises; the file, Box, Google Drive and OneDrive storage errors extend it.
 */
public class EElDataStorageError extends EObnoRixError
{
    /**
     * Message-only form, with no error code supplied.
     */
    public EElDataStorageError(String AMessage)
    {
        super(AMessage);
    }

    public EElDataStorageError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * ASupplErrorCode is forwarded as the second argument, right after AErrorCode.
     */
    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag is handed on as is, so whether the code is put into the text is left to the base
     * constructor.
     */
    public EElDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The format overloads fix the parameter types by position. String-then-int and
     * int-then-String are separate constructors, so the order of the arguments picks the overload.
     */
    public EElDataStorageError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * These forms carry both codes together with a format string and its parameters.
     */
    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Here the message comes first and the code second, the reverse of the AErrorCode forms above.
     */
    public EElDataStorageError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * The format parameters arrive as an untyped Object array instead of typed arguments.
     */
    public EElDataStorageError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * No-argument form, forwarded to the base no-argument constructor.
     */
    public EElDataStorageError()
    {
        super();
    }

    public EElDataStorageError(String Message, Throwable Cause)
    {
        super(Message, Cause);
    }

    public EElDataStorageError(Throwable Cause)
    {
        super(Cause);
    }
}
