/*
 * Defines a general FTPS client error type directly under EObnoRixError. Its constructors mirror
 * the base class overloads, so a caller can give an error code, an optional supplementary code, a
 * message or format string with up to four parameters, an Object[] of parameters, or a cause. The
 * compile-time types of the arguments decide which overload runs.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.EObnoRixError;

/**
 * This is the base for FTPS client errors. EElFTPSUnacceptedReplyError extends it, so catching
 * this type also catches unaccepted-reply errors. Constructors only forward to
 * EObnoRixError, where formatting happens.
 */
public class EElFTPSError extends EObnoRixError  
{
  
  /**
   * A bare null argument does not compile, because both this and the Throwable overload accept it;
   * cast it to String or Throwable to pick one.
   */
  public EElFTPSError(String AMessage)
  {
    super(AMessage);
  }

  public EElFTPSError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * With (int, int, String) both ints are codes, the second being the supplementary one. With
   * (int, String, int) the int after the format string is a format parameter instead.
   */
  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElFTPSError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Java picks among these format overloads by the static types of the arguments. For example, (7,
   * fmt, "a") lands here and (7, fmt, 3) lands on the int version below. An argument of a type
   * with no matching overload, such as long, does not compile without a cast.
   */
  public EElFTPSError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  /**
   * Four int parameters is the longest list these typed overloads take. Other counts or mixed
   * types need the Object[] constructor, which takes no error code.
   */
  public EElFTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * The order is (String, int), the reverse of (int, String). Swapped arguments still compile and
   * pick the other overload.
   */
  public EElFTPSError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElFTPSError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The Params array is passed on without copying.
   */
  public EElFTPSError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElFTPSError()
  {
    super();
  }

  /**
   * This keeps a cause attached for chained exceptions.
   */
  public EElFTPSError(String AMessage, Throwable Cause)
  {
    // Writing a literal null as the second argument is ambiguous with the (String, Object[])
    // overload and does not compile without a cast.
    super(AMessage, Cause);
  }

  public EElFTPSError(Throwable Cause)
  {
    super(Cause);
  }
}
