package ObnoRix.Base;

import java.net.IDN;

/**
 * Punycode (RFC 3492) conversion of internationalized domain names, as IDNA (RFC 3490) applies it
 * label by label; the JDK's java.net.IDN does the work.
 */
public final class SBPunycode
{
	private SBPunycode()
	{
	}

	/** The ASCII (xn--) form of the domain name S; S itself when it can't be converted. */
	public static String toASCII(String S)
	{
		try
		{
			return IDN.toASCII(S, IDN.ALLOW_UNASSIGNED);
		}
		catch (IllegalArgumentException e)
		{
			return S;
		}
	}
}
