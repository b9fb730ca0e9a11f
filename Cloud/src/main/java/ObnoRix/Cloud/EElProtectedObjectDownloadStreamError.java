/*
 * Defines the exception type for errors from a protected object download stream. Because it
 * extends EObnoRixError, a handler can catch it either by this type or by the base error. The
 * overloads follow the base class's constructor set: plain messages, numeric error codes with an
 * optional supplementary code, format strings with up to four int or String parameters, and a
 * Throwable cause.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Adds no fields. Every constructor forwards its arguments unchanged to EObnoRixError, so
 * code, message and cause handling all come from the base class.
 */
public class EElProtectedObjectDownloadStreamError extends EObnoRixError {

/**
 * The message is used as given, and no error code is supplied in this form.
 */
public EElProtectedObjectDownloadStreamError(String AMessage) {
	super(AMessage);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessage) {
	super(AErrorCode, AMessage);
	;
}

/**
 * ASupplErrorCode travels beside AErrorCode as a second number, and this class checks neither of
 * them for meaning or range.
 */
public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode, String AMessage) {
	super(AErrorCode, ASupplErrorCode, AMessage);
	;
}

/**
 * AInsertErrorCodeToMessage is passed on untouched; this class does not build or change message
 * text itself.
 */
public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	;
}

/**
 * The format string and its parameters are passed separately, so any placeholder substitution
 * happens in EObnoRixError. The static types of the parameters choose the base overload: an int
 * Param1 selects the int-taking base constructor, not the String one.
 */
public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	;
}

/**
 * ASupplErrorCode comes before the format string here. Swapping it with AErrorCode still compiles,
 * because two ints in a row are not told apart by type.
 */
public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElProtectedObjectDownloadStreamError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

/**
 * The message comes before the code here, the reverse of the (int, String) form above. Both orders
 * are forwarded exactly as received.
 */
public EElProtectedObjectDownloadStreamError(String Message, int Code) {
	super(Message, Code);
}

public  EElProtectedObjectDownloadStreamError(String Message,int Code, boolean InsertCodeToErrorMessage) {
	super(Message,Code, InsertCodeToErrorMessage);
}

/**
 * params is handed over as given, with no null check and no match against the placeholders in
 * message.
 */
public EElProtectedObjectDownloadStreamError(String message, Object[] params) {
    super(message, params);
}
/**
 * The message and code are left to the base class defaults.
 */
public  EElProtectedObjectDownloadStreamError() {
	super();
}
/**
 * The cause is only forwarded; this class neither inspects nor wraps it.
 */
public EElProtectedObjectDownloadStreamError(String message, Throwable cause) {
	super(message, cause);
}

/**
 * Any message text comes from the base class, not from this class.
 */
public EElProtectedObjectDownloadStreamError(Throwable cause) {
	super(cause);
}

}
