/*
 * Defines an exception type for key protection handler failures that only wraps EObnoRixError.
 * Each constructor hands its arguments unchanged to the matching base constructor, so the error
 * code, supplementary code, message or format with its parameters, and any cause are all held by
 * the base class. Because it subclasses EObnoRixError, a catch of EObnoRixError also receives
 * these errors, while a narrower catch can single them out.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * 
 * 
 *  This is the exception class that is raised by key protection handler classes.
 *   
 */
public class EElKeyProtectionHandlerError extends EObnoRixError {

/**
 * Every constructor only passes its arguments to EObnoRixError and adds no fields. Codes,
 * format strings and causes therefore behave exactly as in the base class, and the separate type
 * lets callers catch key protection handler failures on their own.
 */
public EElKeyProtectionHandlerError(String AMessage) {
	super(AMessage);
	;
}

/**
 * Overloads differ only in parameter types and order, so (int, String) here and (String, int)
 * further down reach different base constructors; swapping the argument order changes which one
 * runs.
 */
public EElKeyProtectionHandlerError(int AErrorCode, String AMessage) {
	super(AErrorCode, AMessage);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode, String AMessage) {
	super(AErrorCode, ASupplErrorCode, AMessage);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	;
}

/**
 * From here on the string is passed to the base as a format followed by its parameters. A call
 * such as (5, fmt, "a", 2) picks the String-then-int overload, and the base alone decides how the
 * values are placed into the text.
 */
public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	;
}

/**
 * These overloads take the supplementary code before the format, so two leading ints select them
 * rather than the single-code format overloads.
 */
public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElKeyProtectionHandlerError(String Message, int Code) {
	super(Message, Code);
}

public  EElKeyProtectionHandlerError(String Message,int Code, boolean InsertCodeToErrorMessage) {
	super(Message,Code, InsertCodeToErrorMessage);
}

/**
 * The parameters arrive as one array rather than as varargs, so a caller must build the Object[]
 * explicitly.
 */
public EElKeyProtectionHandlerError(String message, Object[] params) {
    super(message, params);
}
public  EElKeyProtectionHandlerError() {
	super();
}
/**
 * This overload and the next one hand the Throwable cause to the base unchanged.
 */
public EElKeyProtectionHandlerError(String message, Throwable cause) {
	super(message, cause);
}

public EElKeyProtectionHandlerError(Throwable cause) {
	super(cause);
}

}
