package ObnoRix.Base;

/**
 * SASL PLAIN (RFC 4616): authorization identity, user name and password in the initial response.
 * The authorization identity ("AuthID") is sent only when it differs from the user name.
 */
public class TElSASLPlainClient extends TElSASLClient
{
	@Override
	public String getMechanismName()
	{
		return "PLAIN";
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		String User = value("UserName");
		String AuthzId = value("AuthID").equals(User) ? "" : value("AuthID");
		FComplete = true;
		return SBStrUtils.strToUTF8(AuthzId + "\0" + User + "\0" + value("Password"));
	}
}
