package ObnoRix.Base;

import java.nio.charset.Charset;

/**
 * The multi-byte East Asian charsets (Shift_JIS, EUC-JP, ISO-2022-JP, GB2312, GBK, GB18030,
 * Big5, EUC-KR...), those the Java runtime has.
 */
public final class SBChSCJK
{
	private SBChSCJK()
	{
	}

	private static boolean Initialized;

	public static synchronized void initialize()
	{
		if (Initialized)
			return;
		Initialized = true;
		for (Charset cs : Charset.availableCharsets().values())
		{
			String name = cs.name().toUpperCase();
			// the Unicode ones are set up by SBChSConv
			if (name.contains("UTF") || name.equals("CESU-8"))
				continue;
			if (cs.canEncode() && cs.newEncoder().maxBytesPerChar() > 1.0f)
				SBChSConv.registerJavaCharset(cs);
		}
	}
}
