/*
 * Provides an exception type one level below EElFTPSError, so a catch clause can single it out by
 * class alone. Its constructors repeat the parent's full overload set. Code, supplementary code,
 * format-and-parameter, Object[] and cause forms therefore work exactly as on the parent, and each
 * call passes through EElFTPSError on the way to EObnoRixError.
 */
package ObnoRix.FTPSClient;

/**
 * This is a subclass of EElFTPSError, so handlers for EElFTPSError or EObnoRixError also
 * catch it. Catch it before them to handle rejected replies on their own. Each constructor
 * forwards through EElFTPSError unchanged.
 */
public class EElFTPSUnacceptedReplyError extends EElFTPSError  
{
  
  /**
   * A bare null here is ambiguous between this overload and the Throwable one, so a cast is needed
   * to compile.
   */
  public EElFTPSUnacceptedReplyError(String AMessage)
  {
    super(AMessage);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * Here the code comes first. The (String, int, boolean) overload below takes the same values in
   * the other order, and both compile with either argument order.
   */
  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * An int argument selects this overload: (12, fmt, 3) arrives here, while (12, fmt, "3") goes to
   * the String version above.
   */
  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * The supplementary code sits between the error code and the format string. Putting a String
   * there instead selects one of the single-code overloads.
   */
  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElFTPSUnacceptedReplyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * The order is (String, int), not (int, String). Swapped arguments bind silently to the other
   * overload.
   */
  public EElFTPSUnacceptedReplyError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElFTPSUnacceptedReplyError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * The Params array reaches the base class as is.
   */
  public EElFTPSUnacceptedReplyError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  /**
   * Message and code are left to whatever the no-argument constructors up the chain set.
   */
  public EElFTPSUnacceptedReplyError()
  {
    super();
  }

  /**
   * A literal null as the second argument also matches (String, Object[]), so it needs a cast to
   * compile.
   */
  public EElFTPSUnacceptedReplyError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }

  /**
   * This wraps an existing Throwable as the cause.
   */
  public EElFTPSUnacceptedReplyError(Throwable Cause)
  {
    super(Cause);
  }
}
