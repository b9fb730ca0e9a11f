/*
 * Helpers for DomainKeys-style mail signatures: status and error code constants, small string,
 * number and date conversions, and a parser that fills a TElDKSignature from the tags of a
 * signature header field. parseSignature reads each tag through extractParamValue, which takes the
 * tag from the field's parameters or from a "name=value" field value. It uses trimWhitespace to
 * strip the signature data before base64 decoding. sameDomainOrSubdomain compares domains after
 * lowercasing, and matchMail tests the part before '@' against a mask. Strings and arrays are
 * passed through one-element holder arrays so the runtime routines can replace them.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.system;

public final class SBDomainKeys
{

    /**
     * Algorithm, canonicalization, hash and query-type codes; several share the value 0 because
     * each belongs to its own set, e.g. parseSignature stores 1 (dkSHA256) for "rsa-sha256" and 1
     * (dkRelaxed) for "relaxed".
     */
    public static final short dkRSA = 0;
    public static final short dkSimple = 0;
    public static final short dkRelaxed = 1;
    public static final short dkSHA1 = 0;
    public static final short dkSHA256 = 1;
    public static final short dkDNS = 0;
    /**
     * Verification status codes, numbered 0 to 11 without gaps.
     */
    public static final short dkNone = 0;
    public static final short dkGood = 1;
    public static final short dkBad = 2;
    public static final short dkNoKey = 3;
    public static final short dkRevoked = 4;
    public static final short dkNoSignature = 5;
    public static final short dkBadFormat = 6;
    public static final short dkNonParticipant = 7;
    public static final short dkExpired = 8;
    public static final short dkNotExact = 9;
    public static final short dkBadGranularity = 10;
    public static final short dkUnknown = 11;
    public static final short dkvHeaders = 0;
    public static final short dkvBody = 1;
    public static final short dkvSender = 0;
    public static final short dkvAuthor = 1;
    /**
     * Result codes, each group starting at 0 for success; parseSignature returns the verifier
     * codes.
     */
    public static final byte SB_DK_DNS_ERROR_SUCCESS = (byte)0;
    public static final byte SB_DK_DNS_ERROR_NODATA = (byte)1;
    public static final byte SB_DK_DNS_ERROR_NOPARAMS = (byte)2;
    public static final byte SB_DK_DNS_ERROR_NOKEY = (byte)3;
    public static final byte SB_DK_DNS_ERROR_INVALID_KEYTYPE = (byte)4;
    public static final byte SB_DK_DNS_ERROR_INVALID_KEYDATA = (byte)5;
    public static final byte SB_DK_SIGNER_ERROR_SUCCESS = (byte)0;
    public static final byte SB_DK_SIGNER_ERROR_INVALID_STATE = (byte)1;
    public static final byte SB_DK_SIGNER_ERROR_INVALID_HEADER = (byte)2;
    public static final byte SB_DK_SIGNER_ERROR_EMPTY_HEADER = (byte)3;
    public static final byte SB_DK_SIGNER_ERROR_INVALID_SENDER = (byte)4;
    public static final byte SB_DK_SIGNER_ERROR_SEVERAL_SENDERS = (byte)5;
    public static final byte SB_DK_SIGNER_ERROR_NO_DOMAIN = (byte)6;
    public static final byte SB_DK_SIGNER_ERROR_NO_AUTHOR = (byte)7;
    public static final byte SB_DK_SIGNER_ERROR_NO_PRIVATE_KEY = (byte)8;
    public static final byte SB_DK_SIGNER_ERROR_NO_SELECTOR = (byte)9;
    public static final byte SB_DK_SIGNER_ERROR_FAILURE = (byte)10;
    public static final byte SB_DK_VERIFIER_ERROR_SUCCESS = (byte)0;
    public static final byte SB_DK_VERIFIER_ERROR_INVALID_STATE = (byte)1;
    public static final byte SB_DK_VERIFIER_ERROR_INVALID_HEADER = (byte)2;
    public static final byte SB_DK_VERIFIER_ERROR_NO_ADDRESS = (byte)3;
    public static final byte SB_DK_VERIFIER_ERROR_NO_SIGNATURE = (byte)4;
    public static final byte SB_DK_VERIFIER_ERROR_INVALID_FORMAT = (byte)5;
    public static final byte SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM = (byte)6;
    public static final byte SB_DK_VERIFIER_ERROR_FAILURE = (byte)7;
    public static final byte SB_DK_VERIFIER_ERROR_DOMAIN_MISMATCH = (byte)8;
    public static final byte SB_DK_VERIFIER_ERROR_INVALID_TIMESTAMP = (byte)9;
    public static final byte SB_DK_VERIFIER_ERROR_SIGNATURE_EXPIRED = (byte)10;
    public static final String SDKInvalidPrivateKey = "Invalid private key";
    public static final String SDKInvalidSignerState = "Cannot change property value in the current state";
    public static final String SDKCannotGenerateKey = "Cannot generate DNS key";
    /**
     * Character code 59, the terminator that trimWhitespace stops at.
     */
    static char WS_SEMICOLON = 59;

    /**
     * Resizes the array held in Arr[0] and stores the resized array back into the same holder
     * slot.
     */
    static final void setLength(TElDKSignature Arr[][], int aLength)
    {
        Arr[0] = (TElDKSignature[])system.fpc_setlength_dynarr_generic(Arr[0], new TElDKSignature[aLength], false, true);
    }

    /**
     * Date.getYear counts from 1900, so the offset gives the calendar year, e.g. 125 becomes 2025.
     */
    static final int yearOf(Date TD)
    {
        int result = 0;
        result = TD.getYear() + 1900;
        return result;
    }

    /**
     * Consumes one character per pass until the string is empty, so "1F" gives (0<<4)+1 = 1, then
     * (1<<4)+15 = 31.
     */
    static final int hexToInt(String Hex)
    {
        int result = 0;
        result = 0;
        do
        {
            if((Hex == null ? 0 : Hex.length()) == 0)
                break;
            // a minus sign negates the value accumulated so far
            if(Hex.charAt(0) != 45)
                result = (result << 4) + SBMath.hexToDecDigit(Hex.charAt(0));
            else
                result = -result;
            // Drops the first character; the remaining text is processed on the next pass.
            Hex = SBStrUtils.stringSubstring(Hex, 2, Hex == null ? 0 : Hex.length());
        } while(true);
        return result;
    }

    /**
     * An empty or null string yields true; once a non-digit is seen the result stays false, so
     * "12a" and "a12" both give false.
     */
    static final boolean isNumeric(String S)
    {
        boolean result = false;
        result = true;
        int i = 1;
        for(int j = S == null ? 0 : S.length(); i <= j; i++)
            if(!result || S.charAt(i - 1) < 48 || S.charAt(i - 1) > 57)
                result = false;
            else
                result = true;

        return result;
    }

    /**
     * Measures the time since the epoch Date(0) in OLE Automation days and scales by 86400 seconds
     * per day, rounding to the nearest second; one day after the epoch gives 86400.
     */
    static final int getSecondsCount(Date NewTime)
    {
        double Start;
        double Delta;
        Start = SBUtils.dateTimeToOADate(new Date(0L));
        Delta = SBUtils.dateTimeToOADate(NewTime) - Start;
        return (int)system.fpc_round_real(86400D * Delta);
    }

    /**
     * The mask reads Seconds as an unsigned 32-bit count, so -1 adds 4294967295 seconds to the
     * epoch.
     */
    static final Date getDateTimeFromSecondsCount(int Seconds)
    {
        Date result = null;
        result = new Date(0L);
        result = SBUtils.addSeconds(result, Seconds & 0xffffffffL);
        return result;
    }

    static final String removeWhiteSpaces(String S)
    {
        String result = "";
        char c;
        boolean prevSpace;
        result = "";
        prevSpace = false;
        if((S == null ? 0 : S.length()) > 0)
        {
            int i = 1;
            for(int l = S == null ? 0 : S.length(); i <= l; i++)
            {
                c = S.charAt(i - 1);
                // tab, line feed and carriage return are treated as spaces
                int code = (system.fpc_uchar_to_char(c) & 0xff) - 9;
                if(code == 0 || code == 1 || code == 4)
                    c = ' ';
                if(c == ' ')
                {
                    // collapse runs of spaces into one
                    if(!prevSpace)
                    {
                        prevSpace = true;
                        String as[] = new String[1];
                        system.fpc_initialize_array_unicodestring(as, 0);
                        String as1[] = as;
                        as[0] = result;
                        system.fpc_unicodestr_concat(as1, result, system.fpc_uchar_to_unicodestr(c));
                        result = as1[0];
                    }
                    continue;
                }
                String as2[] = new String[1];
                system.fpc_initialize_array_unicodestring(as2, 0);
                String as3[] = as2;
                as2[0] = result;
                system.fpc_unicodestr_concat(as3, result, system.fpc_uchar_to_unicodestr(c));
                result = as3[0];
                prevSpace = false;
            }

            // Only the trailing space is trimmed, so "\ta  b\r\n" becomes " a b" with its single
            // leading space kept.
            result = SBStrUtils.trimRight(result);
        }
        return result;
    }

    /**
     * Domain may be a full address; only the text after '@' is compared. With Exact false, a
     * longer name that ends in "." plus the domain also matches.
     */
    static final boolean sameDomainOrSubdomain(String Subdomain, String Domain, boolean Exact)
    {
        boolean result = false;
        Domain = SBStrUtils.stringToLower(Domain);
        if(SBStrUtils.stringIndexOf(Domain, '@') >= 1)
            Domain = SBStrUtils.stringSubstring(Domain, SBStrUtils.stringIndexOf(Domain, '@') + 1, Domain == null ? 0 : Domain.length());
        Subdomain = SBStrUtils.stringToLower(Subdomain);
        // The runtime compare returns 0 when the strings are equal.
        if(system.fpc_unicodestr_compare_equal(Domain, Subdomain) != 0)
            result = false;
        else
            result = true;
        if(!result && !Exact)
        {
            // Subdomain must end with "." + Domain
            int i = (Subdomain == null ? 0 : Subdomain.length()) - (Domain == null ? 0 : Domain.length());
            String s = "";
            String as[] = new String[1];
            system.fpc_initialize_array_unicodestring(as, 0);
            String as1[] = as;
            as[0] = s;
            system.fpc_unicodestr_concat(as1, ".", Domain);
            if(i < 1 || i != SBStrUtils.stringIndexOf(Subdomain, as1[0]))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Returns false when Domain holds no '@'; otherwise only the part before '@' is tested against
     * Mask.
     */
    static final boolean matchMail(String Mask, String Domain)
    {
        boolean result = false;
        result = false;
        if(SBStrUtils.stringIndexOf(Domain, '@') >= 1)
        {
            Domain = SBStrUtils.stringSubstring(Domain, 1, SBStrUtils.stringIndexOf(Domain, '@') - 1);
            result = SBStrUtils.filenameMatchesMask(Domain, Mask, false);
        }
        return result;
    }

    /**
     * Returns the trimmed tag value, or an empty string when the tag is found neither as a
     * parameter nor as a prefix of the field value.
     */
    static final String extractParamValue(TElMessageHeaderField Field, String Name)
    {
        String result = "";
        if(!Field.paramExists(Name))
        {
            // the value itself may have the form "name=value"
            result = SBStrUtils.stringTrim(Field.getValue());
            String as[] = new String[1];
            system.fpc_initialize_array_unicodestring(as, 0);
            String as1[] = as;
            as[0] = Name;
            system.fpc_unicodestr_concat(as1, Name, "=");
            Name = as1[0];
            // The prefix test ignores case; for Name "b=" and value "b=abc" the text after the
            // prefix, "abc", is returned.
            if(!result.regionMatches(true, 0, Name, 0, Name.length()))
                result = "";
            else
                result = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(result, (Name == null ? 0 : Name.length()) + 1));
        } else
        {
            result = SBStrUtils.stringTrim(Field.getParamValue(Name));
        }
        return result;
    }

    /**
     * Returns 0 on success or a verifier error code; on an early return, fields set before the
     * failing tag keep their new values.
     */
    static final int parseSignature(TElMessageHeaderField Field, TElDKSignature Signature)
    {
        TSBDomainKeysParseSignatureVars nestedVars = new TSBDomainKeysParseSignatureVars();
        String s = "";
        String s1 = "";
        int result = 0;
        int size = 0;
        int slashPos = 0;
        s = extractParamValue(Field, "a");
        // A missing "a" tag defaults to "rsa-sha1"; any value other than rsa-sha1 or rsa-sha256 is
        // rejected.
        if(SBStrUtils.stringIsEmpty(s))
            s = "rsa-sha1";
        if(system.fpc_unicodestr_compare_equal(s, "rsa-sha1") != 0)
        {
            if(system.fpc_unicodestr_compare_equal(s, "rsa-sha256") != 0)
            {
                result = SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM;
                return result;
            }
            Signature.FDigestAlgorithm = 1;
            Signature.FSignatureAlgorithm = 0;
        } else
        {
            Signature.FDigestAlgorithm = 0;
            Signature.FSignatureAlgorithm = 0;
        }
        s = extractParamValue(Field, "b");
        if(!SBStrUtils.stringIsEmpty(s))
        {
            s = trimWhitespace(nestedVars, s);
            size = s == null ? 0 : s.length();
            // The buffer is first sized to the encoded length, which is always enough for the
            // decoded bytes, then cut to the decoded size that base64Decode writes back into
            // sizeRef.
            byte data[][] = new byte[1][];
            system.fpc_initialize_array_dynarr(data, 0);
            data[0] = Signature.FData;
            SBUtils.setLength(data, size);
            Signature.FData = data[0];
            byte encoded[] = SBUtils.getBytesASCIIStr(s);
            byte decoded[][] = new byte[1][];
            system.fpc_initialize_array_dynarr(decoded, 0);
            decoded[0] = Signature.FData;
            int sizeRef[] = new int[1];
            sizeRef[0] = size;
            int decodeResult = SBEncoding.base64Decode(encoded, decoded, sizeRef);
            Signature.FData = decoded[0];
            size = sizeRef[0];
            if(decodeResult != 0)
            {
                // On a decode failure the data is emptied so no partial signature is kept.
                byte cleared[][] = new byte[1][];
                system.fpc_initialize_array_dynarr(cleared, 0);
                cleared[0] = Signature.FData;
                SBUtils.setLength(cleared, 0);
                Signature.FData = cleared[0];
                result = SB_DK_VERIFIER_ERROR_INVALID_FORMAT;
                return result;
            } else
            {
                byte trimmed[][] = new byte[1][];
                system.fpc_initialize_array_dynarr(trimmed, 0);
                trimmed[0] = Signature.FData;
                SBUtils.setLength(trimmed, size);
                Signature.FData = trimmed[0];
            }
        } else
        {
            result = SB_DK_VERIFIER_ERROR_INVALID_FORMAT;
            return result;
        }
        s = extractParamValue(Field, "c");
        if(!SBStrUtils.stringIsEmpty(s))
        {
            // Without a slash, or with one at the very start, the whole value is the header method
            // and the body method defaults to "simple", e.g. "relaxed" gives relaxed/simple.
            if((slashPos = SBStrUtils.stringIndexOf(s, '/')) < 1)
                s1 = "simple";
            else
            {
                s1 = SBStrUtils.stringSubstring(s, slashPos + 1, s == null ? 0 : s.length());
                s = SBStrUtils.stringSubstring(s, 1, slashPos - 1);
            }
            if(s.compareToIgnoreCase("simple") != 0)
            {
                if(s.compareToIgnoreCase("relaxed") != 0)
                {
                    result = SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM;
                    return result;
                }
                Signature.FHCanonicalization = 1;
            } else
            {
                Signature.FHCanonicalization = 0;
            }
            if(s1.compareToIgnoreCase("simple") != 0)
            {
                if(s1.compareToIgnoreCase("relaxed") != 0)
                {
                    result = SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM;
                    return result;
                }
                Signature.FBCanonicalization = 1;
            } else
            {
                Signature.FBCanonicalization = 0;
            }
        } else
        {
            // Unlike "a" and "q", a missing "c" tag is a format error here.
            result = SB_DK_VERIFIER_ERROR_INVALID_FORMAT;
            return result;
        }
        // The header list is stored as written, without validation.
        Signature.FHeaderFields = extractParamValue(Field, "h");
        s = extractParamValue(Field, "q");
        // Only the "dns/txt" query method is accepted; a bare "dns" is read as dns/txt.
        if(SBStrUtils.stringIsEmpty(s))
            s = "dns/txt";
        if((slashPos = SBStrUtils.stringIndexOf(s, '/')) < 1)
            s1 = "txt";
        else
        {
            s1 = SBStrUtils.stringSubstring(s, slashPos + 1, s == null ? 0 : s.length());
            s = SBStrUtils.stringSubstring(s, 1, slashPos - 1);
        }
        if(s.compareToIgnoreCase("dns") != 0)
        {
            result = SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM;
            return result;
        }
        Signature.FQueryType = 0;
        if(s1.compareToIgnoreCase("txt") != 0)
        {
            result = SB_DK_VERIFIER_ERROR_UNKNOWN_ALGORITHM;
            return result;
        }
        Signature.FSelector = extractParamValue(Field, "s");
        // A selector is required because a DNS query needs it to locate the key.
        if(SBStrUtils.stringIsEmpty(Signature.FSelector) && Signature.getQueryType() == 0)
            result = SB_DK_VERIFIER_ERROR_INVALID_FORMAT;
        else
            result = 0;
        return result;
    }

    // drops whitespace and stops after the first semicolon
    public static final String trimWhitespace(TSBDomainKeysParseSignatureVars parseSignatureNestedVars, String S)
    {
        String result = "";
        result = "";
        for(int i = 1; i <= (S == null ? 0 : S.length());)
        {
            if(S.charAt(i - 1) != 9)
                if(S.charAt(i - 1) != 10)
                    if(S.charAt(i - 1) != 13)
                        if(S.charAt(i - 1) != 32)
                            if(S.charAt(i - 1) != 10)
                            {
                                String as[] = new String[1];
                                system.fpc_initialize_array_unicodestring(as, 0);
                                String as1[] = as;
                                as[0] = result;
                                system.fpc_unicodestr_concat(as1, result, system.fpc_uchar_to_unicodestr(S.charAt(i - 1)));
                                result = as1[0];
                            }

            if(S.charAt(i - 1) == WS_SEMICOLON)
                return result;
            i++;
        }

        return result;
    }

}
