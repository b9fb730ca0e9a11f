/*
 * Declares the OneDrive flavour of the data storage error by extending EElDataStorageError without
 * adding state. Each constructor forwards its arguments to the EElDataStorageError constructor of
 * the same shape, so codes, messages, format parameters and causes behave as they do there, and a
 * catch of EElDataStorageError also receives this type.
 */
package ObnoRix.Cloud;

/**
 * Adds no fields or methods; its only role is to let callers tell OneDrive storage failures apart
 * from other data storage failures by type.
 */
public class EElOneDriveDataStorageError extends EElDataStorageError {

/**
 * The static-access suppression only silences compiler warnings and does not change what the
 * constructor does.
 */
@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(String AMessage) {
	super(AMessage);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessage) {
	super(AErrorCode, AMessage);
	;
}

/**
 * Two leading ints mean error code and then supplementary code; with one int, the string right
 * after it is the message or format.
 */
@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage) {
	super(AErrorCode, ASupplErrorCode, AMessage);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	;
}

/**
 * The remaining format overloads choose their super call by the exact types and order of Param1 to
 * Param4, so an int passed where a String is expected selects a different overload or does not
 * compile.
 */
@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

@SuppressWarnings("static-access")
public EElOneDriveDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

/**
 * Here the message comes first and the code second, the reverse of the (int, String) overload
 * above.
 */
public EElOneDriveDataStorageError(String Message, int Code) {
	super(Message, Code);
}

public  EElOneDriveDataStorageError(String Message,int Code, boolean InsertCodeToErrorMessage) {
	super(Message,Code, InsertCodeToErrorMessage);
}

/**
 * The parameters are given as a ready-made array rather than as varargs.
 */
public EElOneDriveDataStorageError(String message, Object[] params) {
    super(message, params);
}
public  EElOneDriveDataStorageError() {
	super();
}
/**
 * The cause overloads pass the Throwable on to EElDataStorageError unchanged.
 */
public EElOneDriveDataStorageError(String message, Throwable cause) {
	super(message, cause);
}

public EElOneDriveDataStorageError(Throwable cause) {
	super(cause);
}

}
