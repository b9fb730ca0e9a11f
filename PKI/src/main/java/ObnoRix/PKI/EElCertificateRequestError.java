package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * A certificate request (PKCS#10, CMC full PKI request or response) could not be read, built or signed.
 */
public class EElCertificateRequestError extends EObnoRixError
{
	public EElCertificateRequestError(String AMessage)
	{
		super(AMessage);
	}
}
