/*
 * Gives callers a distinct exception type: a catch clause naming this class catches only these
 * errors, while one naming EElASError still catches them too, since this class extends it. Callers
 * choose a constructor by the order and static types of their arguments. Each body forwards
 * everything to the matching EElASError constructor, which Java runs before the body.
 */
package ObnoRix.EDI;

/**
 * Adds no fields or behaviour of its own to EElASError. Every constructor forwards its arguments
 * unchanged to the superclass constructor with the same parameter list, so formatting and code
 * handling happen there.
 */
public class EElASSMIMESignatureError
    extends EElASError
{

    /**
     * A bare null cannot be passed here, because new EElASSMIMESignatureError(null) is ambiguous
     * between this constructor and the Throwable one. Such a call must cast null to String or to
     * Throwable.
     */
    public EElASSMIMESignatureError(String AMessage)
    {
        super(AMessage);
    }

    /**
     * Argument order selects the overload: (5, "m") reaches this constructor, while ("m", 5)
     * reaches the message-first constructor further down.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Two leading ints followed by a String match only this form. An (int, String, boolean) call
     * goes to the next constructor instead.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessage,
                                    boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Overloads here differ only by int versus String parameters. The argument types at the call
     * site pick which superclass constructor is reached.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * A char argument widens to int, so (5, "fmt", 'x') lands here and not in the String overload
     * above. A null third argument can only match the String overload, since null is never an int.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    String Param1,
                                    int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    String Param1,
                                    String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Every parameter after the format is int, both here and in the next constructor. A String in
     * any of those places fails to compile rather than falling back to another overload.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    int Param2,
                                    int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * (5, "fmt", 1, 2, 3, 4) matches only here. No five- or six-argument form in this class
     * accepts a String among the parameters.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    int Param2,
                                    int Param3,
                                    int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * The supplementary code is the second int. Exchanging it with AErrorCode compiles silently
     * because both are int.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessageFormat,
                                    String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    /**
     * (5, 7, "fmt", 3) matches this form, while (5, "fmt", 7, 3) matches the four-argument form
     * with no supplementary code, because only the position of the String differs.
     */
    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessageFormat,
                                    int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessageFormat,
                                    int Param1,
                                    String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElASSMIMESignatureError(int AErrorCode,
                                    int ASupplErrorCode,
                                    String AMessageFormat,
                                    String Param1,
                                    String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * In this form the message precedes the code, unlike the overloads above.
     */
    public EElASSMIMESignatureError(String Message,
                                    int Code)
    {
        super(Message, Code);
    }

    /**
     * Takes the same kind of boolean flag as the code-first form that has a boolean, but in
     * message-first order.
     */
    public EElASSMIMESignatureError(String Message,
                                    int Code,
                                    boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params reaches the superclass as a single array.
     */
    public EElASSMIMESignatureError(String Message,
                                    Object []Params)
    {
        // A call whose second argument is a bare null is ambiguous between this constructor and
        // the (String, Throwable) one, so callers must cast it.
        super(Message, Params);
    }

    /**
     * Nothing is forwarded, so the instance holds only what the no-argument EElASError constructor
     * sets.
     */
    public EElASSMIMESignatureError()
    {

    }

    /**
     * Both cause-taking forms pass the cause to EElASError unchanged.
     */
    public EElASSMIMESignatureError(String message,
                                    Throwable cause)
    {
        super(message, cause);
    }

    public EElASSMIMESignatureError(Throwable cause)
    {
        super(cause);
    }
}
