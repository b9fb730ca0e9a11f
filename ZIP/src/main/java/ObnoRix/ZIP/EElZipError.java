/*
 * Exception type for ZIP reading and writing errors. Each constructor hands its arguments, in the
 * same order, to the matching EElArcError constructor, so formatting the message and storing the
 * codes are done by the parent class, not here. The many overloads only let callers pass a code,
 * an optional supplementary code, and up to four typed parameters.
 */
package ObnoRix.ZIP;

/**
 * Errors of the ZIP reader and writer; the error codes are the 1249xx codes the raisers give.
 */
public class EElZipError extends EElArcError
{
	public EElZipError(String AMessage)
	{
		super(AMessage);
	}

	/**
	 * The WinZip AES units raise their errors through this form, for example code 124937 with
	 * "Invalid password" when no entered password matches the verifier.
	 */
	public EElZipError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	/**
	 * The supplementary code is passed on unchanged next to the main code.
	 */
	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElZipError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Parameter types pick the parent overload, so an int given where a String is expected selects
	 * a different constructor.
	 */
	public EElZipError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElZipError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElZipError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Message first, then code: this order, unlike the (int, String) overload, decides which
	 * parent constructor runs.
	 */
	public EElZipError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElZipError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElZipError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElZipError()
	{
		super();
	}

	/**
	 * The cause is handed to the parent so the underlying exception stays reachable.
	 */
	public EElZipError(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EElZipError(Throwable cause)
	{
		super(cause);
	}
}
