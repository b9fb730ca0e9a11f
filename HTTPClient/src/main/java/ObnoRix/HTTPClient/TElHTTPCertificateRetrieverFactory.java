/*
 * Uses the same http and https URI test as the CRL retriever, so certificate and CRL lookups
 * accept the same locations. Each call makes a separate retriever, with the validator as its
 * owner.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElCustomCertificateRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

/** Makes the HTTP certificate retrievers; the certificate retriever manager registers it. */
public class TElHTTPCertificateRetrieverFactory extends TElCustomCertificateRetrieverFactory
{
	@Override
	public boolean supportsLocation(TSBGeneralName NameType, String Location)
	{
		return TElHTTPCRLRetriever.isHTTPLocation(NameType, Location);
	}

	@Override
	public TElCustomCertificateRetriever getRetrieverInstance(TElX509CertificateValidator Validator)
	{
		return new TElHTTPCertificateRetriever(Validator);
	}
}
