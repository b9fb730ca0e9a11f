/*
 * Sets type mismatches apart from other EElPDFError failures so callers can catch them separately.
 * Each constructor forwards its arguments unchanged to the parent constructor with the same
 * signature.
 */
package ObnoRix.PDF;

/** Raised when a PDF object has another type than the place it is found in needs. */
public class EElPDFTypeError extends EElPDFError
{
	public EElPDFTypeError(String Message)
	{
		super(Message);
	}

	public EElPDFTypeError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElPDFTypeError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	/**
	 * A call with an int argument picks this overload rather than the String form above, and the
	 * base class receives Param1 as an int.
	 */
	public EElPDFTypeError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFTypeError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElPDFTypeError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	public EElPDFTypeError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}
}
