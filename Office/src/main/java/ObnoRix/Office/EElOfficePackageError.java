/*
 * Gives package failures a type of their own that callers can catch apart from other Office
 * errors. Each constructor passes its code, message or format, and values unchanged to
 * EElOfficeError.
 */
package ObnoRix.Office;

/**
 * Errors of the OpenXML and OpenDocument packages (codes from SB_OFFICE_ERROR_PACKAGE_BASE).
 */
public class EElOfficePackageError extends EElOfficeError
{
	public EElOfficePackageError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficePackageError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficePackageError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficePackageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
}
