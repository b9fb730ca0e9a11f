/*
 * Defines the SSH-layer error type as an EObnoRixError subclass. Each constructor hands its
 * arguments unchanged to the parent constructor of the same shape and adds no state or behavior of
 * its own. The overloads differ only in what they carry: a main error code, an optional
 * supplementary code, a plain message or a format string, and up to four int or String parameters.
 * All message building and code handling therefore stay in the parent.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;

/**
* Base SSH exception class.
*/
public class EElSSHError extends EObnoRixError
{

  public EElSSHError(String AMessage)
  {
    super(AMessage);
  }

  /**
   * This takes the code before the message, while the (String, int) constructor further down takes
   * the same two values in reverse order, so argument order alone decides which parent overload
   * runs.
   */
  public EElSSHError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElSSHError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * From here on the message is a format string, and Java picks the overload by each argument's
   * static type, so passing an int where a String was meant selects a different parent
   * constructor.
   */
  public EElSSHError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSSHError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * These forms put a supplementary code after the main code and before the format string.
   */
  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHError(String Message, int Code)
  {
    super(Message, Code);
  }
  public EElSSHError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  /**
   * Format arguments come in as an array, covering counts or type mixes that the fixed overloads
   * do not offer.
   */
  public EElSSHError(String Message, Object[] Params)
  {
    super(Message, Params);
  }
  public EElSSHError()
  {
    super();
  }
  /**
   * Passes the causing throwable up together with the message.
   */
  public EElSSHError(String message, Throwable cause)
  {
    super(message, cause);
  }
  public EElSSHError(Throwable cause)
  {
    super(cause);
  }


}
