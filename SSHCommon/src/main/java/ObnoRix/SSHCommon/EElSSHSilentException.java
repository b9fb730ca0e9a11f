/*
 * Provides an exception type whose overloads each make one super call into EObnoRixError with
 * their arguments unchanged. Nothing is stored or validated here; the base class keeps the
 * message, codes and cause. Which overload runs depends only on the static types and order of the
 * caller's arguments.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Sibling of EElSSHError rather than a subclass, so it must be caught separately from the other
 * SSH errors.
 */
public class EElSSHSilentException extends EObnoRixError
{

  public EElSSHSilentException(String AMessage)
  {
    // Text only: since no code is passed, the recorded code is up to the base constructor.
    super(AMessage);
  }

  public EElSSHSilentException(int AErrorCode, String AMessage)
  {
    // (8, "msg") matches this form; writing ("msg", 8) instead reaches the message-first overload
    // further down.
    super(AErrorCode, AMessage);
  }

  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    // Three arguments of types int, int, String, such as (8, 2, "msg"), resolve here, because the
    // format forms require a parameter after the text.
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElSSHSilentException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    // The flag goes to the base class as given; this class never uses it.
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Format overloads forward code, format text and parameters unchanged; the base class handles
   * any formatting.
   */
  public EElSSHSilentException(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, int Param1)
  {
    // (8, "n=%d", 3) binds here because its third argument is an int; a String there would pick
    // the form above.
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    // With two String parameters, as in (8, "%s %s", "a", "b"), this overload wins over the mixed
    // forms.
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSSHSilentException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    // No fixed overload takes more than four int parameters; longer lists have to use the Object[]
    // form, which has no code.
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * Supplementary-code forms take a second code before the format text; both pass through as
   * given.
   */
  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    // (8, 2, "fmt", 3) lands here, while (8, "fmt", 2, 3) resolves to the two-int format overload.
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHSilentException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    // Both codes and both String parameters pass through in the same order they were given.
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Message-first forms place the code after the text; reversing int and String arguments chooses
   * another overload.
   */
  public EElSSHSilentException(String Message, int Code)
  {
    super(Message, Code);
  }
  public EElSSHSilentException(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  /**
   * A null second argument fails to compile here, since it fits both this and the Throwable
   * constructor.
   */
  public EElSSHSilentException(String Message, Object[] Params)
  {
    super(Message, Params);
  }
  public EElSSHSilentException()
  {
    // Nothing is passed, so all state comes from the base no-argument constructor.
    super();
  }
  public EElSSHSilentException(String message, Throwable cause)
  {
    super(message, cause);
  }
  public EElSSHSilentException(Throwable cause)
  {
    // A lone null argument is ambiguous between this form and the String form and needs a cast.
    super(cause);
  }


}
