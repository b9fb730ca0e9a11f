package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.system;

public final class SBAS2
{
    /**
     * True when a name holds any char outside '!', '#'..'[' and ']'..'~', for example a space.
     * Null, empty, or names already starting and ending with '"' give false without any scan.
     */
    public static final boolean as2NameNeedsQuoting(String AS2Name)
    {
        boolean result = false;
        int L = 0;
        int I = 0;
        result = false;
        L = (AS2Name == null) ? 0 : AS2Name.length();
        if (L != 0 && ((AS2Name.charAt(0)) != '\"' || (AS2Name.charAt(L - 1)) != '\"'))
        {
            for (I = 1; I <= L; I++)
            {
                // Only the low 8 bits of each char are tested.
                int C = system.fpc_uchar_to_char(AS2Name.charAt(I - 1)) & 0xff;
                // printable ASCII other than space, '"' and '\' may stay unquoted
                if (C != '!' && !(C >= '#' && C <= '[') && !(C >= ']' && C <= '~'))
                {
                    result = true;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Trims, drops one leading and one trailing '"', then removes the backslash from each
     * backslash-quote or backslash-backslash pair. A backslash before any other char, or at the
     * end, stays.
     */
    public static final String dequoteAS2Name(String Value)
    {
        String result = "";
        int I = 0;
        result = SBStrUtils.stringTrim(Value);
        if (((result == null) ? 0 : result.length()) != 0)
        {
            if ((result.charAt(0)) == '\"')
                result = SBStrUtils.stringRemove(result, 1, 1);

            if (((result == null) ? 0 : result.length()) != 0 && (result.charAt(((result == null) ? 0 : result.length()) - 1)) == '\"')
                result = SBStrUtils.stringRemove(result, (result == null) ? 0 : result.length(), 1);

            for (I = 1; I <= ((result == null) ? 0 : result.length()); I++)
            {
                if ((result.charAt(I - 1)) == '\\')
                {
                    if (((result == null) ? 0 : result.length()) > I)
                    {
                        switch ((system.fpc_uchar_to_char(result.charAt(I))))
                        {
                            case '\"':

                            case '\\':
                                result = SBStrUtils.stringRemove(result, I, 1);
                                break;

                        }
                    }

                }

            }

        }

        return result;
    }

    /**
     * Null comes back as null. A '"' or '\' is escaped only when it is not first and not already
     * after a backslash, then the whole is wrapped in quotes. For example, a"b becomes "a\"b".
     */
    public static final String quoteAS2Name(String AS2Name)
    {
        String result = "";
        int I = 0;
        result = AS2Name;
        if (as2NameNeedsQuoting(AS2Name))
        {
            for (I = 1; I <= ((result == null) ? 0 : result.length()); I++)
            {
                if ((result.charAt(I - 1)) == '\"' && I > 1 && (result.charAt(I - 1 - 1)) != '\\' || (result.charAt(I - 1)) == '\\' && I > 1 && (result.charAt(I - 1 - 1)) != '\\')
                {
                    String[] ResultHolder = new String[] { result };
                    system.Insert("\\", ResultHolder, I);
                    result = ResultHolder[0];
                    // Skips the char just shifted right by the insert so it is not examined twice.
                    I++;
                }

            }

            result = "\"" + result + "\"";
        }

        return result;
    }

    public static final boolean validAS2Name(String Name)
    {
        boolean result = false;
        int I = 0;
        int L = 0;
        L = (Name == null) ? 0 : Name.length();
        // Valid means 1 to 128 chars, each low byte from space through '~'.
        if (L >= 1 && L <= 128)
        {
            result = true;
            for (I = 1; I <= L; I++)
            {
                int C = system.fpc_uchar_to_char(Name.charAt(I - 1)) & 0xff;
                if (C < ' ' || C > '~')
                {
                    result = false;
                    return result;
                }

            }

        }
        else
            result = false;

        return result;
    }

    static final String as2VersionToStr(TSBAS2Version Version)
    {
        String result = "";
        // Ordinals 0, 1, 2 map to "1.0", "1.1", "1.2". Any other ordinal yields an empty string.
        switch (Version.fpcOrdinal())
        {
            case 0:
                result = "1.0";
                break;

            case 1:
                result = "1.1";
                break;

            case 2:
                result = "1.2";
                break;

            default:
                result = SBStrUtils.EmptyString;
                break;

        }

        return result;
    }

    /**
     * On false the slot still holds as2Ver10, so callers must check the result. Matching is exact
     * with no trimming.
     */
    static final boolean tryStrToAS2Version(String S, TSBAS2Version []Version)
    {
        Version[0] = TSBAS2Version.as2Ver10;
        boolean result = false;
        result = true;
        if (SBStrUtils.stringEquals(S, "1.0"))
            Version[0] = TSBAS2Version.as2Ver10;
        else
            if (SBStrUtils.stringEquals(S, "1.1"))
                Version[0] = TSBAS2Version.as2Ver11;
            else
                if (SBStrUtils.stringEquals(S, "1.2"))
                    Version[0] = TSBAS2Version.as2Ver12;
                else
                    result = false;

        return result;
    }

}
