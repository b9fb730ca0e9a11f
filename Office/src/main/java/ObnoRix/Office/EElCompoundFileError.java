/*
 * Is the base error type that the compound-file read, structure and write errors extend. It holds
 * no fields, and every constructor passes its arguments, in the same order, to the EObnoRixError
 * constructor with the same parameter list. Whatever message, codes or cause a handler reads
 * therefore comes from that superclass, and a new overload here needs a matching one there or it
 * will not compile.
 */
package ObnoRix.Office;

import ObnoRix.Base.EObnoRixError;

public class EElCompoundFileError extends EObnoRixError
{

  public EElCompoundFileError(String AMessage)
  {
    super(AMessage);
  }

  /**
   * Argument order picks the overload: new EElCompoundFileError(5, "x") reaches super(int,
   * String), while ("x", 5) reaches the separate super(String, int) further down, and both
   * compile.
   */
  public EElCompoundFileError(int AErrorCode, String AMessage) {
    super(AErrorCode, AMessage);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessage) {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElCompoundFileError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * A null third argument lands here, because null fits String but not the int or boolean of the
   * neighbouring overloads.
   */
  public EElCompoundFileError(int AErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElCompoundFileError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElCompoundFileError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElCompoundFileError(String Message, int Code)
  {
    super(Message, Code);
  }
  
  public EElCompoundFileError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  /**
   * A bare null as second argument fits both Object[] and the Throwable overload below, so the
   * call is ambiguous and needs a cast to compile.
   */
  public EElCompoundFileError(String Message, Object [] Params)
  {
    super(Message, Params);
  }
  
  public EElCompoundFileError()
  {
    super();
  }
  
  public EElCompoundFileError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }
  
  /**
   * A bare null on its own fits both this and the String constructor, so it too must be cast.
   */
  public EElCompoundFileError(Throwable Cause)
  {
    super(Cause);
  }
  
}
