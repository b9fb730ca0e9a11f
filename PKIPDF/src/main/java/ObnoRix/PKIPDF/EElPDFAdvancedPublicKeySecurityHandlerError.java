/*
 * An exception for the PAdES signature handler. Each of its four constructors passes its arguments
 * unchanged to the public-key handler error base, so the error code, the optional supplementary
 * code and the plain or formatted message reach the base exactly as given.
 */
package ObnoRix.PKIPDF;

import ObnoRix.PDF.EElPDFPublicKeySecurityHandlerError;

/** Raised by the PAdES handler: no signing certificate, bad CMS or TSP data, failed chain. */
public class EElPDFAdvancedPublicKeySecurityHandlerError extends EElPDFPublicKeySecurityHandlerError
{
	public EElPDFAdvancedPublicKeySecurityHandlerError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	/**
	 * The unsupported-subfilter error uses this form, and the subfilter name fills the %s in
	 * MessageFormat.
	 */
	public EElPDFAdvancedPublicKeySecurityHandlerError(int ErrorCode, String MessageFormat, String Param1)
	{
		super(ErrorCode, MessageFormat, Param1);
	}

	public EElPDFAdvancedPublicKeySecurityHandlerError(int ErrorCode, int SupplErrorCode, String Message)
	{
		super(ErrorCode, SupplErrorCode, Message);
	}

	/**
	 * A failed timestamp request uses this form: the timestamp call's result becomes
	 * SupplErrorCode, and the server's failure info fills the %d.
	 */
	public EElPDFAdvancedPublicKeySecurityHandlerError(int ErrorCode, int SupplErrorCode, String MessageFormat, int Param1)
	{
		super(ErrorCode, SupplErrorCode, MessageFormat, Param1);
	}
}
