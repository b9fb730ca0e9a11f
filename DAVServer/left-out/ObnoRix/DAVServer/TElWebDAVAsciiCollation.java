/*
 * Implements the i;ascii-casemap collation that DAV filter tests use to compare, match and search
 * strings, delegating every operation to a SBStrUtils routine.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.system;

public class TElWebDAVAsciiCollation extends TElWebDAVCollation
{
	public TElWebDAVAsciiCollation()
	{
		FName = "i;ascii-casemap";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}
	
	@Override
	public int compare(String S1, String S2)
	{
		int result = 0;
	
		// Both strings are converted to single-byte ANSI form before compareText; the other
		// methods pass their strings through unconverted.
		result = SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(S1, (short) 0), system.fpc_unicodestr_to_ansistr(S2, (short) 0));
		return result;
	}
	
	@Override
	public boolean startsWith(String S, String SubS)
	{
		boolean result = false;
	
		result = SBStrUtils.stringStartsWith(S, SubS);
		return result;
	}
	
	@Override
	public boolean endsWith(String S, String SubS)
	{
		boolean result = false;
	
		result = SBStrUtils.stringEndsWith(S, SubS);
		return result;
	}
	
	@Override
	public boolean equals(String S1, String S2)
	{
		boolean result = false;
	
		result = SBStrUtils.stringEquals(S1, S2);
		return result;
	}
	
	@Override
	public int indexOf(String S, String SubS)
	{
		int result = 0;
	
		result = SBStrUtils.stringIndexOf(S, SubS);
		return result;
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {}
}
