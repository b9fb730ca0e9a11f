package ObnoRix.Base;

import java.nio.charset.Charset;

/**
 * The 8-bit code pages (ISO 8859, Windows, DOS, KOI8, EBCDIC...), those the Java runtime has.
 */
public final class SBChSConvCharsets
{
	private SBChSConvCharsets()
	{
	}

	private static boolean Initialized;

	public static synchronized void initialize()
	{
		if (Initialized)
			return;
		Initialized = true;
		for (Charset cs : Charset.availableCharsets().values())
			if (cs.canEncode() && cs.newEncoder().maxBytesPerChar() == 1.0f)
				SBChSConv.registerJavaCharset(cs);
	}
}
