/*
 * Defines the exception type for DomainKeys failures as a thin subclass of EObnoRixError that adds
 * no fields or behaviour of its own. Its overloads mirror the base constructors, so a caller can
 * pass a plain message, an error code with an optional supplementary code, a format string with
 * int or String parameters, an Object array of parameters, or a wrapped cause. Because it is a
 * subclass, any handler catching EObnoRixError also receives it.
 */
package ObnoRix.MIME;

import ObnoRix.Base.EObnoRixError;

/** 
 *  This exception is a descendant of the {@link EObnoRixError Error} class and is
 *  used to report DomainKeys errors.
 */
   
public class EElDomainKeysError
    extends EObnoRixError {

    /**
     * Every constructor only forwards its arguments, unchanged, to the matching
     * EObnoRixError constructor.
     */
    public EElDomainKeysError(String AMessage) {
        super(AMessage);
    }

    /**
     * The code comes before the message here but after it in the (String, int) overload further
     * down, so swapping the two arguments still compiles and just selects the other constructor.
     */
    public EElDomainKeysError(int AErrorCode, String AMessage) {
        super(AErrorCode, AMessage);
    }

    /**
     * Overload choice depends on where the String sits: new EElDomainKeysError(5, 7, "x") lands
     * here with 7 as the supplementary code, while (5, "x", 7) picks the format overload with 7 as
     * its first parameter.
     */
    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessage) {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElDomainKeysError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * The order of the parameter types decides the overload: (code, format, "a", 1) runs this one,
     * and (code, format, 1, "a") runs the next one.
     */
    public EElDomainKeysError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Int parameters go up to four, but String-only parameter lists stop at two, so any other mix
     * has to use the Object[] overload below.
     */
    public EElDomainKeysError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElDomainKeysError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
            int Param4) {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            int Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
            String Param2) {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElDomainKeysError(String Message, int Code) {
        super(Message, Code);
    }

    public EElDomainKeysError(String Message, int Code, boolean InsertCodeToErrorMessage) {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Any reference array fits here, since a String[] converts to Object[] in Java.
     */
    public EElDomainKeysError(String Message, Object[] Params) {
        super(Message, Params);
    }

    /**
     * With no explicit super call, Java runs the no-argument EObnoRixError constructor, so the
     * message and code are whatever that constructor leaves.
     */
    public EElDomainKeysError() {
    }


    /**
     * Passes the original Throwable on together with a message of its own, so a lower-level
     * failure can be reported as a DomainKeys error.
     */
    public EElDomainKeysError(String message, Throwable cause) {
        super(message, cause);
    }

    public EElDomainKeysError(Throwable cause) {
        super(cause);
    }
}
