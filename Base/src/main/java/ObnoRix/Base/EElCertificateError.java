package ObnoRix.Base;

/**
 * A certificate could not be read, checked or used.
 */
public class EElCertificateError extends EObnoRixError
{
	public EElCertificateError(String AMessage)
	{
		super(AMessage);
	}

	public EElCertificateError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
