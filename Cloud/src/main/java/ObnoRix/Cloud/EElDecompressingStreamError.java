/*
 * Gives decompression failures their own exception type, so handlers can catch them apart from
 * other EObnoRixError subclasses. Any handler written for EObnoRixError still receives them. The
 * class overrides no methods, and each constructor below selects the base constructor with the
 * identical parameter list, so it accepts exactly the argument shapes the base class accepts.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception type for failures raised while decompressing a stream. It adds no state of its own,
 * and every constructor hands its arguments unchanged to EObnoRixError, so message
 * formatting and code storage follow the base class.
 */
public class EElDecompressingStreamError
extends EObnoRixError
{
    /**
     * A bare null argument matches both this and the Throwable constructor, so such a call
     * compiles only with a cast to String.
     */
    public EElDecompressingStreamError(String AMessage)
    {
        super(AMessage);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * ASupplErrorCode is a second number carried beside AErrorCode; every overload that takes it
     * places it right after the primary code.
     */
    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * From here down, the overloads differ only in the count and the int/String order of the
     * format arguments. A call such as (code, fmt, 5, "x") binds to the int-then-String variant. A
     * combination that is not listed, such as one code followed by three String parameters, has no
     * matching constructor.
     */
    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElDecompressingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDecompressingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message comes before Code here, the reverse of the other coded overloads, so swapping the
     * argument order picks a different constructor rather than failing to compile.
     */
    public EElDecompressingStreamError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElDecompressingStreamError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a plain array, not varargs, so callers build the Object[] themselves.
     */
    public EElDecompressingStreamError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * The implicit super() runs the base class's no-argument constructor, so no message or code is
     * supplied.
     */
    public EElDecompressingStreamError()
    {
    }

    public EElDecompressingStreamError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElDecompressingStreamError(Throwable Cause)
    {
        super(Cause);
    }

}
