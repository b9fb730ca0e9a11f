package ObnoRix.Base;

/**
 * The LOGIN mechanism: an empty initial response, then the user name at the server's first
 * prompt and the password at its second.
 */
public class TElSASLLoginClient extends TElSASLClient
{
	protected int FPrompts;

	@Override
	public String getMechanismName()
	{
		return "LOGIN";
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		if ((FStep == 0) && (Challenge.length == 0))
			return new byte[0];
		if (++FPrompts == 1)
			return SBStrUtils.strToUTF8(value("UserName"));
		FComplete = true;
		return SBStrUtils.strToUTF8(value("Password"));
	}
}
