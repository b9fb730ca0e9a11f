/*
 * Represents a failure in Google Drive data storage as a subclass of EElDataStorageError, so a
 * handler for EElDataStorageError catches it alongside the file storage error.
 * EElGoogleDriveServerError derives from EObnoRixError and so falls outside that handler.
 * Constructors pass their arguments unchanged to the EElDataStorageError constructor with the same
 * signature, and no state or behaviour is added.
 */
package ObnoRix.Cloud;

public class EElGoogleDriveDataStorageError
extends EElDataStorageError
{
    /**
     * A bare null argument is ambiguous between this and the Throwable constructor, so the call
     * needs a cast.
     */
    public EElGoogleDriveDataStorageError(String AMessage)
    {
        super(AMessage);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * The supplementary code always follows AErrorCode directly in these overloads.
     */
    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Overloads are picked by argument type, so (code, fmt, "id") lands here while (code, fmt, 42)
     * lands on the int variant below.
     */
    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Four int parameters is the longest format list; no String mix exists at this length.
     */
    public EElGoogleDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message precedes code here, reversed from the other coded overloads, so both orders compile
     * but select different parent constructors.
     */
    public EElGoogleDriveDataStorageError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElGoogleDriveDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a plain array parameter rather than varargs; callers must build the Object[]
     * themselves.
     */
    public EElGoogleDriveDataStorageError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * The implicit super() uses the parent's no-argument constructor, so no message or code is
     * supplied.
     */
    public EElGoogleDriveDataStorageError()
    {
    }

    /**
     * Chains a lower-level exception under a message; the final constructor takes the cause alone.
     */
    public EElGoogleDriveDataStorageError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElGoogleDriveDataStorageError(Throwable Cause)
    {
        super(Cause);
    }

}
