package ObnoRix.Base;

import java.util.TreeMap;

import org.freepascal.rtl.TObject;

/**
 * The client side of a SASL mechanism (RFC 4422). The caller sets the credentials by name
 * ("UserName", "Password", "AuthID", "AccessToken"), then calls processChallenge first with an
 * empty challenge (giving the initial response, possibly empty) and again with each challenge the
 * server sends, until getComplete. Challenges and responses are the raw mechanism data, not
 * base64.
 */
public abstract class TElSASLClient extends TObject
{
	protected final TreeMap<String, String> FValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	protected boolean FComplete;
	protected int FStep;

	public TElSASLClient()
	{
		super();
	}

	public void setValue(String Name, String Value)
	{
		FValues.put(Name, Value == null ? "" : Value);
	}

	protected final String value(String Name)
	{
		String Result = FValues.get(Name);
		return Result == null ? "" : Result;
	}

	public boolean getComplete()
	{
		return FComplete;
	}

	public abstract String getMechanismName();

	public TSBSASLSecurityLevel getSecurityLevel()
	{
		return TSBSASLSecurityLevel.saslAuthOnly;
	}

	/**
	 * Puts the answer to Challenge into Response[0]; once the mechanism is complete the answer is
	 * empty.
	 */
	public void processChallenge(byte[] Challenge, byte[][] Response)
	{
		if (Challenge == null)
			Challenge = new byte[0];
		Response[0] = FComplete ? new byte[0] : step(Challenge);
		FStep++;
	}

	/**
	 * The answer to Challenge at step FStep (0 for the initial response).
	 */
	protected abstract byte[] step(byte[] Challenge);
}
