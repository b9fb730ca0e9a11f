/*
 * Defines the exception type for LDAP certificate storage failures. It offers the same constructor
 * shapes as EObnoRixError, so a caller can pass a code, a supplementary code, a format with up to
 * four typed parameters, a parameter array or a wrapped cause.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised for LDAP certificate storage failures. Every constructor passes its arguments unchanged
 * to EObnoRixError, so message building and code storage all happen there.
 */
public class EElLDAPCertStorageError extends EObnoRixError {

  public EElLDAPCertStorageError(String AMessage) {
    super(AMessage);
  }

  /**
   * This is the code-first form. The message-first (String, int) overload further down reaches a
   * different base constructor, so swapping the argument order changes which base constructor
   * runs.
   */
  public EElLDAPCertStorageError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * Takes two integer codes before the message, and the second one goes to the base as the
   * supplementary code.
   */
  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Java picks among the format overloads from here on by the static types of the arguments. An
   * int and a String in the same slot therefore reach different base constructors.
   */
  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElLDAPCertStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These are the same format forms as above, with the supplementary code placed after the main
   * code.
   */
  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElLDAPCertStorageError(String Message, int Code) {
    super(Message, Code);
  }

  public EElLDAPCertStorageError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The parameters come here as one array instead of fixed typed arguments.
   */
  public EElLDAPCertStorageError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * No super call is written, so this relies on EObnoRixError having an accessible no-argument
   * constructor.
   */
  public EElLDAPCertStorageError() {}
  
  /**
   * This and the next constructor hand an underlying Throwable to the base class, one with a
   * message of its own and one without.
   */
  public EElLDAPCertStorageError(String AMessage, Throwable Cause) { super(AMessage, Cause); }
  
  public EElLDAPCertStorageError(Throwable Cause) { super(Cause); }
  
}
