/*
 * Declares an exception type whose constructors all forward their arguments to EObnoRixError
 * unchanged. It adds no fields, checks or logic of its own, so the codes, message and cause are
 * kept and formatted only by the base class. Callers choose a constructor through the order and
 * types of their arguments, and a mismatch there silently picks a different overload.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;

/**
* Base SSH Key storage exception class.
*/
public class EElSSHKeyStorageError extends EObnoRixError
{

  /**
   * This class extends EObnoRixError directly, not EElSSHError, so a handler catching only
   * EElSSHError never receives it.
   */
  public EElSSHKeyStorageError(String AMessage)
  {
    // No error code is passed here, so the code is whatever the base constructor sets for a
    // message alone.
    super(AMessage);
  }

  /**
   * The code comes before the text: (3, "msg") resolves here, while ("msg", 3) resolves to the
   * message-first form further down.
   */
  public EElSSHKeyStorageError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * Two ints followed by a String, such as (3, 7, "msg"), land here rather than on a format form,
   * because every format form needs a parameter after the text.
   */
  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    // The flag is forwarded as it is and never read in this class.
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Format overloads forward code, format text and parameters unchanged; the base class applies
   * any formatting.
   */
  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, int Param1)
  {
    // An int after the format text, as in (3, "bad %d", 7), selects this overload, not the
    // String-parameter one above.
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElSSHKeyStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    // Four int parameters is the largest fixed set offered. Longer lists can go through the
    // Object[] form, which takes no code.
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  /**
   * Supplementary-code forms place the second code before the format text; both reach the base
   * class as given.
   */
  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElSSHKeyStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Here the message comes before the code; reversing an int and String argument picks another
   * constructor.
   */
  public EElSSHKeyStorageError(String Message, int Code)
  {
    super(Message, Code);
  }
  public EElSSHKeyStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  /**
   * Passing null as the second argument does not compile, because it matches both this form and
   * the Throwable form.
   */
  public EElSSHKeyStorageError(String Message, Object[] Params)
  {
    super(Message, Params);
  }
  public EElSSHKeyStorageError()
  {
    // No arguments are passed, so the message and codes are whatever the base no-argument
    // constructor leaves.
    super();
  }
  public EElSSHKeyStorageError(String message, Throwable cause)
  {
    // The cause reaches the base class together with the text, so a lower-level failure can be
    // chained under this one.
    super(message, cause);
  }
  public EElSSHKeyStorageError(Throwable cause)
  {
    // A single null argument is ambiguous between this form and the String form, so callers must
    // cast it to choose one.
    super(cause);
  }


}
