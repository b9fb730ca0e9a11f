/*
 * Defines the exception used for vCard and calendar errors, as a subclass of EObnoRixError. Its
 * constructors fall into groups: a plain message; an error code with a message, or with a format
 * and one to four int or String parameters; the same forms with a supplementary code as the second
 * argument; message-first forms; an Object array of parameters; and forms that take a Throwable
 * cause. Callers choose a group by argument types, and Java picks the overload at compile time.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Error type for vCard and calendar handling. It adds no state, and every constructor passes its
 * arguments unchanged to EObnoRixError.
 */
public class EElVCardCalError extends EObnoRixError {

  public EElVCardCalError(String AMessage) 
  {
    super(AMessage);
  }

  /**
   * The codes in SBVCard are bytes and widen to int here, so new
   * EElVCardCalError(SBVCard.SB_VCARDCAL_ERROR_FORMAT, SBVCard.SWrongFormat) selects this
   * constructor with code 2.
   */
  public EElVCardCalError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }

  /**
   * The supplementary code comes second, and only argument order separates this from the format
   * forms: (3, 7, "text") lands here, while (3, "text", 7) reaches the format constructor that
   * takes an int parameter.
   */
  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public EElVCardCalError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, AMessageFormat, Param1);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, String Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public EElVCardCalError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) 
  {
    super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public EElVCardCalError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * In this message-first order, ("text", 5) resolves here and not to the code-first constructor,
   * because overloads are matched by parameter position.
   */
  public EElVCardCalError(String Message, int Code) 
  {
    super(Message, Code);
  }

  public EElVCardCalError(String Message, int Code, boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  public EElVCardCalError(String Message, Object [] Params) 
  {
    super(Message, Params);
  }

  /**
   * The empty body still runs EObnoRixError's no-argument constructor implicitly, so this
   * constructor sets no message or code of its own.
   */
  public EElVCardCalError() 
  {

  }

  public EElVCardCalError(String Message, Throwable Cause) 
  {
    super(Message, Cause);
  }

  public EElVCardCalError(Throwable Cause) 
  {
    super(Cause);
  }

}
