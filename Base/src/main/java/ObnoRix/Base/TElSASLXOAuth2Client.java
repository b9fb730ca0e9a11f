package ObnoRix.Base;

/**
 * The XOAUTH2 mechanism: the user name and the OAuth 2.0 bearer token ("AccessToken") in the
 * initial response. An error the server then sends as a challenge is answered empty.
 */
public class TElSASLXOAuth2Client extends TElSASLClient
{
	@Override
	public String getMechanismName()
	{
		return "XOAUTH2";
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		FComplete = true;
		return SBStrUtils.strToUTF8("user=" + value("UserName") + "\u0001auth=Bearer " + value("AccessToken") + "\u0001\u0001");
	}
}
