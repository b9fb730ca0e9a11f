package ObnoRix.SSLCommon;

import java.util.ArrayList;

import ObnoRix.Base.SBUtils;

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

	/**
	 * Takes the chain type and the URLs of the body of a CertificateURL message: the type byte, then
	 * a 2-byte length and the URLAndHash entries, each a URL with a 2-byte length, the padding byte 1
	 * and a 20-byte SHA-1 hash. Raises EElSSLError when the message is malformed.
	 */
	public void loadFromCertificateURL(byte[] Buffer)
	{
		FURLs.clear();
		if (Buffer == null || Buffer.length < 3 || (Buffer[0] & 0xFF) > 1 || readWord(Buffer, 1) != Buffer.length - 3)
			throw new EElSSLError("Malformed CertificateURL");
		FChainType = TSBCertChainType.fpcValueOf(Buffer[0]);
		int p = 3;
		while (p < Buffer.length)
		{
			int n = readWord(Buffer, p);
			if (n < 1 || p + 2 + n + 21 > Buffer.length || Buffer[p + 2 + n] != 1)
				throw new EElSSLError("Malformed CertificateURL");
			TElClientCertURL url = new TElClientCertURL();
			url.FURL = new String(Buffer, p + 2, n, java.nio.charset.StandardCharsets.US_ASCII);
			url.FHash = SBUtils.cloneArray(Buffer, p + 3 + n, 20);
			FURLs.add(url);
			p += 2 + n + 21;
		}
	}
}
