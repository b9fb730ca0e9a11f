/*
 * Exception type that adds no state or behaviour of its own: each constructor passes its arguments
 * unchanged to the matching EObnoRixError constructor. That base class keeps and formats the error
 * code, the supplementary code, the message or format arguments and any cause. Callers choose an
 * overload by how many format values they have and whether each is an int or a String.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * ElProtectedObject reader error.
 */
public class EElProtectedObjectReaderError extends EObnoRixError {

  /**
   * Passes no error code, so the code is whatever EObnoRixError's message-only constructor sets.
   */
  public EElProtectedObjectReaderError(String AMessage) {
    super(AMessage);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
    
  }

  /**
   * Carries a second, supplementary code next to the primary error code.
   */
  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    
  }

  /**
   * From here on, the message is a format string followed by one to four typed values; Java picks
   * the overload by the static types of the arguments, so an int passed where a String is expected
   * reaches a different base constructor.
   */
  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    
  }

  /**
   * These forms combine the supplementary code with format values; the supplementary code always
   * comes before the format string.
   */
  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElProtectedObjectReaderError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  /**
   * The message comes before the code here, so (String, int) and (int, String) reach different
   * base constructors.
   */
  public EElProtectedObjectReaderError(String Message, int Code) {
  	super(Message, Code);
  }

  public EElProtectedObjectReaderError(String Message, int Code, boolean InsertCodeToErrorMessage) {
  	super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Takes the format values as an array, for counts or type mixes that the fixed overloads do not
   * cover.
   */
  public EElProtectedObjectReaderError(String Message, Object[] Params) {
  	super(Message, Params);
  }

  /**
   * Calls EObnoRixError's no-argument constructor implicitly; no message or code is set here.
   */
  public EElProtectedObjectReaderError() {
  }

  /**
   * Passes the underlying Throwable to the base class as the cause, together with a message.
   */
  public EElProtectedObjectReaderError(String message, Throwable cause) {
    super(message, cause);
  }

  public EElProtectedObjectReaderError(Throwable cause) {
    super(cause);
  }
}
