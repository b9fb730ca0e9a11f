/*
 * Wraps PDF failures in an EObnoRixError. Each constructor passes its arguments unchanged to the
 * base constructor of the same shape, so the base class handles the error code, the supplementary
 * code and the message format.
 */
package ObnoRix.PDF;

import ObnoRix.Base.EObnoRixError;

/** Raised by the PDF classes: bad file structure, bad object, index out of bounds. */
public class EElPDFError extends EObnoRixError
{
	public EElPDFError(String Message)
	{
		super(Message);
	}

	public EElPDFError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	/**
	 * SBPDFCore uses this form as in new EElPDFError(720912, "Invalid %s data", "FlateDecode").
	 */
	public EElPDFError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	/**
	 * getPage uses this form with "Index out of bounds (%d)" and the rejected Index.
	 */
	public EElPDFError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElPDFError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	public EElPDFError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}
}
