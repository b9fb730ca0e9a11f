/*
 * Exception for S/MIME message part handling, a subclass of ElMimePartHandlerException. Every
 * constructor forwards its arguments unchanged to the superclass constructor with the same
 * parameter list. Message text, error codes, supplementary codes and formatting therefore all come
 * from the superclass, and this class adds no fields or logic. Callers can pass a plain message, a
 * cause, a numeric code, or a format string with up to four parameters.
 */
package ObnoRix.SMIME;

import ObnoRix.MIME.ElMimePartHandlerException;

public class ElSMimeException extends ElMimePartHandlerException
{


	
	/**
	 * Relies on the superclass no-argument constructor for every default.
	 */
	public ElSMimeException ()
	{
	}

	public ElSMimeException (java.lang.String message, java.lang.Throwable cause)
	{
		super(message, cause);
	}

	public ElSMimeException (java.lang.Throwable cause)
	{
		super(cause);
	}



	public ElSMimeException (java.lang.String AMessage)
	{
		super(AMessage);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * From here on, the overloads take a message format followed by its parameters, and the
	 * parameter types choose the overload. For example, (code, "Unknown digest algorithm
	 * specified: %s", "xyz") matches the String variant.
	 */
	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, java.lang.String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, java.lang.String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, int Param1, java.lang.String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, java.lang.String Param1, java.lang.String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public ElSMimeException (int AErrorCode, java.lang.String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessageFormat, java.lang.String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessageFormat, int Param1, java.lang.String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public ElSMimeException (int AErrorCode, int ASupplErrorCode, java.lang.String AMessageFormat, java.lang.String Param1, java.lang.String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * The order is reversed here: message first, then code, unlike the code-first overloads above.
	 * A call such as ("Failed", 5) resolves to this one.
	 */
	public ElSMimeException (java.lang.String Message, int Code)
	{
		super(Message, Code);
	}

	public ElSMimeException (java.lang.String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Params carries the format arguments as one Object array, for argument mixes that the typed
	 * overloads above do not cover.
	 */
	public ElSMimeException (java.lang.String Message, java.lang.Object[] Params)
	{
		super(Message, Params);
	}
}
