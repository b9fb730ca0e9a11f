/*
 * Implements a case-insensitive collation by lowering both arguments with SBStrUtils.stringToLower
 * before each comparison, search, prefix test or suffix test. Each operation then hands off to the
 * matching SBStrUtils or String routine.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;

/**
 * A collation named "i;unicode-casemap". All operations compare the strings in lower case.
 */
public class TElWebDAVUnicodeCollation extends TElWebDAVCollation 
{

    public TElWebDAVUnicodeCollation()
    {
        super();
        super.FName = "i;unicode-casemap"; //$NON-NLS-1$
    }

    @Override
	public void Destroy()
    {
        super.Destroy();
    }

    @Override
	public int compare(final String S1, final String S2)
    {
        // The sign follows String.compareTo on the lowered strings; for example, "ABC" against
        // "abd" compares "abc" with "abd" and gives a negative number.
        int result;
        result = 0;
        // Both strings are compared in lower case as Unicode text, without conversion to ANSI.
        result = SBStrUtils.stringToLower(S1).compareTo(SBStrUtils.stringToLower(S2));
        return result;
    }

    @Override
	public boolean startsWith(final String S, final String SubS)
    {
        boolean result;
        result = false;
        result = SBStrUtils.stringStartsWith(SBStrUtils.stringToLower(S), SBStrUtils.stringToLower(SubS));
        return result;
    }

    @Override
	public boolean endsWith(final String S, final String SubS)
    {
        boolean result;
        result = false;
        result = SBStrUtils.stringEndsWith(SBStrUtils.stringToLower(S), SBStrUtils.stringToLower(SubS));
        return result;
    }

    /**
     * This overload takes two strings and does not override Object.equals.
     */
    @Override
	public boolean equals(final String S1, final String S2)
    {
        boolean result;
        result = false;
        result = SBStrUtils.stringEquals(SBStrUtils.stringToLower(S1), SBStrUtils.stringToLower(S2));
        return result;
    }

    @Override
	public int indexOf(String S, String SubS)
    {
        int result;
        result = 0;
        // The index is found in the lowered copy of S, not in S itself.
        result = SBStrUtils.stringIndexOf(SBStrUtils.stringToLower(S), SBStrUtils.stringToLower(SubS));
        return result;
    }
}
