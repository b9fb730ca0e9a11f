/*
 * An exception type extending EElBZip2Error, with no fields or behaviour of its own. Each
 * constructor except the no-argument one forwards its arguments, in order, to the parent
 * constructor of the same shape, and from there to EObnoRixError. Code that throws it gets a type
 * separate from both EElBZip2Error and EElBZip2FatalError, so a handler can react to this type
 * alone. Its constructor set matches the parent's, so any argument list valid for EElBZip2Error is
 * valid here.
 */
package ObnoRix.ZIP;

/**
 * A separate subtype of EElBZip2Error from EElBZip2FatalError. Neither extends the other, so
 * catching one never catches the other.
 */
public class EElBZip2OperationCancelledError extends EElBZip2Error
{

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(String AMessage)
    {
        super(AMessage);
    }

    /**
     * The code comes first, then the message. If the two values are swapped, the (String, int)
     * form further down is used.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * The main code, the supplementary code and the message each go to the parent in the same
     * position.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * A literal true or false as the third argument selects this form, and a Boolean object also
     * matches after unboxing.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * A String Param1 resolves here, while a numeric Param1 picks the int form just below.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * For example, (3, fmt, 9, "x") resolves here, while (3, fmt, "x", 9) resolves to the form
     * above.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * The longest int-only form. With four ints after the format string no other overload matches,
     * so a fifth int does not compile.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    /**
     * When both codes are given, at most two values may follow the format, as in this form.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * A call such as ("text", 7) lands here, and the code is forwarded second, matching this
     * order.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(String Message, int Code)
    {
        super(Message, Code);
    }

    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a plain array, not varargs, so callers must build the Object[] themselves.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Builds the error with no message or code arguments. Whatever the superclass no-argument
     * constructor sets applies.
     */
    @SuppressWarnings("unused")
    public EElBZip2OperationCancelledError()
    {
    }

    /**
     * The cause and the message are both forwarded, and only the parent chain decides how they are
     * kept.
     */
    public EElBZip2OperationCancelledError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Any Throwable may be passed as the cause, including another EElBZip2Error.
     */
    public EElBZip2OperationCancelledError(Throwable cause)
    {
        super(cause);
    }
}
