/*
 * Supplies the client package with a general error class whose constructors each map one-to-one
 * onto an EObnoRixError constructor of the same shape. Nothing happens besides that call, so
 * changing how messages, codes or causes are stored means editing the base class, not this one. A
 * new overload here must differ from the existing ones in parameter types, since parameter names
 * play no part in choosing a constructor.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.EObnoRixError;

/**
 * This error type is separate so a catch block can single it out from other EObnoRixError
 * failures. No fields are added, and every constructor only calls the base class with the same
 * arguments.
 */
public class EElSimpleSFTPClientError extends EObnoRixError 
{
  public EElSimpleSFTPClientError(String AMessage)
  {
  	super(AMessage);
  }

  /**
   * This and the message-first (String, int) form reach different base constructors, even when
   * given the same two values.
   */
  public EElSimpleSFTPClientError(int AErrorCode, String AMessage)
  {
  	super(AErrorCode, AMessage);
  }

  /**
   * ASupplErrorCode travels alongside AErrorCode to the base class unchanged.
   */
  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
  	super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * This shares its first two parameter types with the (int, String, String) and (int, String,
   * int) forms; the boolean third argument is what selects it.
   */
  public EElSimpleSFTPClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
  	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * The base class fills AMessageFormat from the Param arguments that follow it.
   */
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  /**
   * Two ints after the format select this form: (7, fmt, 1, 2) lands here, whereas (7, 1, fmt, 2)
   * reaches the supplementary-code form that takes one int Param.
   */
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSimpleSFTPClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }


/**
 * The same arguments in message-first order reach a different base constructor than the code-first
 * forms above.
 */
public EElSimpleSFTPClientError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElSimpleSFTPClientError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * A bare null for Args does not compile, because it also fits the (String, Throwable)
   * constructor; cast it to Object[] to select this one.
   */
  public EElSimpleSFTPClientError(String Message, Object[] Args)
  {
    super(Message, Args);
  }

  public EElSimpleSFTPClientError()
  {
    super();
  }

  public EElSimpleSFTPClientError(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }

  /**
   * A bare null argument does not compile, because null fits both this and the String constructor;
   * a cast to Throwable selects this one.
   */
  public EElSimpleSFTPClientError(Throwable Cause)
  {
    super(Cause);
  }

}
