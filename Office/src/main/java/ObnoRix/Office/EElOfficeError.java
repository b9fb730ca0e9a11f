/*
 * Carries an Office error up to the base error type: every constructor hands its arguments
 * unchanged to the matching EObnoRixError constructor, and the class adds no state or behaviour of
 * its own. The overloads differ only in which of an error code, a supplementary code, a message or
 * message format, and one to four int or String values they take.
 */
package ObnoRix.Office;

import ObnoRix.Base.EObnoRixError;

/**
 * Errors of the Office components; the document, security, package, binary and XML errors extend it,
 * and the codes are the SB_OFFICE_ERROR_* values of SBOfficeConstants.
 */
public class EElOfficeError extends EObnoRixError
{
	public EElOfficeError(String AMessage)
	{
		super(AMessage);
	}

	public EElOfficeError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/**
	 * ASupplErrorCode goes to the base next to AErrorCode, so one failure can carry a second code
	 * beside the Office one.
	 */
	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	/**
	 * AInsertErrorCodeToMessage is passed through as is; the base class decides what it does to
	 * the text.
	 */
	public EElOfficeError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * From here on the String is a format, and Param1 onward are handed to the base class in the
	 * order given as the values for it.
	 */
	public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Message comes before Code here, the reverse of the AErrorCode-first overloads. Since (int,
	 * String) also exists, swapping the arguments compiles and silently picks the other
	 * constructor.
	 */
	public EElOfficeError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElOfficeError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Params goes over as one array, for messages with more values, or other types, than the fixed
	 * overloads allow.
	 */
	public EElOfficeError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElOfficeError()
	{
		super();
	}

	/**
	 * Wraps another exception as the cause, with a message here or without one in the next
	 * overload.
	 */
	public EElOfficeError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElOfficeError(Throwable Cause)
	{
		super(Cause);
	}
}
