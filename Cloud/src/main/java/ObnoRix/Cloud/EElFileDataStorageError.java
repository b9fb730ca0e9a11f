/*
 * Defines the exception for file-based data storage failures as a subclass of EElDataStorageError,
 * so one catch clause for EElDataStorageError covers it together with the Google Drive storage
 * error. Every constructor forwards its arguments to the EElDataStorageError constructor with the
 * same parameter list. The class adds no fields or methods, so message building and code handling
 * are decided further up the hierarchy.
 */
package ObnoRix.Cloud;

public class EElFileDataStorageError
extends EElDataStorageError
{
    /**
     * A bare null argument matches both this and the Throwable overload, so it must be cast to
     * pick one.
     */
    public EElFileDataStorageError(String AMessage)
    {
        super(AMessage);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * When a supplementary code is present, it always sits right after AErrorCode.
     */
    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Format overloads differ by the int or String type of each trailing parameter. For example,
     * (code, fmt, 3, 4) reaches the two-int variant, and a mix not listed here does not compile.
     */
    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message is first and the code second in this overload, the opposite of the others, so
     * both orders compile and reach different parent constructors.
     */
    public EElFileDataStorageError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElFileDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a normal array parameter; callers have to create the Object[] themselves.
     */
    public EElFileDataStorageError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * The implicit super() reaches the parent's no-argument constructor, so no message or code is
     * supplied.
     */
    public EElFileDataStorageError()
    {
    }

    public EElFileDataStorageError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElFileDataStorageError(Throwable Cause)
    {
        super(Cause);
    }

}
