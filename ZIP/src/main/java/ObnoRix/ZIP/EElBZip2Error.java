/*
 * An exception type whose constructors add no state: each one except the no-argument form forwards
 * its arguments, in order, to a super call on EObnoRixError. EElBZip2FatalError and
 * EElBZip2OperationCancelledError call these constructors with the same parameter lists. Removing
 * or retyping a constructor here therefore makes the matching subclass super call fail to compile
 * or reach a different overload. The overload chosen for any call is fixed at compile time by the
 * static argument types.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EObnoRixError;

/**
 * Base of EElBZip2FatalError and EElBZip2OperationCancelledError. Catching this type also catches
 * both, so a handler meant for either must come first.
 */
public class EElBZip2Error extends EObnoRixError
{

    /**
     * Passing a lone null literal does not compile, since it matches both this String overload and
     * the Throwable one.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(String AMessage)
    {
        super(AMessage);
    }

    /**
     * The code comes first, then the message. A char code such as 'A' also compiles, since char
     * widens to int.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Both codes are ints, so swapping them still compiles and only changes which value the
     * superclass receives in each position.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * Passing true or false as the third argument picks this overload over the format forms that
     * take one parameter.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * A String Param1 is the exact match here. An argument whose static type is Object matches no
     * overload and does not compile.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * Takes Param1 as an int. A char or short argument widens to int and lands here, not in the
     * String overload.
     */
    public EElBZip2Error(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The int comes before the String, the reverse of the overload just above, and the two forms
     * are told apart only by the order of the types.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * A mixed call such as (1, fmt, 2, "x", 3) matches nothing, because the only form with three
     * values after a single-code format takes ints alone.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    /**
     * With a supplementary code, one int or one String after the format selects this constructor
     * or its String sibling above.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(String Message, int Code)
    {
        super(Message, Code);
    }

    @SuppressWarnings("unused")
    public EElBZip2Error(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * A String[] is accepted here too, because Java arrays are covariant with Object[].
     */
    @SuppressWarnings("unused")
    public EElBZip2Error(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * The implicit super() call means EObnoRixError must keep an accessible no-argument
     * constructor.
     */
    @SuppressWarnings("unused")
    public EElBZip2Error()
    {

    }

    /**
     * The message and cause reach the superclass in a single call, and neither is stored by this
     * class.
     */
    public EElBZip2Error(String message, Throwable cause)
    {
        super(message, cause);
    }

    public EElBZip2Error(Throwable cause)
    {
        super(cause);
    }
}
