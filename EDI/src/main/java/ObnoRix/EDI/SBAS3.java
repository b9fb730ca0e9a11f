package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.system;

public final class SBAS3
{
    /**
     * True when a name holds any char outside '!', '#'..'[' and ']'..'~', for example a space.
     * Null, empty, or names already starting and ending with '"' return false without scanning.
     */
    public static final boolean as3NameNeedsQuoting(String AS3Name)
    {
        boolean result = false;
        int L = 0;
        int I = 0;
        result = false;
        L = (AS3Name == null) ? 0 : AS3Name.length();
        if (L != 0 && ((AS3Name.charAt(0)) != '\"' || (AS3Name.charAt(L - 1)) != '\"'))
        {
            for (I = 1; I <= L; I++)
            {
                // Only the low 8 bits of each char are tested.
                int C = system.fpc_uchar_to_char(AS3Name.charAt(I - 1)) & 0xff;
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
     * Trims, removes one leading and one trailing '"', then drops the backslash from each
     * backslash-quote or backslash-backslash pair. A backslash before any other char, or at the
     * end, is kept.
     */
    public static final String dequoteAS3Name(String Value)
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
     * Null is returned as null. A '"' or '\' is escaped only when it is not first and not already
     * preceded by a backslash, and the result is wrapped in quotes. For example, a"b becomes
     * "a\"b".
     */
    public static final String quoteAS3Name(String AS3Name)
    {
        String result = "";
        int I = 0;
        result = AS3Name;
        if (as3NameNeedsQuoting(AS3Name))
        {
            for (I = 1; I <= ((result == null) ? 0 : result.length()); I++)
            {
                if ((result.charAt(I - 1)) == '\"' && I > 1 && (result.charAt(I - 1 - 1)) != '\\' || (result.charAt(I - 1)) == '\\' && I > 1 && (result.charAt(I - 1 - 1)) != '\\')
                {
                    String[] ResultHolder = new String[] { result };
                    system.Insert("\\", ResultHolder, I);
                    result = ResultHolder[0];
                    // Steps past the char the insert pushed right so it is not checked again.
                    I++;
                }

            }

            result = "\"" + result + "\"";
        }

        return result;
    }

    public static final boolean validAS3Name(String Name)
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

    static final String as3VersionToStr(TSBAS3Version Version)
    {
        String result = "";
        // Ordinals 0, 1, 2 give "1.0", "1.1", "1.2". Other ordinals give an empty string.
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
     * On false the slot still holds as3Ver10, so callers must check the result. Matching is exact
     * with no trimming.
     */
    static final boolean tryStrToAS3Version(String S, TSBAS3Version []Version)
    {
        Version[0] = TSBAS3Version.as3Ver10;
        boolean result = false;
        result = true;
        if (SBStrUtils.stringEquals(S, "1.0"))
            Version[0] = TSBAS3Version.as3Ver10;
        else
            if (SBStrUtils.stringEquals(S, "1.1"))
                Version[0] = TSBAS3Version.as3Ver11;
            else
                if (SBStrUtils.stringEquals(S, "1.2"))
                    Version[0] = TSBAS3Version.as3Ver12;
                else
                    result = false;

        return result;
    }

}
