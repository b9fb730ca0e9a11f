/*
 * Exception type for HTTPS server failures. It declares no fields or methods, so its message,
 * codes and cause all come from EObnoRixError, and any handler that catches EObnoRixError also
 * catches it. The constructors exist only so that each base signature can be called under this
 * type.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.EObnoRixError;

/**
 * Error type for the HTTPS server package. Every constructor passes its arguments unchanged to the
 * EObnoRixError constructor with the same parameter list, so message formatting and code
 * handling are decided there.
 */
public class EElHTTPSServerError extends EObnoRixError {
  /**
   * Implicitly calls the no-argument EObnoRixError constructor, so this constructor sets no
   * message, code or cause itself.
   */
  public EElHTTPSServerError() {
  }
  
  public EElHTTPSServerError(String AMessage) {
    super(AMessage);
  }
  
  public EElHTTPSServerError(String AMessage, Throwable Cause) {
    super(AMessage, Cause);
  }
  
  public EElHTTPSServerError(Throwable Cause) {
    super(Cause);
  }

  public EElHTTPSServerError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }
  
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }
  
  /**
   * The boolean is passed on as given; the base class decides whether the numeric code is written
   * into the message text.
   */
  public EElHTTPSServerError(int AErrorCode, String AMessage,
                             boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }
  
  /**
   * The format overloads take the code first, then a format string, then up to four parameters.
   * The types and order of those parameters pick the base constructor that receives them; for
   * example, (code, fmt, 5, "x") reaches the int-then-String variant.
   */
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat,
                             String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat,
                             String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat, int Param1,
                             String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat, int Param1,
                             int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat,
                             String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat, int Param1,
                             int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }
  
  public EElHTTPSServerError(int AErrorCode, String AMessageFormat, int Param1,
                             int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }
  
  /**
   * These variants add a supplementary code after the main code. Both ints come before the format
   * string, so (1, 2, fmt, 3) is read as code 1, supplementary code 2 and parameter 3.
   */
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }
  
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }
  
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElHTTPSServerError(int AErrorCode, int ASupplErrorCode,
                             String AMessageFormat, String Param1,
                             String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  /**
   * Message comes first here: ("msg", 5) binds to this constructor, while (5, "msg") binds to the
   * code-first one. Each forwards its arguments to the base in its own order.
   */
  public EElHTTPSServerError(String Message, int Code) {
    super(Message, Code);
  }
  
  public EElHTTPSServerError(String Message, int Code,
                             boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  /**
   * The parameters arrive as one Object array rather than as typed arguments, so any count and mix
   * of parameter types can be passed in a single call.
   */
  public EElHTTPSServerError(String Message, Object[] Params) {
    super(Message, Params);
  }
  
}
