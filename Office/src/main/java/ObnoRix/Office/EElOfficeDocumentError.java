/*
 * Defines an office-document error that adds nothing to EElOfficeError. It has no fields or
 * methods, and each constructor sends its argument list unchanged to the EElOfficeError
 * constructor with the same types, so the message, codes and cause are whatever that superclass
 * records. Adding a constructor here requires the matching EElOfficeError one.
 */
package ObnoRix.Office;

/**
 * Catching EElOfficeError catches this type as well, because it is a direct subclass.
 */
public class EElOfficeDocumentError extends EElOfficeError
{

  public EElOfficeDocumentError(String AMessage)
  {
    super(AMessage);
  }

  /**
   * (int, String) and the later (String, int) are distinct overloads; (6, "m") and ("m", 6) take
   * different superclass paths.
   */
  public EElOfficeDocumentError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The boolean goes to the superclass as is; this type never reads it.
   */
  public EElOfficeDocumentError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * Chosen for an int value such as (6, fmt, 12); a char or short widens to int and also lands
   * here.
   */
  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  /**
   * Four ints is the largest fixed parameter list; larger value sets only fit the Object[] form,
   * which has no code.
   */
  public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElOfficeDocumentError(String Message, int Code)
  {
    super(Message, Code);
  }
  
  public EElOfficeDocumentError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  /**
   * A bare null Params conflicts with the Throwable overload and must be cast.
   */
  public EElOfficeDocumentError(String Message, Object [] Params)
  {
    super(Message, Params);
  }
  
  public EElOfficeDocumentError()
  {
    super();
  }
  
  public EElOfficeDocumentError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }
  
  /**
   * Takes just a cause; a bare null fails to compile because the String constructor also matches.
   */
  public EElOfficeDocumentError(Throwable Cause)
  {
    super(Cause);
  }
  
}
