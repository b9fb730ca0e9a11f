/*
 * Supplies the TElWebDAVCollation operations under the name "i;octet", which the constructor
 * writes into the inherited FName. Each method hands its two strings to a single SBUtils or
 * SBStrUtils helper and returns that helper's answer as it is. Matching, ordering and the value
 * indexOf gives when nothing is found therefore all follow those helpers.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElWebDAVOctetCollation extends TElWebDAVCollation 
{

	public int compare(String S1, String S2)
	{
		int result = 0;
		// compare orders the strings exactly, unit by unit, without any conversion. The
		// other methods pass the strings to the helpers unchanged.
		result = SBUtils.compareStr(S1, S2);
		return result;
	}

	public boolean startsWith(String S, String SubS)
	{
		boolean result = false;
		result = SBStrUtils.stringStartsWith(S, SubS);
		return result;
	}

	public boolean endsWith(String S, String SubS)
	{
		boolean result = false;
		result = SBStrUtils.stringEndsWith(S, SubS);
		return result;
	}

	public boolean equals(String S1, String S2)
	{
		boolean result = false;
		result = SBStrUtils.stringEquals(S1, S2);
		return result;
	}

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
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	public TElWebDAVOctetCollation()
	{
		super.FName = "i;octet";
	}
	
	public void Destroy()
	{
		super.Destroy();
	}
	
}
