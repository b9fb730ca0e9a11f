/*
 * Declares the exception type for LDAP client failures. Every constructor only forwards, so a
 * catch of EObnoRixError also catches it, while a catch of this type handles only client errors.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by the LDAP client code. Every overload forwards directly to EObnoRixError and
 * adds no state of its own. TElLDAPBindResponseMessage throws it with codes 81 and 82.
 */
public class EElLDAPSClientError extends EObnoRixError {

  public EElLDAPSClientError(String AMessage) {
    super(AMessage);
  }

  /**
   * Takes the error code first, then the message. The reversed (String, int) overload further down
   * reaches a different base constructor.
   */
  public EElLDAPSClientError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * Takes the main code, then the supplementary code, then the message text.
   */
  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The boolean goes to the base unchanged, together with the code and the message.
   */
  public EElLDAPSClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * These format overloads take one to four parameters. Java picks among them by the static
   * argument types, so an int passed where a String could go selects another overload.
   */
  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElLDAPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These are the format overloads with a supplementary code added.
   */
  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * This message-first form takes the code second. TElLDAPBindResponseMessage builds its errors
   * through this overload.
   */
  public EElLDAPSClientError(String Message, int Code) {
    super(Message, Code);
  }

  public EElLDAPSClientError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElLDAPSClientError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * Relies on an accessible no-argument base constructor, since no super call is written.
   */
  public EElLDAPSClientError() {}
  
  /**
   * These cause-wrapping forms come with and without a message of their own.
   */
  public EElLDAPSClientError(String AMessage, Throwable Cause) { super(AMessage, Cause); }
  
  public EElLDAPSClientError(Throwable Cause) { super(Cause); }
  
}
