/*
 * Defines an exception type that only relays its constructor arguments to EObnoRixError, without
 * storing or checking anything itself. Every overload makes exactly one super call with the same
 * arguments in the same order. That leaves message building and code storage to the base class,
 * and overload choice depends entirely on how the caller orders ints and Strings.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;

/**
* Base SSH public key exception class.
*/
public class EElSSHPublicKeyError extends EObnoRixError
{

  /**
   * Derives from EObnoRixError, not EElSSHError; code catching EElSSHError alone will not
   * catch public key errors.
   */
  public EElSSHPublicKeyError(String AMessage)
  {
    // Only text is supplied; no code is given by this class, so the base constructor decides what
    // code, if any, is recorded.
    super(AMessage);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessage)
  {
    // Code-then-text order: (12, "msg") binds here, and the reversed ("msg", 12) binds to the
    // message-first overload below.
    super(AErrorCode, AMessage);
  }

  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    // A call like (12, 4, "msg") reaches this three-argument form; the format overloads are not
    // candidates, since they need a value after the text.
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    // The boolean is handed on as given; nothing in this class inspects it.
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Format overloads forward code, format text and parameters as given; formatting is left to the
   * base class.
   */
  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, int Param1)
  {
    // A call such as (12, "key %d", 5) resolves here because its third argument is an int, not a
    // String.
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    // Two String parameters, as in (12, "%s/%s", "a", "b"), select this overload over the mixed
    // int and String forms.
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSSHPublicKeyError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    // This is the longest fixed parameter list; for more values the Object[] constructor exists,
    // though it carries no code.
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * Supplementary-code forms add a second code ahead of the format text and pass both unchanged.
   */
  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    // A call like (12, 4, "fmt", 9) ends here, while (12, "fmt", 4, 9) goes to the two-int format
    // form instead.
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHPublicKeyError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Message-first forms put the code after the text; swapping int and String arguments selects a
   * different constructor.
   */
  public EElSSHPublicKeyError(String Message, int Code)
  {
    // The code follows the text here, so it is the same value as in the code-first form, given in
    // the other position.
    super(Message, Code);
  }
  public EElSSHPublicKeyError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  public EElSSHPublicKeyError(String Message, Object[] Params)
  {
    // A null second argument cannot be compiled against this overload alone, since the Throwable
    // form accepts null too.
    super(Message, Params);
  }
  public EElSSHPublicKeyError()
  {
    // With no arguments, every field is left as the base no-argument constructor sets it.
    super();
  }
  public EElSSHPublicKeyError(String message, Throwable cause)
  {
    super(message, cause);
  }
  public EElSSHPublicKeyError(Throwable cause)
  {
    // Calling with a bare null is ambiguous with the single-String constructor, so a cast is
    // required.
    super(cause);
  }


}
