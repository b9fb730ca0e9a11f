/*
 * Declares an error type that adds no fields or behaviour of its own: each constructor hands its
 * arguments straight to EObnoRixError in the same order, so message building, code storage and
 * cause handling all happen in the base class. Callers pick an overload by the kinds and order of
 * arguments they hold, from a bare message through codes with format parameters to a wrapped
 * Throwable.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * EElWinAzureDataStorage error.
 */
public class EElWinAzureDataStorageError extends EObnoRixError {

  /**
   * Forwards a bare message; codes come from the base class defaults.
   */
  public EElWinAzureDataStorageError(String AMessage) {
    super(AMessage);
    
  }

  /**
   * Code comes first here; the (String, int) overload further down takes the same two values
   * swapped and reaches a different base constructor.
   */
  public EElWinAzureDataStorageError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
    
  }

  /**
   * ASupplErrorCode is kept apart from AErrorCode and passed on unchanged.
   */
  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
    
  }

  /**
   * Like the (int, String) overload but also passes AInsertErrorCodeToMessage through; what it
   * does to the text is left to the base class.
   */
  public EElWinAzureDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    
  }

  /**
   * Format overloads forward the format string and parameters in their given order.
   */
  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  /**
   * Overloads that differ only by int versus String parameters are chosen at compile time from the
   * static argument types, so a number held in a String goes to the String form.
   */
  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    
  }

  /**
   * Four int parameters is the widest format overload; more values, or other mixes of types, must
   * go through the Object[] form below.
   */
  public EElWinAzureDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    
  }

  /**
   * From here the supplementary code sits between AErrorCode and the format string, which shifts
   * every later argument one place.
   */
  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  public EElWinAzureDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    
  }

  /**
   * Argument order is message then code, the reverse of the AErrorCode overloads.
   */
  public EElWinAzureDataStorageError(String Message, int Code) {
  	super(Message, Code);
  }

  /**
   * Same flag as the AErrorCode overload above, but reached with the message first and the code
   * second.
   */
  public EElWinAzureDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage) {
  	super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The whole Params array is forwarded without any checks.
   */
  public EElWinAzureDataStorageError(String Message, Object[] Params) {
  	super(Message, Params);
  }

  /**
   * No fields set; all values stay at base class defaults.
   */
  public EElWinAzureDataStorageError() {
  }

  /**
   * Keeps the wrapped failure as the cause.
   */
  public EElWinAzureDataStorageError(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Passes only the cause; any message is left to the base class.
   */
  public EElWinAzureDataStorageError(Throwable cause) {
    super(cause);
  }
}
