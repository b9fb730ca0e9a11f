/*
 * Defines a stream error for the MIME package that callers can throw and catch as an
 * EObnoRixError. Each constructor forwards its arguments unchanged to the base overload with the
 * same parameter list, so the resulting message, codes and any format arguments are whatever the
 * base class produces.
 */
package ObnoRix.MIME;

import ObnoRix.Base.EObnoRixError;

/**
 * Stream error type for the MIME package. It adds no fields or behaviour, so a handler catching
 * EObnoRixError also catches it.
 */
public class ElStreamException extends EObnoRixError
{

  /**
   * Every constructor only passes its arguments to the base constructor with the same parameter
   * list. Message formatting and error-code handling are left entirely to the base class.
   */
  public ElStreamException(String AMessage)
  {
	  super(AMessage);
  }

  public ElStreamException(int AErrorCode, String AMessage)
  {
	  super(AErrorCode, AMessage);
  }

  /**
   * The supplementary code sits between the error code and the message, so two leading int
   * arguments select this overload rather than one taking an int format parameter.
   */
  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
	  super(AErrorCode, ASupplErrorCode, AMessage);
  }

  public ElStreamException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
	  super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  /**
   * Java picks among these format overloads by the static types of the arguments, so a String
   * Param1 and an int Param1 reach different base constructors.
   */
  public ElStreamException(int AErrorCode, String AMessageFormat, String Param1)
  {
	  super(AErrorCode, AMessageFormat, Param1);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, int Param1)
  {
	  super(AErrorCode, AMessageFormat, Param1);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * Argument order matters: (code, format, int, String) and (code, format, String, int) are
   * separate overloads, so swapping the two parameters selects the other one.
   */
  public ElStreamException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
  }

  public ElStreamException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
  {
	  super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
  }

  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
	  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
	  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
  }

  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
  {
	  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
  {
	  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  public ElStreamException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
  {
	  super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
  }

  /**
   * These two overloads take the message first and the code second, the reverse of the
   * AErrorCode-first overloads above.
   */
  public ElStreamException(String Message, int Code)
  {
	  // With the String first, a call such as ElStreamException("msg", 5) lands here instead of on
	  // the overloads that take the int code first.
	  super(Message, Code);
  }

  public ElStreamException(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
	  super(Message, Code, InsertCodeToErrorMessage);
  }

  public ElStreamException(String Message, Object[] Params)
  {
	  // Params is declared as a plain array rather than varargs, so the caller must build the
	  // Object[] itself.
	  super(Message, Params);
  }

  public ElStreamException()
  {
	  super();
  }

  public ElStreamException(String AMessage, Throwable Cause)
  {
	  // Together with the next constructor, this lets another Throwable be wrapped either with or
	  // without a message of its own.
	  super(AMessage, Cause);
  }

  public ElStreamException(Throwable Cause)
  {
	  super(Cause);
  }
}
