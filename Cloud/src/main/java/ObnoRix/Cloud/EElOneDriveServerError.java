/*
 * Turns an error object from a OneDrive JSON reply into an exception. The JSON-based constructors
 * read the "code" and "message" strings, put them into the base message, and also keep them in
 * FCode and FDescription so getCode and getDescription can return them. The plain overloads behave
 * like EObnoRixError.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElJsonObject;

/**
 * 
 * 
 *  This is the exception class that is raised in case when OneDrive 
 *   server reports an error.
 *   
 */
public class EElOneDriveServerError extends EObnoRixError {
/**
 * Holds the server's "code" string, or "<no code>" when the JSON error object is null. It stays
 * null when a non-JSON constructor was used.
 */
protected String FCode;
/**
 * Holds the server's "message" text under the same rules, with "<no description>" as the fallback.
 */
protected String FDescription;

/**
 * Uses 0 as the supplementary code and lets the three-argument constructor do all the reading.
 */
public EElOneDriveServerError(int AErrorCode, TElJsonObject AError) {
	this(AErrorCode , 0, AError);
}

/**
 * Each value is looked up twice, once for the message and once for the field, because the super
 * call must come first and no local can be set before it. With AError null, the message reads
 * Code: <no code> and Description: <no description>, and both fields get those same fallbacks.
 */
public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, TElJsonObject AError) {
	super(AErrorCode,
			"OneDrive server reports the following error.\r\nCode: %s\r\nDescription: %s",
			AError != null ? AError.getStringValue("code", "<no code>") : "<no code>",
			AError != null ? AError.getStringValue("message", "<no description>") : "<no description>");
	FCode = AError != null ? AError.getStringValue("code", "<no code>") : "<no code>";
	FDescription = AError != null ? AError.getStringValue("message", "<no description>") : "<no description>";
}

/**
 * Error code

 */

public String getCode() {
	// The empty-string initial value is always overwritten, so the result is FCode as stored,
	// including null.
	String result = "";
	result = FCode;
	return result;
}
/**
 * Text description of the error

 */

public String getDescription() {
	// Returns FDescription the same way; it is null unless a JSON-based constructor ran.
	String result = "";
	result = FDescription;
	return result;
}

/**
 * The remaining constructors only forward to EObnoRixError and never set FCode or
 * FDescription.
 */
public EElOneDriveServerError(String AMessage) {
	super(AMessage);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessage) {
	super(AErrorCode, AMessage);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessage) {
	super(AErrorCode, ASupplErrorCode, AMessage);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	;
}

public EElOneDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
		int Param1, int Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
		int Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElOneDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat,
		String Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

/**
 * In this message-first overload the string is the message and the int is the code, the reverse of
 * the (int, String) form.
 */
public EElOneDriveServerError(String Message, int Code) {
	super(Message, Code);
}

public  EElOneDriveServerError(String Message,int Code, boolean InsertCodeToErrorMessage) {
	super(Message,Code, InsertCodeToErrorMessage);
}

public EElOneDriveServerError(String message, Object[] params) {
    super(message, params);
}
public  EElOneDriveServerError() {
	super();
}
public EElOneDriveServerError(String message, Throwable cause) {
	super(message, cause);
}

public EElOneDriveServerError(Throwable cause) {
	super(cause);
}

}
