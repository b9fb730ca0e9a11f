/*
 * An exception type extending EElGZipError, with no fields or logic. Each constructor except the
 * no-argument one forwards its arguments, in order, to the parent constructor with the same
 * parameter types, and that constructor passes them on to EObnoRixError. Its only effect is a
 * narrower runtime type than EElGZipError, so a handler can single it out while other EElGZipError
 * instances fall through to a broader catch. Its constructor list matches the parent's one for
 * one.
 */
package ObnoRix.ZIP;

/**
 * Catch clauses for this type must come before ones for EElGZipError, or the compiler rejects them
 * as unreachable.
 */
public class EElGZipFatalError extends EElGZipError
{

    /**
     * A lone String message resolves here and reaches EObnoRixError through the parent.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(String AMessage)
    {
        super(AMessage);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Both codes are ints, so only their position keeps them apart, and the parent receives them
     * as given.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * In the flag form, (1, "m", true) resolves here, whereas (1, "m", "x") picks the String
     * format overload below.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * A null Param1 compiles and resolves here, since the int sibling cannot take null.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * An int, or any value that widens to int such as a char, resolves here.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * An int comes before a String after the format, the mirror of the overload just above.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Four int parameters is the most any int-only overload accepts.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * With a supplementary code and a String Param1, this constructor is the only match.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * A call such as ("m", 2) selects this form, while (2, "m") selects the code-first form near
     * the top.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(String Message, int Code)
    {
        super(Message, Code);
    }

    @SuppressWarnings("unused")
    public EElGZipFatalError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * The same array reference goes to the parent, and this constructor reads none of its
     * elements.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Relies on the implicit super() call and sets no other state.
     */
    @SuppressWarnings("unused")
    public EElGZipFatalError()
    {

    }

    /**
     * The message and cause go straight to EElGZipError, which passes them on to its own
     * superclass.
     */
    public EElGZipFatalError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The cause goes up through EElGZipError to EObnoRixError with no message argument.
     */
    public EElGZipFatalError(Throwable cause)
    {
        super(cause);
    }
}
