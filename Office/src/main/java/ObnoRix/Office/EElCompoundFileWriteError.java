/*
 * Is the write-specific branch of the compound-file errors and carries no state. Each constructor
 * is a one-line relay to the EElCompoundFileError constructor with the same parameters, which
 * forwards again to EObnoRixError, so changing a signature here requires a matching overload in
 * both superclasses.
 */
package ObnoRix.Office;

/**
 * Extends EElCompoundFileError, so handlers for that base type or for EObnoRixError also
 * receive it; every constructor only forwards its arguments.
 */
public class EElCompoundFileWriteError extends EElCompoundFileError
{

  /**
   * Takes only a String argument: a null literal fits this and the Throwable constructor alike,
   * which the compiler rejects as ambiguous.
   */
  public EElCompoundFileWriteError(String AMessage)
  {
    super(AMessage);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  /**
   * Both codes are int, so their order is not checked: (2, 8, msg) makes 2 the main code and 8 the
   * supplementary code.
   */
  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * An int third argument, as in (2, fmt, 10), lands here rather than on the boolean or String
   * forms.
   */
  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  /**
   * The widest supplementary-code form takes two format values; no overload with a supplementary
   * code accepts a third.
   */
  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElCompoundFileWriteError(String Message, int Code)
  {
    super(Message, Code);
  }
  
  /**
   * Swapping the arguments to (code, msg, flag) selects the int-first overload instead; both
   * forward the flag unchanged.
   */
  public EElCompoundFileWriteError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  public EElCompoundFileWriteError(String Message, Object [] Params)
  {
    super(Message, Params);
  }
  
  public EElCompoundFileWriteError()
  {
    super();
  }
  
  /**
   * A typed null such as (Throwable) null is needed here, because a bare null also fits the
   * Object[] overload.
   */
  public EElCompoundFileWriteError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }
  
  public EElCompoundFileWriteError(Throwable Cause)
  {
    super(Cause);
  }
  
}
