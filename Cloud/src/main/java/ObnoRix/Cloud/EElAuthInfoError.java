/*
 * Exception raised for authentication-information failures. It mirrors the constructor set of
 * EObnoRixError so that a message, codes, formatted parameters or an underlying cause reach the
 * base class. The compiler resolves which constructor runs from the argument types and positions,
 * so similar-looking calls can bind to different overloads. No fields are declared, and no call
 * order is required.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Thin subclass: all constructors forward unchanged to EObnoRixError and add no state of
 * their own.
 */
public class EElAuthInfoError extends EObnoRixError
{

  /**
   * A literal null argument is ambiguous between this overload and the Throwable overload below,
   * so it does not compile without a cast.
   */
  public EElAuthInfoError(String AMessage)
  {
    super(AMessage);
  }

  public EElAuthInfoError(int AErrorCode, String AMessage)
  {
    super(AErrorCode, AMessage);
  }

  /**
   * (5, 6, "m") binds here, with 6 as the supplementary code; (5, "m", true) instead binds to the
   * boolean overload that follows.
   */
  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElAuthInfoError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  /**
   * Only the static type of the last argument separates this from the String Param1 form: (1, "f",
   * 2) lands here, and (1, "f", "2") lands there.
   */
  public EElAuthInfoError(int AErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElAuthInfoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElAuthInfoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Message-first ordering distinguishes this from (int, String): ("m", 4) comes here, while (4,
   * "m") does not.
   */
  public EElAuthInfoError(String Message, int Code)
  {
    super(Message, Code);
  }

  public EElAuthInfoError(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElAuthInfoError(String Message, Object[] Params)
  {
    super(Message, Params);
  }

  public EElAuthInfoError()
  {
    super();
  }

  /**
   * Giving null as the cause is ambiguous against the (String, Object[]) overload and needs a cast
   * to Throwable.
   */
  public EElAuthInfoError(String message, Throwable cause)
  {
    super(message, cause);
  }

  public EElAuthInfoError(Throwable cause)
  {
    super(cause);
  }
}


/* EElAuthInfoError */
