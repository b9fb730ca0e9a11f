/*
 * Gives write failures their own catchable type. Each constructor hands its code, and its message
 * or its format with one String or int value, unchanged to EElOfficeError.
 */
package ObnoRix.Office;

/**
 * A binary Office structure could not be written.
 */
public class EElOfficeWriteError extends EElOfficeError
{
	public EElOfficeWriteError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeWriteError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeWriteError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
