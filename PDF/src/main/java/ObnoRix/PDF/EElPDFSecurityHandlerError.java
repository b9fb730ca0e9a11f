/*
 * Marks failures of the security handlers. Every constructor passes its arguments straight to
 * EElPDFError. TElPDFDocument raises it with 721408 for an unencrypted, already encrypted or
 * unsupported encryption, and with 721409 when authentication fails.
 */
package ObnoRix.PDF;

/** Raised by the security handlers: wrong password, unsupported encryption, bad signature data. */
public class EElPDFSecurityHandlerError extends EElPDFError
{
	public EElPDFSecurityHandlerError(String Message)
	{
		super(Message);
	}

	public EElPDFSecurityHandlerError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	/**
	 * loadEncryption uses this form with the unsupported /Filter name as Param1.
	 */
	public EElPDFSecurityHandlerError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFSecurityHandlerError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFSecurityHandlerError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	public EElPDFSecurityHandlerError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	public EElPDFSecurityHandlerError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}
}
