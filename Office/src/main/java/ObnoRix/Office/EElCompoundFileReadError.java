/*
 * Is the read-specific branch of the compound-file errors and holds no fields. Each constructor
 * calls the EElCompoundFileError overload with the identical parameter list, which in turn goes to
 * EObnoRixError, so message, codes and cause behave exactly as in the base type.
 */
package ObnoRix.Office;

/**
 * Extends EElCompoundFileError, so handlers for that base type or for EObnoRixError also
 * receive it; every constructor only forwards its arguments.
 */
public class EElCompoundFileReadError extends EElCompoundFileError
{

  /**
   * A bare null argument matches both this and the Throwable constructor at the end, so the call
   * does not compile without a cast.
   */
  public EElCompoundFileReadError(String AMessage)
  {
    super(AMessage);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * The supplementary code is the second int; swapping it with the main code compiles silently
   * since both are int.
   */
  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The boolean is passed on unchanged; what it does to the message is decided in the superclass.
   */
  public EElCompoundFileReadError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  /**
   * Takes the most parameters of any overload here, four ints; the Object[] form below takes any
   * count of values but no error code.
   */
  public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  /**
   * Message before code selects this overload instead of the (int, String) one, so ("x", 7) and
   * (7, "x") reach different superclass constructors.
   */
  public EElCompoundFileReadError(String Message, int Code)
  {
    super(Message, Code);
  }
  
  public EElCompoundFileReadError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  public EElCompoundFileReadError(String Message, Object [] Params)
  {
    super(Message, Params);
  }
  
  public EElCompoundFileReadError()
  {
    super();
  }
  
  public EElCompoundFileReadError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }
  
  public EElCompoundFileReadError(Throwable Cause)
  {
    super(Cause);
  }
  
}
