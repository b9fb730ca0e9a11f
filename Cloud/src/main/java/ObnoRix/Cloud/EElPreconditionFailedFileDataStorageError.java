/*
 * Reports a remote file change that was refused because preconditions failed, and records which
 * checks were involved. The ETag and modification-time constructors store the server's values and
 * set FFailedConditions to the matching SBFileDataStorage constant, or to the bitwise OR of both;
 * the getters then hand back those stored values. All other constructors only forward to
 * EElFileDataStorageError, leaving the condition value 0 and both values null.
 */
package ObnoRix.Cloud;

import java.util.Date;

/**
 * 
 * 
 *  This is the exception class that is raised when a remote file
 *   could not be modified because the specified preconditions were not
 *   satisfied.
 *   
 */
public class EElPreconditionFailedFileDataStorageError extends EElFileDataStorageError {
/**
 * Keeps a reference to the caller's array, not a copy, so later changes to that array show through
 * getETag.
 */
byte[] FETag;
Date FModTime;
/**
 * Combination of SBFileDataStorage condition constants; it is 0 when neither an ETag nor a time
 * constructor was used.
 */
int FFailedConditions;

public EElPreconditionFailedFileDataStorageError(String Message, byte[] ETag) {
	super(Message);
	FETag = ETag;
	FFailedConditions = SBFileDataStorage.fdscETag ;
}

public EElPreconditionFailedFileDataStorageError(String Message, Date ModTime) {
	super(Message);
	FModTime = ModTime;
	FFailedConditions = SBFileDataStorage.fdscModTime ;
}

/**
 * Both values are recorded, so FFailedConditions becomes fdscETag | fdscModTime, and getETag and
 * getModTime are both meaningful rather than only the one matching a single flag.
 */
public EElPreconditionFailedFileDataStorageError(String Message, byte[] ETag, Date ModTime) {
	super(Message);
	FETag = ETag;
	FModTime = ModTime;
	this.FFailedConditions = SBFileDataStorage.fdscETag | SBFileDataStorage.fdscModTime;
}
/**
 * Entity tag at the data storage server.

 *  This property is valid only if <see cref="FileDataStorageException.FailedConditions"/>
 *  is set to <b>fdscETag</b>.
 */
public byte[] getETag() {
	// The empty array is replaced at once, so the result is FETag itself, which is null after the
	// time-only or plain constructors.
	byte[] result = new byte[]{};
	result = FETag;
	return result;
}
/**
 * The modification time of the file on server.

 *  This property is valid only if <see cref="FileDataStorageException.FailedConditions"/>
 *  is set to <b>fdscModTime</b>.
 */
public Date getModTime() {
	// The result is null unless a constructor taking ModTime ran.
	Date result = null;
	result = FModTime;
	return result;
}
/**
 * Specifies the condition(s) that have possibly failed.

 */
public int getFailedConditions() {
	// Compare the result against fdscETag, fdscModTime or their OR, the three values the condition
	// constructors can set; the other constructors leave 0.
	int result = 0;
	result = FFailedConditions;
	return result;
}

/**
 * Creates an instance of <see cref="EElPreconditionFailedFileDataStorageError"/> class.
 * @param AMessage Exception message.
 */
public EElPreconditionFailedFileDataStorageError(String AMessage) {
	super(AMessage);
	;
}

/**
 * These overloads mirror EElFileDataStorageError and set none of the precondition fields, so the
 * getters report null and 0.
 */
public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessage) {
	super(AErrorCode, AMessage);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage) {
	super(AErrorCode, ASupplErrorCode, AMessage);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, AMessageFormat, Param1);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, int Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, int Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

public EElPreconditionFailedFileDataStorageError(int AErrorCode, int ASupplErrorCode,
		String AMessageFormat, String Param1, String Param2) {
	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	;
}

/**
 * Putting the message first selects this overload instead of the (int, String) one.
 */
public EElPreconditionFailedFileDataStorageError(String Message, int Code) {
	super(Message, Code);
}

public  EElPreconditionFailedFileDataStorageError(String Message,int Code, boolean InsertCodeToErrorMessage) {
	super(Message,Code, InsertCodeToErrorMessage);
}

public EElPreconditionFailedFileDataStorageError(String message, Object[] params) {
    super(message, params);
}
public  EElPreconditionFailedFileDataStorageError() {
	super();
}
/**
 * The cause overloads pass the Throwable on unchanged and also leave the precondition fields
 * empty.
 */
public EElPreconditionFailedFileDataStorageError(String message, Throwable cause) {
	super(message, cause);
}

public EElPreconditionFailedFileDataStorageError(Throwable cause) {
	super(cause);
}

}
