/*
 * Defines a distinct exception type for the SFTP client package, derived from EObnoRixError. Its
 * constructors forward to base constructors of matching shape. Callers pick an overload by
 * argument list: an error code, an optional supplementary code, a message or format string, and up
 * to four format parameters of int or String type.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.EObnoRixError;

/**
 * This is a separate error type so a catch block can tell this case apart from other
 * EObnoRixError failures. It declares no fields, and each constructor passes its arguments
 * to the base class unchanged, so all behaviour lives there.
 */
public class EElInternalMultipleFileOperationCancellationException extends EObnoRixError 
{
  /**
   * Message-only form: no error code is passed to the base class.
   */
  public EElInternalMultipleFileOperationCancellationException(String AMessage)
  {
  	super(AMessage);
  }

  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessage)
  {
  	super(AErrorCode, AMessage);
  }

  /**
   * ASupplErrorCode is a second code passed alongside AErrorCode, and the message text is given as
   * is.
   */
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
  	super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * AInsertErrorCodeToMessage is forwarded unchanged, so EObnoRixError decides whether and how the
   * code appears in the message.
   */
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
  	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * From here to the four-int form, the string is a format and the ParamN values are forwarded in
   * the order given, so swapping an int and a String selects a different overload.
   */
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }

  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These forms combine the supplementary code with a format string and one or two parameters.
   */
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElInternalMultipleFileOperationCancellationException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }


/**
 * The order here is message first and code second, unlike the code-first constructors above, so a
 * (String, int) call selects this overload and not a format one.
 */
public EElInternalMultipleFileOperationCancellationException(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElInternalMultipleFileOperationCancellationException(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Format arguments arrive as one Object array rather than as typed parameters.
   */
  public EElInternalMultipleFileOperationCancellationException(String Message, Object[] Args)
  {
    super(Message, Args);
  }

  /**
   * Builds the exception with no message or code, through the base no-argument constructor.
   */
  public EElInternalMultipleFileOperationCancellationException()
  {
    super();
  }

  /**
   * Passes an underlying Throwable to the base class as the cause, here with an explicit message
   * and in the next form without one.
   */
  public EElInternalMultipleFileOperationCancellationException(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }

  public EElInternalMultipleFileOperationCancellationException(Throwable Cause)
  {
    super(Cause);
  }

}
