/*
 * Declares the exception type for LDAP filter failures. It matches the EObnoRixError constructor
 * set one for one, so any error shape the base accepts can be raised as a filter error and caught
 * apart from other EObnoRixError subclasses.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised for LDAP filter errors. All constructors are plain pass-throughs to EObnoRixError,
 * so any change to message or code handling belongs in the base class.
 */
public class EElLDAPSFilterError extends EObnoRixError {

  public EElLDAPSFilterError(String AMessage) {
    super(AMessage);
  }

  /**
   * Takes an integer code followed by plain message text.
   */
  public EElLDAPSFilterError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * Two codes come before the message: the primary code first, then the supplementary one.
   */
  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * These formatted-message overloads are chosen by the argument types at the call site. Each one
   * carries its parameters straight to the base constructor of the same shape.
   */
  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElLDAPSFilterError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These are the forms above with a supplementary code placed between the main code and the
   * format.
   */
  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPSFilterError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Takes the message first and the code second, unlike the code-first overloads above. Both reach
   * the base, but through different constructors.
   */
  public EElLDAPSFilterError(String Message, int Code) {
    super(Message, Code);
  }

  public EElLDAPSFilterError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Accepts the format parameters as an Object array instead of typed arguments.
   */
  public EElLDAPSFilterError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * No super call is written, so the base's no-argument constructor runs implicitly.
   */
  public EElLDAPSFilterError() {}
  
  /**
   * This and the next constructor pass a Throwable cause to the base, one of them with an extra
   * message.
   */
  public EElLDAPSFilterError(String AMessage, Throwable Cause) { super(AMessage, Cause); }
  
  public EElLDAPSFilterError(Throwable Cause) { super(Cause); }
  
}
