package ObnoRix.HTTPClient;

import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElCustomCRLRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

/** Makes the HTTP CRL retrievers; the CRL manager registers it. */
public class TElHTTPCRLRetrieverFactory extends TElCustomCRLRetrieverFactory
{
	@Override
	public boolean supports(TSBGeneralName NameType, String Location)
	{
		return TElHTTPCRLRetriever.isHTTPLocation(NameType, Location);
	}

	@Override
	public TElCustomCRLRetriever getRetrieverInstance(TElX509CertificateValidator Validator)
	{
		// The validator is passed as the retriever's owner.
		return new TElHTTPCRLRetriever(Validator);
	}
}
