/*
 * Gives Dropbox storage failures a distinct type while keeping the EObnoRixError constructor set:
 * each constructor selects the base constructor whose parameter list matches its own, and nothing
 * is added or overridden. A catch for EObnoRixError placed before a catch for this type makes the
 * later one unreachable, which the compiler rejects.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception type for Dropbox storage failures. It derives from EObnoRixError directly, not
 * from EElDataStorageError as the file and Google Drive storage errors do. A handler written for
 * EElDataStorageError therefore has to name this type separately.
 */
public class EElDropboxDataStorageError
extends EObnoRixError
{
    /**
     * Calling with a bare null is ambiguous between this String overload and the Throwable one, so
     * the argument needs a cast.
     */
    public EElDropboxDataStorageError(String AMessage)
    {
        super(AMessage);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Overloads taking ASupplErrorCode keep it immediately after AErrorCode, giving the call two
     * numeric codes before the message text.
     */
    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * These format overloads are chosen by the static types of the trailing arguments. For
     * instance, (code, fmt, "a", 7) binds to the String-then-int variant. A trailing long, or
     * three String parameters after one code, finds no match.
     */
    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * This is the widest single-code variant, with four int parameters; no mixed int and String
     * form exists at that length.
     */
    public EElDropboxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDropboxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Unlike the other coded overloads, the message precedes the code, so (text, 5) and (5, text)
     * both compile but reach different base constructors.
     */
    public EElDropboxDataStorageError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElDropboxDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is an ordinary array parameter, not varargs; a caller must wrap the values in an
     * Object[] explicitly.
     */
    public EElDropboxDataStorageError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * With no explicit super call, the base class's no-argument constructor runs and the error
     * carries neither message nor code.
     */
    public EElDropboxDataStorageError()
    {
    }

    public EElDropboxDataStorageError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElDropboxDataStorageError(Throwable Cause)
    {
        super(Cause);
    }

}
