/*
 * Defines the SFTP error exception as a subclass of EObnoRixError whose constructors hand their
 * arguments to a matching superclass constructor. Callers pick an overload by argument types: an
 * error code, an optional supplementary code, a message or format string, up to four format
 * parameters, a parameter array, or a cause.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Error type for the SFTP classes. Every constructor only forwards to the EObnoRixError
 * constructor with the same parameters, so message formatting and code handling live there.
 */
public class EElSFTPError extends EObnoRixError {
public EElSFTPError(int AErrorCode, String Comment, byte value) {
super(AErrorCode, Comment);
short Fake = (short)(value&0xff);
}
public EElSFTPError(String AMessage) {
super(AMessage);
}
/**
 * Code first, then message. The constructor taking (String, int) accepts the same two values in
 * the opposite order, and Java tells them apart by position, so new EElSFTPError(5, "x") lands
 * here and new EElSFTPError("x", 5) lands there.
 */
public EElSFTPError(int AErrorCode, String AMessage) {
super(AErrorCode, AMessage);
}
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessage) {
super(AErrorCode, ASupplErrorCode, AMessage);
}
public EElSFTPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
}
/**
 * Chosen over the int-parameter overload only when Param1 is a String at compile time: (7, fmt,
 * "a") comes here, while (7, fmt, 3) goes to the next constructor.
 */
public EElSFTPError(int AErrorCode, String AMessageFormat, String Param1) {
super(AErrorCode, AMessageFormat, Param1);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, int Param1) {
super(AErrorCode, AMessageFormat, Param1);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
super(AErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
super(AErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
super(AErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
super(AErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
}
public EElSFTPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
}
/**
 * Differs from the (int, String, String, int) form by where the second int sits, so a
 * supplementary code must come right after the main code to reach this overload.
 */
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
}
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
}
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
}
public EElSFTPError(String Message, int Code) {
super(Message, Code);
}
public EElSFTPError(String Message, int Code, boolean InsertCodeToErrorMessage) {
super(Message, Code, InsertCodeToErrorMessage);
}
public EElSFTPError(String Message, Object[] Params) {
super(Message, Params);
}
/**
 * With no explicit super call, Java runs the no-argument EObnoRixError constructor, so this
 * constructor sets no code or message.
 */
public EElSFTPError() {
}
public EElSFTPError(String message, Throwable cause) {
super(message, cause);
}
public EElSFTPError(Throwable cause) {
super(cause);
}
}
