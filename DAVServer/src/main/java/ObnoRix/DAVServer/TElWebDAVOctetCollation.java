/*
 * Implements the collation named "i;octet", where every comparison, equality, prefix, suffix and
 * substring test is delegated directly to plain string helpers with no case folding.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElWebDAVOctetCollation extends TElWebDAVCollation
{
    
    public TElWebDAVOctetCollation()
    {
        super();
        // The inherited FName carries this collation's identifier.
        super.FName = "i;octet";
    }

    public void Destroy()
    {
        super.Destroy();
    }

    public int compare(String S1, String S2)
    {
        int result = 0;
        // Both strings are compared exactly, with letter case significant. The result is negative,
        // zero or positive, like a standard comparer.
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
} /*TElWebDAVOctetCollation*/
