package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.system;

/**
 * Collation registered as i;ascii-casemap.
 */
public class TElWebDAVAsciiCollation extends TElWebDAVCollation 
{
	
	/** 
	 * Creates an instance of an ASCII case-mapping string collation
	 * 
	 */
	public TElWebDAVAsciiCollation()
	{
		super();
		FName = "i;ascii-casemap";
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
	
	/** 
	 * Compares 2 strings
	 * 
	 * @param S1 the First string to compare
	 * @param S2 the Second string to compare
	 * @return int -
	 */
	@Override
	public int compare(String S1, String S2)
	{
		int result = 0;
		// Both strings are converted with code page argument 0 before the case-insensitive
		// compareText. Only compare does this conversion.
		result = SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(S1, (short)0), system.fpc_unicodestr_to_ansistr(S2, (short)0));
		return result;
	}
	
	/** 
	 * Returns true if the first string starts with the second string
	 * 
	 * @param S the string to check
	 * @param SubS the prefix to look for
	 * @return boolean -
	 */
	@Override
	public boolean startsWith(String S, String SubS)
	{
		boolean result = false;
		// startsWith, endsWith, equals and indexOf delegate to the SBStrUtils helpers with A..Z
		// mapped to a..z, as compare does.
		result = SBStrUtils.stringStartsWith(SBStrUtils.lowerCase(S), SBStrUtils.lowerCase(SubS));
		return result;
	}
	
	/** 
	 * Returns true if the first string ends with the second string
	 * 
	 * @param S the string to check
	 * @param SubS the suffix to look for
	 * @return boolean -
	 */
	@Override
	public boolean endsWith(String S, String SubS)
	{
		boolean result = false;
		result = SBStrUtils.stringEndsWith(SBStrUtils.lowerCase(S), SBStrUtils.lowerCase(SubS));
		return result;
	}
	
	/** 
	 * Returns true if strings are equal
	 * 
	 * @param S1 the first string
	 * @param S2 the second string
	 * @return boolean -
	 */
	@Override
	public boolean equals(String S1, String S2)
	{
		boolean result = false;
		result = SBStrUtils.stringEquals(SBStrUtils.lowerCase(S1), SBStrUtils.lowerCase(S2));
		return result;
	}
	
	/** 
	 * Returns the index of the SubS
	 * 
	 * @param S the string to search in
	 * @param SubS the string to look for
	 * @return int -
	 */
	@Override
	public int indexOf(String S, String SubS)
	{
		int result = 0;
		result = SBStrUtils.stringIndexOf(SBStrUtils.lowerCase(S), SBStrUtils.lowerCase(SubS));
		return result;
	}
}
