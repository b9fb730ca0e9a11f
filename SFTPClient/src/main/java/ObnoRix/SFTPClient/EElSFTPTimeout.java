/*
 * Gives the SFTP client package a timeout error built wholly on EObnoRixError, with construction
 * as its only behaviour. Java picks among its overloads at compile time from the types and order
 * of the arguments, so two calls with the same values in a different order can reach different
 * base constructors.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Timeout is kept as its own type so callers can catch it apart from other EObnoRixError
 * failures. It adds no state, and every constructor forwards to the matching base constructor.
 */
public class EElSFTPTimeout extends EObnoRixError 
{
  /**
   * A bare null argument does not compile, because it fits both this constructor and the Throwable
   * one; cast it to String or Throwable to choose.
   */
  public EElSFTPTimeout(String AMessage)
  {
  	super(AMessage);
  }

  public EElSFTPTimeout(int AErrorCode, String AMessage)
  {
  	super(AErrorCode, AMessage);
  }

  /**
   * With two ints before the message, the first is AErrorCode and the second ASupplErrorCode;
   * swapping them still compiles because both are int.
   */
  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
  	super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElSFTPTimeout(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
  	super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * The base class formats AMessageFormat using the Param values passed after it.
   */
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * Overloads of the same length are told apart by the exact type sequence, so (5, fmt, 7) lands
   * here while (5, fmt, "x") lands on the String form above.
   */
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, AMessageFormat, Param1);
  }
  
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2);
  }
  
  /**
   * When a format takes three or four values, all of them must be int; a String among them matches
   * no overload and will not compile.
   */
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }
  
  public EElSFTPTimeout(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
  	super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * Compared with the (int, String, int, String) form, only the position of the format string
   * differs: (1, 2, fmt, "x") reaches here, while (1, fmt, 2, "x") reaches that format-first form.
   */
  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }
  
  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }
  
  public EElSFTPTimeout(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
  	super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }


/**
 * Message-before-code order selects a different base constructor than the code-first forms.
 */
public EElSFTPTimeout(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElSFTPTimeout(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Args are passed along with Message to the base class.
   */
  public EElSFTPTimeout(String Message, Object[] Args)
  {
    super(Message, Args);
  }

  public EElSFTPTimeout()
  {
    super();
  }

  public EElSFTPTimeout(String AMessage, Throwable Cause)
  {
    super(AMessage, Cause);
  }

  public EElSFTPTimeout(Throwable Cause)
  {
    super(Cause);
  }

}
