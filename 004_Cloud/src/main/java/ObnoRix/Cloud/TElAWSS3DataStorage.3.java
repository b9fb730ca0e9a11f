package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage {

    protected boolean FUseURLEncoding;

    /**
     * Top-level implementation of v4 signature calculation.<br/>
     * <strong>[in]</strong> Headers - the set of headers to use for signature calculation.<br/>
     * <strong>[in]</strong> PayloadHash - hash of the payload data.<br/>
     * <strong>[out]</strong> SignedHeadersIDs - names of the headers that were used in the signature.<br/>
     * Result: the signature. <strong>There are no newlines!</strong>
     */
    protected final String calculateSignatureV4(TElStringList Headers, byte[] PayloadHash, String[] SignedHeadersIDs) {
        // Builds the canonical request from the request line, headers and payload hash and returns
        // the lowercased text form of its hash. If no exception propagates, SignedHeadersIDs[0] is
        // set only on a successful run, so the array needs at least one slot.
        $SBAWSDataStorage$$_fpc_nestedvars$371 nestedVars = new $SBAWSDataStorage$$_fpc_nestedvars$371();
        String result = "";
        int I;
        int J;
        int Idx;
        String S1;
        String Tok;
        String Verb;
        String Uri;
        String CanonicalRequest;
        String UriProto;
        String UriUsername;
        String UriPassword;
        String UriHost;
        String UriPath;
        String UriAnchor;
        String UriPars;
        String HName;
        String HValue;
        String PrevName;
        String PrevHeader;
        String SignedHeaders;
        String PlHash;
        byte[] Buf;
        TElStringTokenizer Tokenizer;
        int UriPort;
        TElStringList List;
        TElStringList AllHeaders;
        TElHashFunction HashFunc;

        S1 = "";
        Tok = "";
        Verb = "";
        Uri = "";
        CanonicalRequest = "";
        UriProto = "";
        UriUsername = "";
        UriPassword = "";
        UriHost = "";
        UriPath = "";
        UriAnchor = "";
        UriPars = "";
        HName = "";
        HValue = "";
        PrevName = "";
        PrevHeader = "";
        SignedHeaders = "";
        PlHash = "";
        Buf = new byte[0];
        Tokenizer = null;
        UriPort = 0;
        List = null;
        AllHeaders = null;
        HashFunc = null;

        try {
            result = "";

            // No headers means there is no request line, so the empty string is returned.
            if ((Headers == null) || (Headers.getCount() < 1))
                return result;

            CanonicalRequest = "";
            // The first entry is read as the request line, "VERB URI ...". Anything after the
            // second space-separated token is ignored.
            S1 = Headers.getString(0);
            Tokenizer = new TElStringTokenizer();
            try {
                Tokenizer.setReturnEmptyTokens(false);
                Tokenizer.setDelimiters(" ");
                Tokenizer.setSourceString(S1);
                String[] VerbOut = new String[] { Verb };
                boolean Found = Tokenizer.getNext(VerbOut);
                Verb = VerbOut[0];
                // A request line without both a verb and a URI gives an empty result.
                if (!Found)
                    return "";
                String[] UriOut = new String[] { Uri };
                Found = Tokenizer.getNext(UriOut);
                Uri = UriOut[0];
                if (!Found)
                    return "";
            } finally {
                // freeAndNil runs in finally, so the tokenizer is released on the early returns
                // too.
                Object[] Ref = new Object[] { Tokenizer };
                SBUtils.freeAndNil(Ref);
                Tokenizer = (TElStringTokenizer) Ref[0];
            }

            CanonicalRequest = CanonicalRequest + Verb + "\n";

            String[] ProtoOut = new String[] { UriProto };
            String[] UsernameOut = new String[] { UriUsername };
            String[] PasswordOut = new String[] { UriPassword };
            String[] HostOut = new String[] { UriHost };
            short[] PortOut = new short[] { (short) UriPort };
            String[] PathOut = new String[] { UriPath };
            String[] AnchorOut = new String[] { UriAnchor };
            String[] ParsOut = new String[] { UriPars };
            SBStrUtils.parseURL(Uri, true, ProtoOut, UsernameOut, PasswordOut, HostOut, PortOut, PathOut, AnchorOut, ParsOut);
            UriProto = ProtoOut[0];
            UriUsername = UsernameOut[0];
            UriPassword = PasswordOut[0];
            UriHost = HostOut[0];
            UriPort = PortOut[0] & 0xffff;
            UriPath = PathOut[0];
            UriAnchor = AnchorOut[0];
            UriPars = ParsOut[0];
            if (UriPath == null)
                J = 0;
            else
                J = UriPath.length();
            // An empty path is signed as "/".
            if (J == 0)
                UriPath = "/";
            // Decoding before encoding keeps a path that arrives already encoded from being
            // encoded twice.
            if (FUseURLEncoding) {
                UriPath = SBEncoding.urlDecode(UriPath, false);
                UriPath = SBEncoding.urlEncode(UriPath, "", false);
            }
            CanonicalRequest = CanonicalRequest + UriPath + "\n";

            // Prepare sorted URI params into a string
            if (UriPars == null)
                J = 0;
            else
                J = UriPars.length();
            if (J > 0) {
                if (SBStrUtils.stringStartsWith(UriPars, "?"))
                    UriPars = SBStrUtils.stringSubstring(UriPars, 2);
                List = new TElStringList();
                try {
                    Tokenizer = new TElStringTokenizer();
                    try {
                        Tokenizer.setReturnEmptyTokens(false);
                        Tokenizer.setDelimiters("&");
                        Tokenizer.setSourceString(UriPars);
                        Tokenizer.getAll(List);
                    } finally {
                        Object[] Ref = new Object[] { Tokenizer };
                        SBUtils.freeAndNil(Ref);
                        Tokenizer = (TElStringTokenizer) Ref[0];
                    }
                    // Parameters are sorted as whole "name=value" strings, before any "=" is added
                    // by formatUriParameter.
                    List.sort();
                    S1 = "";
                    for (I = 0; I < List.getCount() - 1; I++) {
                        S1 = S1 + $calculateSignatureV4$1376$formatUriParameter(nestedVars, List.getString(I)) + "&";
                    }
                    S1 = S1 + $calculateSignatureV4$1376$formatUriParameter(nestedVars, List.getString(List.getCount() - 1));
                    UriPars = S1;
                } finally {
                    Object[] Ref = new Object[] { List };
                    SBUtils.freeAndNil(Ref);
                    List = (TElStringList) Ref[0];
                }
            }
            CanonicalRequest = CanonicalRequest + UriPars + "\n";

            AllHeaders = new TElStringList();
            try {
                I = 1;
                while (I <= Headers.getCount() - 1) {
                    String[] NameOut = new String[] { "" };
                    String[] ValueOut = new String[] { "" };
                    // Header lines without ':' are left out of both the canonical headers and the
                    // signed header list.
                    boolean Split = SBStrUtils.stringSplitPV(Headers.getString(I), NameOut, ValueOut, ':');
                    HName = NameOut[0];
                    HValue = ValueOut[0];
                    if (Split) {
                        HName = SBStrUtils.lowerCase(SBStrUtils.stringTrim(HName));
                        HValue = SBStrUtils.stringTrim(HValue);
                        if (HValue == null)
                            J = 0;
                        else
                            J = HValue.length();
                        if (J > 0) {
                            J = system.fpc_uchar_to_char(HValue.charAt(0)) & 0xff;
                            // quoted values are kept as they are
                            if ((J != 34) && (J != 39))
                                HValue = $calculateSignatureV4$1376$eliminateWhitespace(nestedVars, HValue);
                        }
                        // The 4-digit hex index tag, e.g. "host[0002]:bucket" for I = 2, makes
                        // sorting keep the original order among headers with the same name. The
                        // tag is cut off again below.
                        Tok = HName + "[" + SBUtils.intToHex(I, 4) + "]:" + HValue;
                        AllHeaders.add(Tok);
                    }
                    I += 1;
                }
                AllHeaders.sort();
                PrevName = "";
                PrevHeader = "";
                SignedHeaders = "";
                for (I = 0; I < AllHeaders.getCount(); I++) {
                    Tok = AllHeaders.getString(I);
                    String[] NameOut = new String[] { "" };
                    String[] ValueOut = new String[] { "" };
                    boolean Split = SBStrUtils.stringSplitPV(AllHeaders.getString(I), NameOut, ValueOut, ':');
                    HName = NameOut[0];
                    HValue = ValueOut[0];
                    if (Split) {
                        Idx = SBStrUtils.stringIndexOf(HName, '[');
                        // Drops the "[xxxx]" tag, leaving only the lowercased header name.
                        HName = SBStrUtils.stringSubstring(HName, 1, Idx - 1);
                        // Consecutive entries with the same name merge into one line. "a:1" and
                        // "a:2" become "a:1,2", and the name is listed once in SignedHeaders.
                        if (SBUtils.compareStr(HName, PrevName) != 0) {
                            if (PrevHeader == null)
                                J = 0;
                            else
                                J = PrevHeader.length();
                            if (J > 0)
                                CanonicalRequest = CanonicalRequest + PrevHeader + "\n";
                            PrevHeader = HName + ":" + HValue;
                            PrevName = HName;
                            SignedHeaders = SignedHeaders + HName + ";";
                        } else
                            PrevHeader = PrevHeader + "," + HValue;
                    }
                }
                if (PrevHeader == null)
                    J = 0;
                else
                    J = PrevHeader.length();
                if (J > 0)
                    CanonicalRequest = CanonicalRequest + PrevHeader + "\n";
                // The extra newline ends the header block, leaving a blank line before the signed
                // header list.
                CanonicalRequest = CanonicalRequest + "\n";

                if (SignedHeaders == null)
                    J = 0;
                else
                    J = SignedHeaders.length();
                if (J > 0)
                    SignedHeaders = SBStrUtils.stringSubstring(SignedHeaders, 0, SignedHeaders.length() - 1);
                CanonicalRequest = CanonicalRequest + SignedHeaders + "\n";

            } finally {
                Object[] Ref = new Object[] { AllHeaders };
                SBUtils.freeAndNil(Ref);
                AllHeaders = (TElStringList) Ref[0];
            }
            SignedHeadersIDs[0] = SignedHeaders;

            // The payload hash enters the canonical request as lowercased text with no trailing
            // newline.
            PlHash = SBStrUtils.lowerCase(SBUtils.binaryToString(PayloadHash));
            CanonicalRequest = CanonicalRequest + PlHash;

            Buf = SBStrUtils.strToUTF8(CanonicalRequest);
            // The canonical request is hashed as UTF-8 bytes with the algorithm identified by
            // 28932 and the default provider.
            HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider) null);
            try {
                HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                Buf = HashFunc.finish();
            } finally {
                Object[] Ref = new Object[] { HashFunc };
                SBUtils.freeAndNil(Ref);
                HashFunc = (TElHashFunction) Ref[0];
            }

            result = SBStrUtils.lowerCase(SBUtils.binaryToString(Buf));
        } catch (Exception e) {
            // Exceptions propagate only when defaultExceptionHandler says so. Otherwise the empty
            // result is returned.
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }

        return result;
    } // calculateSignatureV4

    /**
     * Collapses each run of spaces (code 32) into a single space. "a   b" becomes "a b". Tabs and
     * other whitespace are kept.
     */
    public static final String $calculateSignatureV4$1376$eliminateWhitespace($SBAWSDataStorage$$_fpc_nestedvars$371 parentFrame, String St) {
        String result = "";
        int J;
        boolean LastCharIsSpace;

        result = "";
        LastCharIsSpace = false;
        for (J = 1; J <= ((St == null) ? 0 : St.length()); J++) {
            if (St.charAt(J - 1) != 32) {
                result = result + system.fpc_uchar_to_unicodestr(St.charAt(J - 1));
                LastCharIsSpace = false;
            } else if (!LastCharIsSpace) {
                result = result + system.fpc_uchar_to_unicodestr(St.charAt(J - 1));
                LastCharIsSpace = true;
            } else
                LastCharIsSpace = true;
        }
        return result;
    }

    /**
     * A parameter without '=' gets an empty value appended, so "acl" becomes "acl=". Parameters
     * that already hold '=' are returned unchanged.
     */
    public static final String $calculateSignatureV4$1376$formatUriParameter($SBAWSDataStorage$$_fpc_nestedvars$371 parentFrame, String Par) {
        String result = "";
        if (SBStrUtils.stringIndexOf(Par, '=') >= 1)
            result = Par;
        else
            result = Par + "=";
        return result;
    }


}
