/*
 * Defines the common MIME exception type. The class has no fields or logic of its own: each
 * constructor hands its arguments, in the same order, to the EObnoRixError constructor with the
 * matching parameter list. Callers choose an overload by the count, order and static types of
 * their arguments.
 */
package ObnoRix.MIME;

import ObnoRix.Base.EObnoRixError;

/** 
 *  Base class for MIME exceptions.
 */
   
public class ElMimeException
    extends EObnoRixError {

    /**
     * ElMimePartHandlerException derives from this class, so catching it also catches part-handler
     * errors; it does not catch EElMIMEError.
     */
    public ElMimeException(String AMessage) {
        // A literal null as the only argument fits both this String constructor and the Throwable
        // one at the end, so Java rejects the call as ambiguous unless it is cast.
        super(AMessage);
    }

    /**
     * A single int before the String is the error code; a second int in front of the String
     * selects the supplementary-code overload below instead.
     */
    public ElMimeException(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * A boolean third argument picks this overload; a String picks the format overload with
     * Param1.
     */
    public ElMimeException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * A literal null as the third argument resolves here, because null cannot convert to the int
     * or boolean of the sibling overloads.
     */
    public ElMimeException(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * A byte, short or char argument widens to int and lands here; a long matches no overload and
     * does not compile without a cast.
     */
    public ElMimeException(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public ElMimeException(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * The three- and four-parameter forms exist only with int values, so a String value cannot
     * fill the third or fourth parameter.
     */
    public ElMimeException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
            int Param4) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeException(String Message, int Code) {
        super(Message, Code);
    }

    public ElMimeException(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a plain array, so callers must create it rather than list values.
     */
    public ElMimeException(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * Passes no message or code to the superclass.
     */
    public ElMimeException() {
    }


    /**
     * Message and cause go straight through to the superclass.
     */
    public ElMimeException(String message, Throwable cause) {
        // A literal null as the second argument after a String fits both this Throwable overload
        // and the Object[] one, so it must be cast to pick one.
        super(message, cause);
    }

    public ElMimeException(Throwable cause) {
        super(cause);
    }
}
