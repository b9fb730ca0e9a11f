/*
 * Gives encryption and signature failures their own catchable type under EElOfficeError. Every
 * constructor forwards its arguments unchanged.
 */
package ObnoRix.Office;

/**
 * Errors of the encryption and signature handlers (codes from SB_OFFICE_ERROR_SECURITY_BASE).
 */
public class EElOfficeSecurityError extends EElOfficeError
{
	public EElOfficeSecurityError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeSecurityError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeSecurityError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	/**
	 * Unlike the constructors above, this one and the next also take ASupplErrorCode, so a failure
	 * can report a second code.
	 */
	public EElOfficeSecurityError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElOfficeSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
}
