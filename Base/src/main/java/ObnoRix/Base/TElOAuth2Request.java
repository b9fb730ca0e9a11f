package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A request the OAuth 2.0 client asks its caller to make: a page for the user to open (URL only)
 * or a POST to the token endpoint (URL, header lines and form body).
 */
public class TElOAuth2Request extends TObject
{
	protected String FURL = "";
	protected byte[] FBody = new byte[0];
	protected TElStringList FHeader = new TElStringList();

	public TElOAuth2Request()
	{
		super();
	}

	public String getURL()
	{
		return FURL;
	}

	public byte[] getBody()
	{
		return FBody;
	}

	public TElStringList getHeader()
	{
		return FHeader;
	}
}
