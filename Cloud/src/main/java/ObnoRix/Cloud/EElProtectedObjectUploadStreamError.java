/*
 * Exception type whose constructors only forward to EObnoRixError, one for one, so that class
 * holds the error code, the supplementary code, the message text or format values and any wrapped
 * cause. The class adds no fields or logic, so throwing it differs from throwing the base type
 * only in the class that a catch clause can match.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * EElProtectedObjectUploadStream error.
 */
public class EElProtectedObjectUploadStreamError extends EObnoRixError {

  /**
   * Gives only a message; the error code is left to the base class's single-argument constructor.
   */
  public EElProtectedObjectUploadStreamError(String AMessage) {
    super(AMessage);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
    
  }

  /**
   * Gives the primary error code and a supplementary code.
   */
  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
    
  }

  /**
   * The flag is passed to the base class, which decides whether the code is written into the
   * message text.
   */
  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    
  }

  /**
   * Code-first formatted forms: the String or int values follow the format string in the order
   * given, and the compiler selects the overload from their declared types.
   */
  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    
  }

  /**
   * Same as the formatted forms above, with the supplementary code placed between the primary code
   * and the format string.
   */
  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectUploadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  /**
   * Message-first order; swapping the two arguments selects the (int, String) overload instead.
   */
  public EElProtectedObjectUploadStreamError(String Message, int Code) {
  	super(Message, Code);
  }

  public EElProtectedObjectUploadStreamError(String Message, int Code, boolean InsertCodeToErrorMessage) {
  	super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Format values are given as an Object array instead of fixed typed parameters.
   */
  public EElProtectedObjectUploadStreamError(String Message, Object[] Params) {
  	super(Message, Params);
  }

  /**
   * Relies on the implicit super() call; nothing is passed to the base class.
   */
  public EElProtectedObjectUploadStreamError() {
  }

  public EElProtectedObjectUploadStreamError(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Wraps another Throwable; the base class receives only the cause, with no separate message.
   */
  public EElProtectedObjectUploadStreamError(Throwable cause) {
    super(cause);
  }
}
