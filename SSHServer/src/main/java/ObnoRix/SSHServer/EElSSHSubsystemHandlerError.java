/*
 * Exception type for subsystem handler failures in the SSH server, with no state or behaviour of
 * its own: every constructor passes its arguments unchanged to the matching EElSSHError
 * constructor. The overloads cover a plain message, an error code with an optional supplementary
 * code, a message format with one to four int or String parameters, an Object[] parameter list,
 * and the Throwable cause forms. Any argument set the base class accepts therefore works here too.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.EElSSHError;

public class EElSSHSubsystemHandlerError extends EElSSHError
{
  public EElSSHSubsystemHandlerError(String AMessage)
  {
		super(AMessage);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessage)
  {
		super(AErrorCode, AMessage);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
		super(AErrorCode, ASupplErrorCode, AMessage);
  }

  /**
   * The boolean goes to the base class unchanged, which decides whether the code is placed into
   * the message text.
   */
  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Format overloads start here. The String after the code is a format and the following values
   * are its parameters, unlike the plain (int, String) form.
   */
  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, String Param1)
  {
		super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, int Param1)
  {
		super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * The supplementary code comes right after the main code and before the format.
   */
  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSubsystemHandlerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * The message comes before the code here. Swapping the two arguments compiles but picks the
   * code-first (int, String) constructor instead.
   */
  public EElSSHSubsystemHandlerError(String Message, int Code)
  {
		super(Message, Code);
  }

  public EElSSHSubsystemHandlerError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
		super(Message, Code, InsertCodeToErrorMessage);
  }

  /**
   * Takes any number of format parameters as an Object[] array.
   */
  public EElSSHSubsystemHandlerError(String Message, Object[] Params)
  {
		super(Message, Params);
  }

  public EElSSHSubsystemHandlerError() {
		super();
  }

  /**
   * Hands the cause to the base constructor along with the message.
   */
  public EElSSHSubsystemHandlerError(String message, Throwable cause) {
		super(message, cause);
  }

  public EElSSHSubsystemHandlerError(Throwable cause) {
		super(cause);
  }
}
