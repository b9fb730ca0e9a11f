/*
 * Gives PGP/MIME handlers their own exception type under the MIME part handler exception, so a
 * catch of the superclass also catches it; which overload runs follows from argument order and
 * static types.
 */
package ObnoRix.PGPMIME;

import ObnoRix.MIME.ElMimePartHandlerException;

/**
 * Exception for PGP/MIME handlers. Every constructor only forwards to ElMimePartHandlerException,
 * so message formatting and code handling follow that class.
 */
public class EElPGPMIMEException extends ElMimePartHandlerException
{

	public EElPGPMIMEException(String AMessage)
	{
		super(AMessage);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/**
	 * Two leading ints select the supplementary-code forms: new EElPGPMIMEException(5, 7, "m")
	 * binds here with 7 as the supplementary code, while (5, "f", 7) binds to the format overload
	 * that takes an int parameter.
	 */
	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Java picks among these format overloads at compile time by the static types of the
	 * arguments, so a long argument matches none of the int forms and fails to compile without a
	 * cast.
	 */
	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	/**
	 * No int-only form takes more than four values; for more values, or for type mixes not listed
	 * here, use the Object[] constructor.
	 */
	public EElPGPMIMEException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPGPMIMEException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Here the message comes before the code, unlike the code-first overloads above. Swapping a
	 * String and an int picks a different overload.
	 */
	public EElPGPMIMEException(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElPGPMIMEException(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Params is a plain array, not varargs, so callers must build it themselves; a String[] is
	 * accepted because Java arrays are covariant.
	 */
	public EElPGPMIMEException(String Message, Object [] Params)
	{
		super(Message, Params);
	}

	/**
	 * Leaves the message and codes at the superclass defaults.
	 */
	public EElPGPMIMEException()
	{
	}

	/**
	 * The cause is passed through unchanged to the superclass; the single-argument form below
	 * passes no message text of its own.
	 */
	public EElPGPMIMEException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EElPGPMIMEException(Throwable cause)
	{
		super(cause);
	}

}
