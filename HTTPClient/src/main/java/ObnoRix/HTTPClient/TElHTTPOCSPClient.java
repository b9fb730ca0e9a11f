package ObnoRix.HTTPClient;

import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TSBGeneralName;
import org.freepascal.rtl.TObject;

/**
 * An OCSP client that POSTs its requests to an http or https responder (RFC 6960, appendix A)
 * with TElHTTPSClient.
 */
public class TElHTTPOCSPClient extends TElOCSPClient
{
	public TElHTTPOCSPClient(TObject Owner)
	{
		super(Owner);
	}

	@Override
	public boolean supportsLocation(String Location)
	{
		return TElHTTPCRLRetriever.isHTTPLocation(TSBGeneralName.gnUniformResourceIdentifier, Location);
	}

	@Override
	protected byte[] sendRequest(byte[] Request)
	{
		return TElHTTPCRLRetriever.httpRequest(FURL, Request, "application/ocsp-request");
	}
}
