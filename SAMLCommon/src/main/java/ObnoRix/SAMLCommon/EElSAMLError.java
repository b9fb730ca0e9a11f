/*
 * EElSAMLError is a SAML-specific exception type that adds no fields or logic of its own. Each
 * constructor passes its arguments unchanged to the matching EObnoRixError constructor. Error
 * codes, message formatting and cause chaining are therefore all handled by the base class, and a
 * change to any of them belongs there.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Exception class for the SAML product.
 */
public class EElSAMLError extends EObnoRixError {

  /**
   * Message-only form: the error code is left to whatever the base constructor sets for this case.
   */
  public EElSAMLError(String AMessage) {
    super(AMessage);
  }

  public EElSAMLError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * ASupplErrorCode is a second code carried beside AErrorCode.
   */
  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The boolean is forwarded to the base class together with the code. This class never reads it
   * and never alters the message text itself.
   */
  public EElSAMLError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * The message format and its one or two String or int parameters go to the base class for
   * formatting.
   */
  public EElSAMLError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Typed overloads with three or four parameters exist only for int arguments, so a format mixing
   * Strings and ints beyond two parameters has no matching constructor here.
   */
  public EElSAMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSAMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These mirror the single-code format overloads but also forward the supplementary code, placed
   * second just as in the plain three-argument constructor.
   */
  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSAMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * The message comes before the code here, the reverse of the (int, String) overload, and each
   * calls a different base constructor. The argument order alone decides which one runs.
   */
  public EElSAMLError(String Message, int Code) {
    super(Message, Code);
  }

  public EElSAMLError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Params is passed as an untyped array, so its element types are not checked here.
   */
  public EElSAMLError(String Message, Object[] Params) {
    super(Message, Params);
  }

  /**
   * Builds the error with no message or code, leaving both to the base default constructor.
   */
  public EElSAMLError() {
    super();
  }

  /**
   * These keep the cause chain of the standard Java Throwable constructors.
   */
  public EElSAMLError(String message, Throwable cause) { super(message, cause); }

  public EElSAMLError(Throwable cause) { super(cause); }
}
