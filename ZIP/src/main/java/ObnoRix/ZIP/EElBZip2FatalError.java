/*
 * An exception type that extends EElBZip2Error and adds no fields or behaviour. Each constructor
 * except the no-argument one passes its arguments, in order, to the parent constructor with the
 * same parameter types, and that constructor forwards them to EObnoRixError. Its only effect is a
 * distinct runtime type, so callers can tell it apart from other EElBZip2Error instances with a
 * separate catch clause or an instanceof test. Its constructor list mirrors the parent's one for
 * one, so any argument list that compiles against the parent compiles here too.
 */
package ObnoRix.ZIP;

/**
 * A subtype of EElBZip2Error, so existing handlers for that type catch it too unless a narrower
 * catch comes before them.
 */
public class EElBZip2FatalError extends EElBZip2Error
{

    /**
     * A single String lands here, and the parent forwards it to EObnoRixError in the same way.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(String AMessage)
    {
        super(AMessage);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Two int codes come before the message, and both are passed through in the order given.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag is forwarded unchanged, and nothing in this class acts on it.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * Reached for an int Param1. An Integer argument unboxes to match it, while a String picks the
     * sibling above.
     */
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * A String then an int follow the format. A call with those values in the other order picks
     * the next overload instead.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * For example, (4, fmt, 1, 2, 3) resolves here, while (4, fmt, 1, 2) goes to the two-int form
     * above.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * The two-code forms begin here. With both codes given, a String Param1 selects this one.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2FatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes first and the code second, the reverse of the (int, String) overload.
     * Swapping them selects a different constructor rather than failing to compile.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(String Message, int Code)
    {
        super(Message, Code);
    }

    /**
     * The message, code and flag travel to the parent in that order, and the parent forwards them
     * the same way.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * The array is handed to the parent as it is, and this constructor does not read or check its
     * elements.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * No arguments reach the parent. This relies on the empty constructor of EElBZip2Error, which
     * in turn relies on the one in EObnoRixError.
     */
    @SuppressWarnings("unused")
    public EElBZip2FatalError()
    {
    }

    /**
     * Passes both the message and the cause straight through; this class stores nothing itself.
     */
    public EElBZip2FatalError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * A cause on its own is chained through EElBZip2Error to EObnoRixError with no message
     * argument.
     */
    public EElBZip2FatalError(Throwable cause)
    {
        super(cause);
    }
}
