package ObnoRix.Base;

import java.util.Locale;

/**
 * Unicode character data.
 */
public final class SBChSUnicode
{
	private SBChSUnicode()
	{
	}

	/**
	 * S in lower case by the Unicode case mapping, whatever the locale.
	 */
	public static String wideLowerCase(String S)
	{
		return S == null ? "" : S.toLowerCase(Locale.ROOT);
	}
}
