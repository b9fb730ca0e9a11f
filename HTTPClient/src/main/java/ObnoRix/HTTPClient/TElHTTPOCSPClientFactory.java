/*
 * Accepts any http or https location, fixing the name type to URI for the shared test, and gives a
 * new TElHTTPOCSPClient owned by the validator.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElCustomOCSPClientFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

/** Makes the HTTP OCSP clients; the OCSP client manager registers it. */
public class TElHTTPOCSPClientFactory extends TElCustomOCSPClientFactory
{
	@Override
	public boolean supportsLocation(String Location)
	{
		return TElHTTPCRLRetriever.isHTTPLocation(TSBGeneralName.gnUniformResourceIdentifier, Location);
	}

	@Override
	public TElOCSPClient getClientInstance(String Location, TElX509CertificateValidator Validator)
	{
		// Location is not handed to the new client here.
		return new TElHTTPOCSPClient(Validator);
	}
}
