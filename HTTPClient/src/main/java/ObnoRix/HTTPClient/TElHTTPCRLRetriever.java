package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBGeneralName;
import org.freepascal.rtl.TObject;

/**
 * Downloads a CRL from an http or https distribution point with TElHTTPSClient.
 */
public class TElHTTPCRLRetriever extends TElCustomCRLRetriever
{
	public TElHTTPCRLRetriever(TObject Owner)
	{
		super(Owner);
	}

	/** True for an http or https URI. */
	public static boolean isHTTPLocation(TSBGeneralName NameType, String Location)
	{
		String L = Location == null ? "" : Location.toLowerCase();
		return (NameType == TSBGeneralName.gnUniformResourceIdentifier) && (L.startsWith("http://") || L.startsWith("https://"));
	}

	/**
	 * GETs URL, or POSTs Content of ContentType to it when Content is given; returns the body of
	 * a 200 answer, null otherwise.
	 */
	public static byte[] httpRequest(String URL, byte[] Content, String ContentType)
	{
		TElHTTPSClient HTTP = new TElHTTPSClient();
		TElMemoryStream Reply = new TElMemoryStream();
		try
		{
			HTTP.setOutputStream(Reply);
			HTTP.getRequestParameters().setContentType(ContentType);
			int Status = Content == null ? HTTP.get(URL) : HTTP.post(URL, Content);
			return Status == 200 ? SBUtils.cloneArray(Reply.getBuffer(), 0, (int)Reply.getSize()) : null;
		}
		finally
		{
			HTTP.Free();
			Reply.Free();
		}
	}

	@Override
	public boolean supports(TSBGeneralName NameType, String Location)
	{
		return isHTTPLocation(NameType, Location);
	}

	@Override
	public TElCertificateRevocationList getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location)
	{
		byte[] Data = httpRequest(Location, null, "");
		TElCertificateRevocationList CRL = new TElCertificateRevocationList();
		if ((Data != null) && (CRL.loadFromBuffer(Data) == 0))
			return CRL;
		CRL.Free();
		return null;
	}
}
