/*
 * Downloads the bytes at Location with a GET through TElHTTPCRLRetriever.httpRequest and loads
 * them into a new certificate. The Certificate and NameType arguments are not used while fetching.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBGeneralName;
import org.freepascal.rtl.TObject;

/**
 * Downloads a CA certificate (DER or PEM) from an http or https CA issuers location with
 * TElHTTPSClient.
 */
public class TElHTTPCertificateRetriever extends TElCustomCertificateRetriever
{
	public TElHTTPCertificateRetriever(TObject Owner)
	{
		super(Owner);
	}

	@Override
	public boolean supportsLocation(TSBGeneralName NameType, String Location)
	{
		return TElHTTPCRLRetriever.isHTTPLocation(NameType, Location);
	}

	@Override
	public TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String Location)
	{
		byte[] Data = TElHTTPCRLRetriever.httpRequest(Location, null, "");
		// Any status other than 200 gives null, so no certificate object is created.
		if (Data == null)
			return null;
		TElX509Certificate Cert = new TElX509Certificate();
		// Both DER and PEM data arrive as the same byte buffer.
		Cert.loadFromBuffer(Data);
		return Cert;
	}
}
