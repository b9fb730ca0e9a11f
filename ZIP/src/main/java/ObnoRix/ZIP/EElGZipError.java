/*
 * An exception type whose constructors add nothing of their own: each one except the no-argument
 * form hands its arguments, in order, to a super call on EObnoRixError. EElGZipFatalError extends
 * it, declares the same constructor list and calls each of these constructors with identical
 * parameter types. Retyping or removing a constructor here therefore forces a matching change
 * there. The compiler chooses the overload for each call from the static types of its arguments.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EObnoRixError;

/**
 * A direct subclass of EObnoRixError and the parent of EElGZipFatalError. It shares no
 * subtype relation with the BZip2 or archive errors.
 */
public class EElGZipError extends EObnoRixError
{

    @SuppressWarnings("unused")
    public EElGZipError(String AMessage)
    {
        super(AMessage);
    }

    /**
     * The code comes first, then the message. A byte or short code widens to int and matches, but
     * a long code does not.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * The two leading ints mark the form with a supplementary code, and no third int before the
     * message is accepted.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag must be a boolean. Passing 0 or 1 instead resolves to the format overload with an
     * int parameter.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The format takes one String parameter. A null third argument selects this overload, since
     * null cannot convert to int.
     */
    public EElGZipError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * A String then an int follow the format, so (2, fmt, "a", 5) resolves here.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Two String values follow the format, and a call with null in both places resolves here.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Four ints after the format is the largest single-code form, and no overload of that length
     * takes mixed types.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * The supplementary-code forms start here. They mirror the single-code forms but stop at two
     * values after the format.
     */
    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElGZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes before the code here, the reverse of the (int, String) form. Both orders
     * compile and reach different superclass constructors.
     */
    @SuppressWarnings("unused")
    public EElGZipError(String Message, int Code)
    {
        super(Message, Code);
    }

    @SuppressWarnings("unused")
    public EElGZipError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a fixed Object[] parameter, not varargs, so a call that lists separate values
     * after the message does not match it.
     */
    @SuppressWarnings("unused")
    public EElGZipError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * The body is empty. The implicit super() runs, and no message, code or cause is passed.
     */
    @SuppressWarnings("unused")
    public EElGZipError()
    {

    }

    /**
     * Both values go straight to the superclass, and this class keeps neither of them.
     */
    public EElGZipError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * A lone null argument is ambiguous between this constructor and the String one, so it does
     * not compile.
     */
    public EElGZipError(Throwable cause)
    {
        super(cause);
    }
}
