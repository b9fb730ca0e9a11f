/*
 * Serves as the common base for AS2/AS3 errors, so catching EElASError also catches
 * EElASMessageError, EElASCompressionError, EElASReceiptRequestError and their subclasses. Each
 * constructor hands its arguments unchanged to the EObnoRixError constructor with the same
 * parameter list. Subclasses reach the base only through these overloads; EElASMessageError calls
 * the (int, String, String) and (String, int) forms, so neither can be removed without breaking
 * it.
 */
package ObnoRix.EDI;

import ObnoRix.Base.EObnoRixError;

/**
 * The base of the errors raised by the AS2/AS3 components. The constructors are those of
 * EObnoRixError, which builds the message from the code and format.
 */
public class EElASError extends EObnoRixError
{
	public EElASError(String AMessage)
	{
		super(AMessage);
	}

	public EElASError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/**
	 * The supplementary code comes second, before the message, unlike the (int, String, String)
	 * form.
	 */
	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElASError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Overloads are chosen by argument type. For example, (5, fmt, "x") selects this one, while
	 * (5, fmt, 3) selects the int form below.
	 */
	public EElASError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElASError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElASError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElASError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * This takes both codes, followed by the format and its single string argument.
	 */
	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElASError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * The message comes first here and the code second, the reverse of the (int, String) form.
	 */
	public EElASError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElASError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Format arguments come as an array instead of typed parameters.
	 */
	public EElASError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElASError()
	{
		super();
	}

	/**
	 * This keeps the underlying Throwable as the cause, for chained errors.
	 */
	public EElASError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElASError(Throwable Cause)
	{
		super(Cause);
	}
}
