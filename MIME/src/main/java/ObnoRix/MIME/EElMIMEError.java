/*
 * Defines the exception type for MIME failures, a subclass of EObnoRixError with no state or logic
 * of its own. Each constructor hands its arguments to the base class, which covers plain messages,
 * a primary and a supplementary error code, format strings filled from int or String parameters,
 * an Object array of parameters, and a wrapped cause. Catching EObnoRixError therefore also
 * catches this type.
 */
package ObnoRix.MIME;

import ObnoRix.Base.EObnoRixError;

/** 
 *  This exception is a descendant of the {@link EObnoRixError Error} class and is
 *  used to report MIME errors.
 */
   
public class EElMIMEError
    extends EObnoRixError {

    /**
     * This class extends EObnoRixError directly, not ElMimeException, so a catch for
     * ElMimeException does not receive it.
     */
    public EElMIMEError(String AMessage) {
        super(AMessage);
    }

    /**
     * Note the argument order, code first: the later (String, int) overload takes the same two
     * values the other way round, and Java simply binds whichever order the caller wrote.
     */
    public EElMIMEError(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    /**
     * A call such as (3, 9, "bad header") binds here, with 9 as the supplementary code, while (3,
     * "bad %d", 9) binds to the format overload with one int parameter.
     */
    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * Differs from the (int, String, int) format overload only in the static type of its third
     * argument, so passing a boolean rather than an int selects this one.
     */
    public EElMIMEError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * With two int parameters this overload is chosen over the mixed String/int ones purely by the
     * declared types of the arguments.
     */
    public EElMIMEError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElMIMEError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
            int Param4) {
        // This is the longest int-only list; String parameters reach at most two, and larger or
        // mixed sets go through the Object[] form.
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElMIMEError(String Message, int Code) {
        super(Message, Code);
    }

    public EElMIMEError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Accepts a String[] or any other reference array, because Java arrays of references convert
     * to Object[].
     */
    public EElMIMEError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * The implicit super() call runs the no-argument EObnoRixError constructor, so no message or
     * code is supplied here.
     */
    public EElMIMEError() {
    }


    /**
     * Lets a MIME failure carry the Throwable that triggered it, together with its own message.
     */
    public EElMIMEError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElMIMEError(Throwable cause) {
        super(cause);
    }
}
