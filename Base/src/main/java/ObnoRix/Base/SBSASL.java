package ObnoRix.Base;

/**
 * Makes SASL mechanism clients by mechanism name.
 */
public final class SBSASL
{
	private SBSASL()
	{
	}

	/**
	 * A client of the named mechanism (PLAIN, LOGIN, CRAM-MD5, DIGEST-MD5, XOAUTH2, ANONYMOUS;
	 * case ignored), or null for a mechanism that isn't supported.
	 */
	public static TElSASLClient createSASLClient(String Mechanism)
	{
		String M = Mechanism == null ? "" : Mechanism.trim().toUpperCase();
		switch (M)
		{
			case "PLAIN":
				return new TElSASLPlainClient();
			case "LOGIN":
				return new TElSASLLoginClient();
			case "CRAM-MD5":
				return new TElSASLCRAMMD5Client();
			case "DIGEST-MD5":
				return new TElSASLDigestMD5Client();
			case "XOAUTH2":
				return new TElSASLXOAuth2Client();
			case "ANONYMOUS":
				return new TElSASLAnonymousClient();
			default:
				return null;
		}
	}

	/**
	 * A client of the first supported mechanism of Mechanisms (in the caller's order of
	 * preference), or null when none is supported.
	 */
	public static TElSASLClient createSASLClient(String[] Mechanisms)
	{
		if (Mechanisms != null)
			for (String M : Mechanisms)
			{
				TElSASLClient Result = createSASLClient(M);
				if (Result != null)
					return Result;
			}
		return null;
	}
}
