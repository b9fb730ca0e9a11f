/*
 * A distinct subtype of EObnoRixError that adds no fields or behaviour of its own. Its only
 * members are constructor overloads that mirror the base class's, so callers can raise it with any
 * message, code or cause shape the base type accepts and still tell it apart from other errors by
 * type alone.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Because this extends EObnoRixError, a handler for that base type also catches it. To
 * treat cancellation apart, catch this type first. Every constructor passes its arguments to the
 * superclass unchanged, so message formatting and error-code insertion happen there.
 */
public class EElFTPInternalMultipleFileOperationCancellationException extends EObnoRixError  
{
  
  public EElFTPInternalMultipleFileOperationCancellationException(String AMessage)
  {
    super(AMessage);
  }

  /**
   * Here the code comes before the message, while the (String, int) overload takes them in the
   * other order; Java picks the overload by argument types, so swapping the two arguments still
   * compiles but reaches a different superclass constructor.
   */
  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * With two leading ints, the second is the supplemental code; a call such as (5, 7, "text")
   * resolves here rather than to a format overload, since those all take a String in second place.
   */
  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * The format overloads are told apart only by the order and types of the parameters after the
   * format string: (1, "fmt", 3, "x") resolves to the int-then-String variant, and (1, "fmt", "x",
   * 3) resolves to the String-then-int one.
   */
  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Three and four parameter forms exist only for ints; mixed types with more than two parameters
   * have no dedicated overload here, and the Object[] form takes any count but no error code.
   */
  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  /**
   * The no-argument form leaves the message and code entirely to the superclass defaults.
   */
  public EElFTPInternalMultipleFileOperationCancellationException()
  {
    super();
  }

  public EElFTPInternalMultipleFileOperationCancellationException(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }

  public EElFTPInternalMultipleFileOperationCancellationException(Throwable Cause)
  {
    super(Cause);
  }
}
