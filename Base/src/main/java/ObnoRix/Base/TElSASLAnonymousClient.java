package ObnoRix.Base;

/**
 * SASL ANONYMOUS (RFC 4505): the initial response is the trace information, here the user name.
 */
public class TElSASLAnonymousClient extends TElSASLClient
{
	@Override
	public String getMechanismName()
	{
		return "ANONYMOUS";
	}

	@Override
	protected byte[] step(byte[] Challenge)
	{
		FComplete = true;
		return SBStrUtils.strToUTF8(value("UserName"));
	}
}
