package ObnoRix.SSLCommon;

import java.util.ArrayList;

/**
 * The client_certificate_url extension (type 2, RFC 6066 section 5). The extension itself carries no
 * data; once both sides agreed on it, the client sends the URLs listed here (a CertificateURL
 * message) instead of its certificates.
 */
public class TElClientCertURLsSSLExtension extends TElCustomSSLExtension
{
	protected TSBCertChainType FChainType = TSBCertChainType.cctIndividualCerts;
	protected ArrayList<TElClientCertURL> FURLs = new ArrayList<TElClientCertURL>();

	public TElClientCertURLsSSLExtension()
	{
		super(2);
	}

	public TSBCertChainType getChainType()
	{
		return FChainType;
	}

	public int getCount()
	{
		return FURLs.size();
	}

	public TElClientCertURL getURL(int Index)
	{
		return FURLs.get(Index);
	}
}
