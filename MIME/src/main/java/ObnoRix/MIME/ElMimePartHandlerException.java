/*
 * Defines the exception type for MIME part handlers. It is a subclass of ElMimeException with no
 * fields or logic of its own. Each constructor has the same parameter list as one ElMimeException
 * constructor, so any argument combination valid there is also valid here.
 */
package ObnoRix.MIME;

/** 
 *  Base class for MIME part handler exceptions.
 */
   
public class ElMimePartHandlerException
    extends ElMimeException {

    /**
     * Derives from ElMimeException, so handlers for that type or for EObnoRixError also
     * receive this one.
     */
    public ElMimePartHandlerException(String AMessage) {
        super(AMessage);
    }

    /**
     * Every constructor passes its arguments unchanged to ElMimeException, which hands them on to
     * EObnoRixError.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    /**
     * The second int is the supplementary code; dropping it selects the (int, String) constructor
     * above, which passes no supplementary code.
     */
    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * A boolean third argument selects this overload, so the String is passed on as a plain
     * message rather than a format. A String third argument instead selects the format overload
     * with Param1.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * A literal null for Param1 resolves to this overload, since null cannot become the int or
     * boolean of the siblings.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * A byte, short or char argument widens to int and selects this overload; a long has no match
     * and fails to compile.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The int and String positions must match a declared pair exactly; there is no overload taking
     * two Strings followed by an int.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Three or four values are accepted only as ints.
     */
    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public ElMimePartHandlerException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
            int Param4) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * Two leading ints are read as a code and a supplementary code; with only one int in front of
     * the format, the overloads above apply.
     */
    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
            String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimePartHandlerException(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
            String Param1, String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message-then-code order selects this constructor; the reverse order selects the (int,
     * String) one above.
     */
    public ElMimePartHandlerException(String Message, int Code) {
        super(Message, Code);
    }

    /**
     * The boolean is forwarded unchanged, so this constructor adds nothing of its own to the code
     * and message.
     */
    public ElMimePartHandlerException(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is an ordinary array, not varargs, so callers build it themselves.
     */
    public ElMimePartHandlerException(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * Passes no message or code to the superclass.
     */
    public ElMimePartHandlerException() {
    }


    /**
     * Message and cause go straight through to the superclass.
     */
    public ElMimePartHandlerException(String message, Throwable cause) {
        // A literal null as the second argument fits both this overload and the Object[] one, so
        // the call needs a cast to compile.
        super(message, cause);
    }

    /**
     * A literal null as the sole argument also fits the String constructor at the top, so it needs
     * a cast to choose this one.
     */
    public ElMimePartHandlerException(Throwable cause) {
        super(cause);
    }
}
