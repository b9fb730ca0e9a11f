/*
 * Defines the exception for MIME encoding failures as a subclass of ElStreamException, which
 * places it in the stream-error branch rather than directly under the base error class. It adds no
 * fields or methods. Each constructor hands its arguments to the ElStreamException constructor
 * with the same parameter list, covering messages, primary and supplementary codes, format strings
 * with int or String parameters, parameter arrays and wrapped causes. Code that catches
 * ElStreamException also receives this type.
 */
package ObnoRix.MIME;

/** 
 *  This exception is a descendant of the {@link ElStreamException ElStreamException} class and
 *  reports MIME encoding errors.
 */
   
public class ElMimeEncodingException
    extends ElStreamException {

    /**
     * Only the message is given, so any error code comes from the ElStreamException constructor.
     */
    public ElMimeEncodingException(String AMessage) {
        super(AMessage);
    }

    /**
     * Code first, then message; the (String, int) overload further down takes the same values in
     * reverse order, so the argument order alone decides which constructor runs.
     */
    public ElMimeEncodingException(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    /**
     * For example (4, 12, "bad data") binds here with 12 as the supplementary code, while (4, "bad
     * %d", 12) binds to the format overload with 12 as its single parameter.
     */
    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * Only the static type of the third argument separates this overload from the (int, String,
     * int) one: a boolean lands here, an int lands there.
     */
    public ElMimeEncodingException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * The declared parameter types pick the overload: (code, format, "x", 2) runs this one, and
     * (code, format, 2, "x") runs the next.
     */
    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public ElMimeEncodingException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
            int Param4) {
        // Up to four int parameters are supported, but String-only lists end at two, so other
        // combinations must use the Object[] overload.
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
            String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public ElMimeEncodingException(String Message, int Code) {
        super(Message, Code);
    }

    public ElMimeEncodingException(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Any reference array is accepted here, because Java converts a String[] to Object[].
     */
    public ElMimeEncodingException(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * Java inserts an implicit super() call, so the state comes from the no-argument
     * ElStreamException constructor.
     */
    public ElMimeEncodingException() {
    }


    /**
     * Passes the underlying Throwable on together with its own message, so a lower-level failure
     * can surface as an encoding error.
     */
    public ElMimeEncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ElMimeEncodingException(Throwable cause) {
        super(cause);
    }
}
