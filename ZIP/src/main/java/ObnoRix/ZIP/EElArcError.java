/*
 * An exception type whose constructors add no fields or logic: each one except the no-argument
 * form hands its arguments, in the same order, to a super call on EObnoRixError. The overloads
 * differ by the count and order of int and String values after a message or format, plus forms
 * that take a boolean flag, an Object[] or a Throwable cause. Java picks the overload from the
 * static argument types at compile time, so adding or removing a constructor here can move
 * existing callers to a different superclass constructor when they are recompiled.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EObnoRixError;

/**
 * Extends EObnoRixError directly, not through the BZip2 or GZip error classes, so catching
 * EElArcError does not catch those.
 */
public class EElArcError extends EObnoRixError
{

    /**
     * A single String argument resolves here, while a single Throwable goes to the cause-only
     * constructor at the end.
     */
    @SuppressWarnings("unused")
    public EElArcError(String AMessage)
    {
        super(AMessage);
    }

    /**
     * The code comes before the message. A long code has no matching overload and needs a cast to
     * int, because Java never narrows long to int implicitly.
     */
    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Two ints followed by a String resolve here, so the supplementary code always sits between
     * the main code and the message.
     */
    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * A boolean third argument selects this form. The same call with an int or String third
     * argument reaches one of the format overloads below instead.
     */
    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Chosen when Param1 is a String. An int, char or short argument selects the int overload
     * below instead.
     */
    public EElArcError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * (int, String) and (String, int) after the format are separate overloads, so the order of the
     * values in the call decides which super call runs.
     */
    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Two null values after the format also resolve here, because no other overload with a code, a
     * format and two more values accepts null in both places.
     */
    public EElArcError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * Once a supplementary code is present, at most two values may follow the format, unlike the
     * single-code forms, which take up to four ints.
     */
    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElArcError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes first and the code second, so ("text", 7) lands here while (7, "text")
     * reaches the code-first constructor near the top.
     */
    @SuppressWarnings("unused")
    public EElArcError(String Message, int Code)
    {
        super(Message, Code);
    }

    /**
     * Message, code and flag form a signature distinct from the code-first flag overload, so both
     * orders compile and reach different super calls.
     */
    @SuppressWarnings("unused")
    public EElArcError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A call with a null second argument does not compile, because null fits both Object[] here
     * and Throwable in the (String, Throwable) overload.
     */
    @SuppressWarnings("unused")
    public EElArcError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Implicitly calls the superclass no-argument constructor. No message or code is passed from
     * here.
     */
    @SuppressWarnings("unused")
    public EElArcError()
    {
    }

    /**
     * The cause is handed on unchanged, and this class keeps no copy of it.
     */
    public EElArcError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Any Throwable fits, including Exception subclasses such as IOException.
     */
    public EElArcError(Throwable cause)
    {
        super(cause);
    }
}
