/*
 * Narrows security-handler failures to the public-key handler. It extends
 * EElPDFSecurityHandlerError, which extends EElPDFError, so a catch of either of those also takes
 * this error. Each constructor only forwards its arguments to the parent constructor of the same
 * shape.
 */
package ObnoRix.PDF;

/** Raised by the public-key security handler. */
public class EElPDFPublicKeySecurityHandlerError extends EElPDFSecurityHandlerError
{
	public EElPDFPublicKeySecurityHandlerError(String Message)
	{
		super(Message);
	}

	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, String MessageFormat, int Param1, int Param2)
	{
		super(ErrorCode, MessageFormat, Param1, Param2);
	}

	/**
	 * SupplErrorCode goes to the base class next to ErrorCode; nothing here checks or combines the
	 * two.
	 */
	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	public EElPDFPublicKeySecurityHandlerError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}
}
