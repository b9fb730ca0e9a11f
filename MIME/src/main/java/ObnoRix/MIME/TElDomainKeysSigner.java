package ObnoRix.MIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TLInt;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElDomainKeysSigner extends TElDomainKeysClass {
    protected short FHCanonicalization;
    protected short FBCanonicalization;
    protected TElHashFunction FHashSHA1;
    protected TElHashFunction FHashSHA256;
    protected TElHashFunction FHashSHA1_L;
    protected TElHashFunction FHashSHA256_L;
    protected short FDigestAlgorithm;
    protected String FDomain;
    protected String FUserIdentity;
    protected int FEmptyLines;
    protected boolean FBodyStarted;
    protected TElStringList FHeaderFields;
    protected byte[] FKeyModulus;
    protected byte[] FKeyExponent;
    protected short FQueryType;
    protected String FSelector;
    protected short FSignatureAlgorithm;
    protected TSBDomainKeysSignerState FState;
    protected String FBodyHashLimitString;
    protected TLInt FBodyHashLimit;
    protected TLInt FBodyHashDone;
    protected Date FSignatureExpiration;
    protected boolean FCopiedFields;
    protected TElMessageHeader FParsedHeader;
    static String[][] signAlgorithmNames;
    static String[] canonicalizationNames;
    static String[] queryTypeNames;
    static byte[] asnSha1Prefix;
    static byte[] asnSha256Prefix;

    public final String getBodyHashLimit() {
        String result = "";
        result = FBodyHashLimitString;
        return result;
    }

    public final void setBodyHashLimit(String Data) {
        String S = "";
        TLInt Tmp1 = null;
        TLInt Tmp2 = null;
        int I = 0;
        if (!SBStrUtils.stringIsEmpty(Data)) {
            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = FBodyHashDone;
                SBMath.lInit(tliRef, "0");
                FBodyHashDone = tliRef[0];
            }
            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = FBodyHashLimit;
                SBMath.lInit(tliRef, "0");
                FBodyHashLimit = tliRef[0];
            }
            FBodyHashLimitString = "0";
            int i;
            if (Data == null) i = 0;
            else i = Data.length();
            {
                int i1 = i;
                I = 1;
                if (i1 >= I) {
                    I--;
                    do {
                        ++I;
                        // only decimal digits are accepted
                        if ((Data.charAt(I - 1) < 48) || (Data.charAt(I - 1) > 57))
                            return;
                    } while (i1 > I);
                }
            }

            S = Data;
            {
                TLInt[] tliRef = new TLInt[1];
                SBMath.lCreate(tliRef);
                Tmp1 = tliRef[0];
            }
            {
                TLInt[] tliRef = new TLInt[1];
                SBMath.lCreate(tliRef);
                Tmp2 = tliRef[0];
            }
            while (!SBStrUtils.stringIsEmpty(S)) {
                {
                    TLInt[] tliRef = new TLInt[1];
                    tliRef[0] = Tmp1;
                    SBMath.lInit(tliRef, "A");
                    Tmp1 = tliRef[0];
                }
                {
                    TLInt[] tliRef = new TLInt[1];
                    tliRef[0] = Tmp2;
                    SBMath.lMult(FBodyHashLimit, Tmp1, tliRef);
                    Tmp2 = tliRef[0];
                }
                {
                    TLInt[] tliRef = new TLInt[1];
                    tliRef[0] = Tmp1;
                    SBMath.lInit(tliRef, SBStrUtils.stringSubstring(S, 1, 1));
                    Tmp1 = tliRef[0];
                }
                {
                    TLInt[] tliRef = new TLInt[1];
                    tliRef[0] = FBodyHashLimit;
                    SBMath.lAdd(Tmp2, Tmp1, tliRef);
                    FBodyHashLimit = tliRef[0];
                }
                S = SBStrUtils.stringSubstring(S, 2);
            }
            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = Tmp1;
                SBMath.lDestroy(tliRef);
                Tmp1 = tliRef[0];
            }
            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = Tmp2;
                SBMath.lDestroy(tliRef);
                Tmp2 = tliRef[0];
            }

            FBodyHashLimitString = Data;
        }
    }

    public final void setHeaderCanonicalization(short Value) {
        if (FHCanonicalization != Value) {
            if (FState.fpcOrdinal() != 0)
                throw new EElDomainKeysError("Cannot change property value in the current state");
            FHCanonicalization = Value;
        }

    }

    public final void setBodyCanonicalization(short Value) {
        if (FBCanonicalization != Value) {
            if (FState.fpcOrdinal() != 0)
                throw new EElDomainKeysError("Cannot change property value in the current state");
            FBCanonicalization = Value;
        }

    }

    public final void setDigestAlgorithm(short Value) {
        if (FDigestAlgorithm != Value) {
            if (FState.fpcOrdinal() != 0)
                throw new EElDomainKeysError("Cannot change property value in the current state");
            FDigestAlgorithm = Value;
        }

    }

    public final void setHeaderFields(TElStringList Value) {
        if (FState.fpcOrdinal() == 0)
            FHeaderFields.assign(Value);
        else
            throw new EElDomainKeysError("Cannot change property value in the current state");

    }

    public final void setQueryType(short Value) {
        if (FQueryType != Value)
            FQueryType = Value;

    }

    public final void setSelector(String Value) {
        FSelector = Value;
    }

    public final void setSignatureAlgorithm(short Value) {
        if (FSignatureAlgorithm != Value)
            FSignatureAlgorithm = Value;

    }

    protected final boolean hashBody(String Body) {
        String S = "";
        byte[] Buffer = new byte[0];
        boolean result = false;
        TElStringList Lines = null;
        int I = 0;
        int Len = 0;
        boolean SepHashed = false;
        TLInt Tmp = null;
        SepHashed = false;
        {
            TLInt[] tliRef = new TLInt[1];
            SBMath.lCreate(tliRef);
            Tmp = tliRef[0];
        }
        Lines = new TElStringList();
        try {
            Lines.setText(Body);
            I = 0;
            while (Lines.getCount() - 1 >= I) {
                S = Lines.getString(I);
                int i;
                if (S == null) i = 0;
                else i = S.length();
                if ((i != 0) && !SepHashed) {
                    if (!SBMath.lNull(FBodyHashLimit)) {
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lInit(tliRef, "2");
                            Tmp = tliRef[0];
                        }
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                            Tmp = tliRef[0];
                        }
                        if (!SBMath.lGreater(Tmp, FBodyHashLimit)) {
                            {
                                TLInt[] tliRef = new TLInt[1];
                                tliRef[0] = Tmp;
                                SBMath.lInit(tliRef, "2");
                                Tmp = tliRef[0];
                            }
                            {
                                TLInt[] tliRef = new TLInt[1];
                                tliRef[0] = FBodyHashDone;
                                SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                                FBodyHashDone = tliRef[0];
                            }
                        } else
                            break;

                    }
                    SepHashed = true;
                    hashEmptyLine(true);
                }
                {
                    String[] strRef = new String[1];
                    system.fpc_initialize_array_unicodestring(strRef, 0);
                    String[] strRef1 = strRef;
                    strRef1[0] = S;
                    system.fpc_unicodestr_concat(strRef1, S, "\r\n");
                    S = strRef1[0];
                }

                ++I;
                Buffer = SBUtils.bytesOfString(S);
                Len = Buffer != null ? Buffer.length : 0;
                if (!SBMath.lNull(FBodyHashLimit)) {
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lInit(tliRef, SBMath.decToHex(Len));
                        Tmp = tliRef[0];
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                        Tmp = tliRef[0];
                    }
                    if (SBMath.lGreater(Tmp, FBodyHashLimit)) {
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lSub(FBodyHashLimit, FBodyHashDone, tliRef);
                            Tmp = tliRef[0];
                        }

                        Len = SBDomainKeys.hexToInt(SBMath.lToStr(Tmp));
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lInit(tliRef, SBMath.decToHex(Len));
                        Tmp = tliRef[0];
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = FBodyHashDone;
                        SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                        FBodyHashDone = tliRef[0];
                    }
                }
                {
                    byte[][] byteRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(byteRef, 0);
                    byte[][] byteRef1 = byteRef;
                    byteRef1[0] = Buffer;
                    SBUtils.setLength(byteRef1, Len);
                    Buffer = byteRef1[0];
                }
                addHash(Buffer, true);
            }
            result = true;
            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = Tmp;
                SBMath.lDestroy(tliRef);
                Tmp = tliRef[0];
            }
        } finally {
            Object[] holder = new Object[1];
            holder[0] = Lines;
            SBUtils.freeAndNil(holder);
            Lines = (TElStringList) holder[0];
        }
        return result;
    }

    protected final void hashEmptyLine(boolean BodyHash) {
        addHash(TByteArrayConst.assign(SBConstants.CRLFByteArray), BodyHash);
    }

    protected final void hashHeader(String Header) {
        TElStringList Lines = null;
        Lines = new TElStringList();
        try {
            Lines.setText(Header);
            hashHeader(Lines);
        } finally {
            Object[] holder = new Object[1];
            holder[0] = Lines;
            SBUtils.freeAndNil(holder);
            Lines = (TElStringList) holder[0];
        }
    }

    protected final void hashHeader(TElStringList Header) {
        String S = "";
        String F = "";
        int I = 0;
        int J = 0;
        char C = (char) 0;
        TElStringList HeaderFields = null;
        HeaderFields = new TElStringList();
        try {
            HeaderFields.assign(Header);
            I = 1;
            J = 0;
            // unfold continuation lines into the field they belong to
            while (HeaderFields.getCount() > I) {
                while ((HeaderFields.getCount() > I) && !SBStrUtils.stringIsEmpty(HeaderFields.getString(I))) {
                    C = HeaderFields.getString(I).charAt(0);
                    {
                        char c = C;
                        if (!((c == 9) || (c == 32)))
                            break;
                    }
                    {
                        String s = "";
                        String[] strRef;
                        String[] strRef1;
                        String[] strRef2;
                        String[] strRef3;
                        String[] strRef4;
                        {
                            strRef = new String[1];
                            system.fpc_initialize_array_unicodestring(strRef, 0);
                            strRef1 = strRef;
                            strRef1[0] = s;
                            {
                                strRef2 = new String[3];
                                system.fpc_initialize_array_unicodestring(strRef2, 0);
                                strRef3 = strRef2;
                                strRef4 = strRef3;
                                strRef4[0] = HeaderFields.getString(J);
                                strRef4[1] = "\r\n";
                                strRef4[2] = HeaderFields.getString(I);
                                system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                            }

                        }

                        HeaderFields.setString(J, strRef1[0]);
                        HeaderFields.removeAt(I);
                    }

                }
                ++J;
                I++;
            }
            {
                int i = FHeaderFields.getCount() - 1;
                J = 0;
                if (i >= J) {
                    J--;
                    do {
                        ++J;
                        F = SBStrUtils.stringTrim(FHeaderFields.getString(J)) + ":";
                        I = HeaderFields.getCount() - 1;
                        while (I >= 0) {
                            S = HeaderFields.getString(I);
                            if ((S != null) && S.regionMatches(true, 0, F, 0, F.length())) {
                                {
                                    String[] strRef;
                                    String[] strRef1;
                                    String[] strRef2;
                                    String[] strRef3;
                                    String[] strRef4;
                                    if (FHCanonicalization != 0) {
                                        {
                                            strRef = new String[1];
                                            system.fpc_initialize_array_unicodestring(strRef, 0);
                                            strRef1 = strRef;
                                            strRef1[0] = S;
                                            {
                                                strRef2 = new String[3];
                                                system.fpc_initialize_array_unicodestring(strRef2, 0);
                                                strRef3 = strRef2;
                                                strRef4 = strRef3;
                                                strRef4[0] = SBStrUtils.stringToLower(F);
                                                strRef4[1] = SBDomainKeys.removeWhiteSpaces(SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(S, (F != null ? F.length() : 0) + 1, S != null ? S.length() : 0)));
                                                strRef4[2] = "\r\n";
                                                system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                                            }

                                            S = strRef1[0];
                                        }

                                    } else {
                                        {
                                            strRef = new String[1];
                                            system.fpc_initialize_array_unicodestring(strRef, 0);
                                            strRef1 = strRef;
                                            strRef1[0] = S;
                                            system.fpc_unicodestr_concat(strRef1, S, "\r\n");
                                            S = strRef1[0];
                                        }

                                    }

                                    addHash(SBUtils.bytesOfString(S), false);
                                }

                                HeaderFields.removeAt(I);
                                break;
                            }

                            I--;
                        }

                    } while (i > J);
                }
            }


        } finally {
            Object[] holder = new Object[1];
            holder[0] = HeaderFields;
            SBUtils.freeAndNil(holder);
            HeaderFields = (TElStringList) holder[0];
        }
    }

    protected final int parseHeader(TElStringList Header) {
        String ACharset = "";
        int result = 0;
        TElMessageHeaderField Field = null;
        TElMailAddressList Addresses = null;
        int Offset = 0;
        result = 0;
        boolean fpcHandleFinally = false;
        ACharset = "us-ascii";
        int parse;
        {
            TElMessageHeader header = FParsedHeader;
            AnsistringClass ac = SBUtils.ansiStringOfString(Header.getText());
            {
                String[] strRef = new String[1];
                system.fpc_initialize_array_unicodestring(strRef, 0);
                String[] strRef1 = strRef;
                strRef1[0] = ACharset;
                parse = header.parse(ac, strRef1, false);
                ACharset = strRef1[0];
            }
        }

        if (parse != 0) {
            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_HEADER;
            return result;
        } else {
            Field = FParsedHeader.getField("Sender", 0);
            if (Field == null) {
                Field = FParsedHeader.getField("From", 0);
                if (Field == null) {
                    result = SBDomainKeys.SB_DK_SIGNER_ERROR_NO_AUTHOR;
                    return result;
                } else {
                    Addresses = new TElMailAddressList();
                    try {
                        if (Addresses.parse(Field.getBody()) == 0) {
                            if (Addresses.getCount() != 0) {
                                FDomain = Addresses.getAddress(0).getAddress();
                                Offset = SBStrUtils.stringIndexOf(FDomain, (char) (64));
                                if (Offset >= 1)
                                    FDomain = SBStrUtils.stringRemove(FDomain, 1, Offset);
                                else {
                                    result = SBDomainKeys.SB_DK_SIGNER_ERROR_NO_DOMAIN;
                                    return result;
                                }

                            } else {
                                result = SBDomainKeys.SB_DK_SIGNER_ERROR_NO_AUTHOR;
                                return result;
                            }

                        } else {
                            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_HEADER;
                            return result;
                        }

                        fpcHandleFinally = true;
                    } finally {
                        if (!fpcHandleFinally) {
                            Object[] holder = new Object[1];
                            holder[0] = Addresses;
                            SBUtils.freeAndNil(holder);
                            Addresses = (TElMailAddressList) holder[0];
                        }
                    }

                    Object[] holder = new Object[1];
                    holder[0] = Addresses;
                    SBUtils.freeAndNil(holder);
                    Addresses = (TElMailAddressList) holder[0];
                }

            } else {
                Addresses = new TElMailAddressList();
                try {
                    if (Addresses.parse(Field.getBody()) == 0) {
                        if (Addresses.getCount() != 0) {
                            if (Addresses.getCount() <= 1) {
                                FDomain = Addresses.getAddress(0).getAddress();
                                Offset = SBStrUtils.stringIndexOf(FDomain, (char) (64));
                                if (Offset >= 1)
                                    FDomain = SBStrUtils.stringRemove(FDomain, 1, Offset);
                                else {
                                    result = SBDomainKeys.SB_DK_SIGNER_ERROR_NO_DOMAIN;
                                    return result;
                                }

                            } else {
                                result = SBDomainKeys.SB_DK_SIGNER_ERROR_SEVERAL_SENDERS;
                                return result;
                            }

                        } else {
                            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_SENDER;
                            return result;
                        }

                    } else {
                        result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_HEADER;
                        return result;
                    }

                    fpcHandleFinally = true;
                } finally {
                    if (!fpcHandleFinally) {
                        Object[] holder = new Object[1];
                        holder[0] = Addresses;
                        SBUtils.freeAndNil(holder);
                        Addresses = (TElMailAddressList) holder[0];
                    }
                }

                Object[] holder = new Object[1];
                holder[0] = Addresses;
                SBUtils.freeAndNil(holder);
                Addresses = (TElMailAddressList) holder[0];
            }

        }

        return result;
    }

    public TElDomainKeysSigner() {
        FHeaderFields = new TElStringList();
        {
            TLInt[] tliRef = new TLInt[1];
            SBMath.lCreate(tliRef);
            FBodyHashLimit = tliRef[0];
        }
        {
            TLInt[] tliRef = new TLInt[1];
            SBMath.lCreate(tliRef);
            FBodyHashDone = tliRef[0];
        }
        FParsedHeader = new TElMessageHeader();
        FParsedHeader.setParseAddresses(false);
        // 28929 = SHA-1, 28932 = SHA-256
        FHashSHA1 = new TElHashFunction(28929, null);
        FHashSHA1_L = new TElHashFunction(28929, null);
        FHashSHA256 = new TElHashFunction(28932, null);
        FHashSHA256_L = new TElHashFunction(28932, null);
        reset();
    }

    @Override
    public void Destroy() {
        reset();
        {
            TLInt[] tliRef = new TLInt[1];
            tliRef[0] = FBodyHashLimit;
            SBMath.lDestroy(tliRef);
            FBodyHashLimit = tliRef[0];
        }
        {
            TLInt[] tliRef = new TLInt[1];
            tliRef[0] = FBodyHashDone;
            SBMath.lDestroy(tliRef);
            FBodyHashDone = tliRef[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FHeaderFields;
            SBUtils.freeAndNil(holder);
            FHeaderFields = (TElStringList) holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FParsedHeader;
            SBUtils.freeAndNil(holder);
            FParsedHeader = (TElMessageHeader) holder[0];
        }
        {
            String[] strRef = new String[1];
            system.fpc_initialize_array_unicodestring(strRef, 0);
            String[] strRef1 = strRef;
            strRef1[0] = FDomain;
            SBUtils.releaseString(strRef1);
            FDomain = strRef1[0];
        }
        {
            String[] strRef = new String[1];
            system.fpc_initialize_array_unicodestring(strRef, 0);
            String[] strRef1 = strRef;
            strRef1[0] = FSelector;
            SBUtils.releaseString(strRef1);
            FSelector = strRef1[0];
        }
        {
            String[] strRef = new String[1];
            system.fpc_initialize_array_unicodestring(strRef, 0);
            String[] strRef1 = strRef;
            strRef1[0] = FUserIdentity;
            SBUtils.releaseString(strRef1);
            FUserIdentity = strRef1[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FHashSHA1;
            SBUtils.freeAndNil(holder);
            FHashSHA1 = (TElHashFunction) holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FHashSHA256;
            SBUtils.freeAndNil(holder);
            FHashSHA256 = (TElHashFunction) holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FHashSHA1_L;
            SBUtils.freeAndNil(holder);
            FHashSHA1_L = (TElHashFunction) holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FHashSHA256_L;
            SBUtils.freeAndNil(holder);
            FHashSHA256_L = (TElHashFunction) holder[0];
        }

        super.Destroy();
    }

    public final void addHash(byte[] Data, boolean BodyHash) {
        if (FDigestAlgorithm >= 0) {
            switch (FDigestAlgorithm) {
                case 0: {
                    if (!BodyHash)
                        FHashSHA1.update(Data);
                    else
                        FHashSHA1_L.update(Data);

                    break;
                }
                case 1:
                    if (!BodyHash)
                        FHashSHA256.update(Data);
                    else
                        FHashSHA256_L.update(Data);
                    break;

            }
        }

    }

    public final String canonicalizeBody(TElStringList Body) {
        String result = "";
        String S = "";
        int I = 0;
        int J = 0;
        int EmptyCount = 0;
        StringBuilder Buf = null;
        result = SBStrUtils.EmptyString;
        EmptyCount = 0;
        Buf = new StringBuilder();
        {
            int i = Body.getCount() - 1;
            I = 0;
            if (i >= I) {
                I--;
                do {
                    ++I;
                    S = Body.getString(I);
                    if (FBCanonicalization != 0) {
                        S = SBDomainKeys.removeWhiteSpaces(S);
                    }

                    if (!SBStrUtils.stringIsEmpty(S)) {
                        // empty lines are only written once a non-empty line follows
                        {
                            int i1 = EmptyCount - 1;
                            J = 0;
                            if (i1 >= J) {
                                J--;
                                do {
                                    ++J;
                                    Buf.append("\r\n");
                                } while (i1 > J);
                            }
                        }

                        EmptyCount = 0;
                        Buf.append(S);
                        Buf.append("\r\n");
                    } else
                        EmptyCount++;

                } while (i > I);
            }
        }

        // simple canonicalization turns a body without a non-empty line into
        // one CRLF (RFC 6376, 3.4.3)
        if ((FBCanonicalization == 0) && (Buf.length() == 0))
            Buf.append("\r\n");
        result = Buf.toString();
        return result;
    }

    public final String canonicalizeHeader(TElStringList Header) {
        String result = "";
        int I = 0;
        char C = (char) 0;
        StringBuilder Buffer = null;
        StringBuilder LineBuffer = null;
        if (FHCanonicalization != 0) {
            {
                I = 0;
                Buffer = new StringBuilder();
                LineBuffer = new StringBuilder();
                while (Header.getCount() - 1 >= I) {
                    LineBuffer.append(Header.getString(I));
                    ++I;
                    while ((Header.getCount() - 1 >= I) && !SBStrUtils.stringIsEmpty(Header.getString(I))) {
                        C = Header.getString(I).charAt(0);
                        {
                            char c = C;
                            if (!((c == 9) || (c == 32)))
                                break;
                        }
                        LineBuffer.append(Header.getString(I));
                        ++I;
                    }

                    Buffer.append(SBStrUtils.stringTrimStart(SBDomainKeys.removeWhiteSpaces(LineBuffer.toString())));
                    LineBuffer.setLength(0);
                    Buffer.append("\r\n");
                }

                result = Buffer.toString();
            }


            Object[] holder = new Object[1];
            holder[0] = Buffer;
            SBUtils.freeAndNil(holder);
            Buffer = (StringBuilder) holder[0];
            Object[] holder1 = new Object[1];
            holder1[0] = LineBuffer;
            SBUtils.freeAndNil(holder1);
            LineBuffer = (StringBuilder) holder1[0];
        } else
            result = Header.getText();

        return result;
    }

    public final void clearPrivateKey() {
        {
            byte[][] byteRef = new byte[1][];
            system.fpc_initialize_array_dynarr(byteRef, 0);
            byte[][] byteRef1 = byteRef;
            byteRef1[0] = FKeyModulus;
            SBUtils.releaseArray(byteRef1);
            FKeyModulus = byteRef1[0];
        }
        {
            byte[][] byteRef = new byte[1][];
            system.fpc_initialize_array_dynarr(byteRef, 0);
            byte[][] byteRef1 = byteRef;
            byteRef1[0] = FKeyExponent;
            SBUtils.releaseArray(byteRef1);
            FKeyExponent = byteRef1[0];
        }

    }

    public final int getHash(short HashAlgorithm, boolean BodyHash, byte[][] Hash) {
        Hash[0] = null;
        int result = 0;
        Hash[0] = SBUtils.emptyArray();
        if (FState.fpcOrdinal() == 1) {
            if (HashAlgorithm >= 0) {
                switch (HashAlgorithm) {
                    case 0: {
                        if (!BodyHash)
                            Hash[0] = FHashSHA1.finish();
                        else
                            Hash[0] = FHashSHA1_L.finish();

                        result = 0;
                        return result;
                    }
                    case 1: {
                        if (!BodyHash)
                            Hash[0] = FHashSHA256.finish();
                        else
                            Hash[0] = FHashSHA256_L.finish();
                        result = 0;
                        return result;
                    }
                }
            }

            result = SBDomainKeys.SB_DK_SIGNER_ERROR_FAILURE;
        } else
            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_STATE;

        return result;
    }

    public final int processHeader(TElStringList Header) {
        int result = 0;
        if (FState.fpcOrdinal() == 0) {
            if (Header != null) {
                if (Header.getCount() != 0) {
                    FState = TSBDomainKeysSignerState.dksHeaders;
                    result = parseHeader(Header);
                    if (result == 0) {
                        hashHeader(Header);
                        FState = TSBDomainKeysSignerState.dksBody;
                    }

                } else
                    result = SBDomainKeys.SB_DK_SIGNER_ERROR_EMPTY_HEADER;

            } else
                result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_HEADER;

        } else
            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_STATE;

        return result;
    }

    public final int processBodyLine(String S) {
        String T = "";
        int result = 0;
        TLInt Tmp = null;
        int Len = 0;
        if (FState.fpcOrdinal() == 1) {
            {
                TLInt[] tliRef = new TLInt[1];
                SBMath.lCreate(tliRef);
                Tmp = tliRef[0];
            }
            if (FBCanonicalization != 0) {
                S = SBDomainKeys.removeWhiteSpaces(S);
            }

            if (!SBStrUtils.stringIsEmpty(S)) {
                FBodyStarted = true;
                if (FEmptyLines > 0) {
                    T = "";
                    while (FEmptyLines > 0) {
                        {
                            String[] strRef = new String[1];
                            system.fpc_initialize_array_unicodestring(strRef, 0);
                            String[] strRef1 = strRef;
                            strRef1[0] = T;
                            system.fpc_unicodestr_concat(strRef1, T, "\r\n");
                            T = strRef1[0];
                        }

                        FEmptyLines--;
                    }
                    int i;
                    if (T == null) i = 0;
                    else i = T.length();
                    Len = i;
                    if (!SBMath.lNull(FBodyHashLimit)) {
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lInit(tliRef, SBMath.decToHex(Len));
                            Tmp = tliRef[0];
                        }
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                            Tmp = tliRef[0];
                        }
                        if (SBMath.lGreater(Tmp, FBodyHashLimit)) {
                            {
                                TLInt[] tliRef = new TLInt[1];
                                tliRef[0] = Tmp;
                                SBMath.lSub(FBodyHashLimit, FBodyHashDone, tliRef);
                                Tmp = tliRef[0];
                            }

                            Len = SBDomainKeys.hexToInt(SBMath.lToStr(Tmp));
                        }
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lInit(tliRef, SBMath.decToHex(Len));
                            Tmp = tliRef[0];
                        }
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = FBodyHashDone;
                            SBMath.lAdd(FBodyHashDone, Tmp, tliRef);
                            FBodyHashDone = tliRef[0];
                        }
                    }

                    addHash(SBUtils.bytesOfString(T.substring(0, Len)), true);
                }

                {
                    String[] strRef = new String[1];
                    system.fpc_initialize_array_unicodestring(strRef, 0);
                    String[] strRef1 = strRef;
                    strRef1[0] = S;
                    system.fpc_unicodestr_concat(strRef1, S, "\r\n");
                    S = strRef1[0];
                }

                int i;
                if (S == null) i = 0;
                else i = S.length();
                Len = i;
                if (!SBMath.lNull(FBodyHashLimit)) {
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lInit(tliRef, SBMath.decToHex(Len));
                        Tmp = tliRef[0];
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lAdd(Tmp, FBodyHashDone, tliRef);
                        Tmp = tliRef[0];
                    }
                    if (SBMath.lGreater(Tmp, FBodyHashLimit)) {
                        {
                            TLInt[] tliRef = new TLInt[1];
                            tliRef[0] = Tmp;
                            SBMath.lSub(FBodyHashLimit, FBodyHashDone, tliRef);
                            Tmp = tliRef[0];
                        }

                        Len = SBDomainKeys.hexToInt(SBMath.lToStr(Tmp));
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = Tmp;
                        SBMath.lInit(tliRef, SBMath.decToHex(Len));
                        Tmp = tliRef[0];
                    }
                    {
                        TLInt[] tliRef = new TLInt[1];
                        tliRef[0] = FBodyHashDone;
                        SBMath.lAdd(FBodyHashDone, Tmp, tliRef);
                        FBodyHashDone = tliRef[0];
                    }
                }

                addHash(SBUtils.bytesOfString(S.substring(0, Len)), true);
                result = 0;
            } else {
                FEmptyLines++;
                result = 0;
            }

            {
                TLInt[] tliRef = new TLInt[1];
                tliRef[0] = Tmp;
                SBMath.lDestroy(tliRef);
                Tmp = tliRef[0];
            }
        } else
            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_STATE;

        return result;
    }

    public final int processMessage(String MessageText) {
        int result = 0;
        int I = 0;
        int offs = 0;
        int offs2 = 0;
        TElStringList Lines = null;
        if (FState.fpcOrdinal() == 0) {
            FState = TSBDomainKeysSignerState.dksHeaders;
            offs = SBStrUtils.stringIndexOf(MessageText, "\r\n\r\n");
            offs2 = 4;
            if (offs < 1) {
                offs = SBStrUtils.stringIndexOf(MessageText, "\n\n");
                offs2 = 2;
            }

            Lines = new TElStringList();
            try {
                {

                    Lines.setText(SBStrUtils.stringSubstring(MessageText, 1, offs - 1));
                    result = parseHeader(Lines);
                    if (result == 0) {
                        // the same steps as processHeader and processBodyLine
                        hashHeader(Lines);
                        FState = TSBDomainKeysSignerState.dksBody;
                        Lines.setText(SBStrUtils.stringSubstring(MessageText, offs + offs2, MessageText != null ? MessageText.length() : 0));
                        for (I = 0; I < Lines.getCount(); I++)
                            processBodyLine(Lines.getString(I));

                    }

                }

            } finally {
                Object[] holder = new Object[1];
                holder[0] = Lines;
                SBUtils.freeAndNil(holder);
                Lines = (TElStringList) holder[0];
            }
        } else
            result = SBDomainKeys.SB_DK_SIGNER_ERROR_INVALID_STATE;

        return result;
    }

    public final void reset() {
        FHCanonicalization = 0;
        FBCanonicalization = 0;
        FDigestAlgorithm = 0;
        FDomain = SBStrUtils.EmptyString;
        FUserIdentity = SBStrUtils.EmptyString;
        FEmptyLines = 0;
        FBodyStarted = false;
        FHeaderFields.clear();
        clearPrivateKey();
        FSelector = SBStrUtils.EmptyString;
        FSignatureAlgorithm = 0;
        FHashSHA1.reset();
        FHashSHA256.reset();
        FHashSHA1_L.reset();
        FHashSHA256_L.reset();
        FState = TSBDomainKeysSignerState.dksHeaders;
        {
            TLInt[] tliRef = new TLInt[1];
            tliRef[0] = FBodyHashLimit;
            SBMath.lInit(tliRef, "0");
            FBodyHashLimit = tliRef[0];
        }
        {
            TLInt[] tliRef = new TLInt[1];
            tliRef[0] = FBodyHashDone;
            SBMath.lInit(tliRef, "0");
            FBodyHashDone = tliRef[0];
        }

        FSignatureExpiration = SBUtils.emptyDateTime();
        FCopiedFields = false;
        FParsedHeader.clear();
    }

    public final boolean setPrivateKey(byte[] Modulus, byte[] Exponent) {
        boolean result = false;
        clearPrivateKey();
        if (((Modulus != null ? Modulus.length : 0) != 0) && ((Exponent != null ? Exponent.length : 0) != 0) && !((((Modulus != null ? Modulus.length : 0) == 0) || ((Exponent != null ? Exponent.length : 0) == 0)))) {
            FKeyModulus = SBUtils.cloneArray(Modulus);
            FKeyExponent = SBUtils.cloneArray(Exponent);
            result = true;
        } else
            result = false;

        return result;
    }

    public final boolean setPrivateKey(byte[] Buffer) {
        byte[] PubExp = new byte[0];
        byte[] TmpBuf = new byte[0];
        boolean result = false;
        int PubExpSize = 0;
        int FKeyModulusSize = 0;
        int FKeyExponentSize = 0;
        clearPrivateKey();
        result = false;
        FKeyModulusSize = 0;
        PubExpSize = 0;
        FKeyExponentSize = 0;
        TmpBuf = SBUtils.emptyArray();
        // first call only determines the component sizes
        {
            byte[][] byteRef = new byte[1][];
            system.fpc_initialize_array_dynarr(byteRef, 0);
            byte[][] byteRef1 = byteRef;
            byteRef1[0] = TmpBuf;
            int[] intRef = new int[1];
            intRef[0] = FKeyModulusSize;
            {
                byte[][] byteRef2 = new byte[1][];
                system.fpc_initialize_array_dynarr(byteRef2, 0);
                byte[][] byteRef3 = byteRef2;
                byteRef3[0] = TmpBuf;
                int[] intRef1 = new int[1];
                intRef1[0] = PubExpSize;
                {
                    byte[][] byteRef4 = new byte[1][];
                    system.fpc_initialize_array_dynarr(byteRef4, 0);
                    byte[][] byteRef5 = byteRef4;
                    byteRef5[0] = TmpBuf;
                    int[] intRef2 = new int[1];
                    intRef2[0] = FKeyExponentSize;
                    SBRSA.decodePrivateKey(Buffer, byteRef1, intRef, byteRef3, intRef1, byteRef5, intRef2);
                    TmpBuf = byteRef1[0];
                    FKeyModulusSize = intRef[0];
                    TmpBuf = byteRef3[0];
                    PubExpSize = intRef1[0];
                    TmpBuf = byteRef5[0];
                    FKeyExponentSize = intRef2[0];
                }
            }
        }
        if ((FKeyModulusSize > 0) && (FKeyExponentSize > 0) && (PubExpSize > 0)) {
            {
                byte[][] byteRef = new byte[1][];
                system.fpc_initialize_array_dynarr(byteRef, 0);
                byte[][] byteRef1 = byteRef;
                byteRef1[0] = FKeyModulus;
                SBUtils.setLength(byteRef1, FKeyModulusSize);
                FKeyModulus = byteRef1[0];
            }
            {
                byte[][] byteRef = new byte[1][];
                system.fpc_initialize_array_dynarr(byteRef, 0);
                byte[][] byteRef1 = byteRef;
                byteRef1[0] = FKeyExponent;
                SBUtils.setLength(byteRef1, FKeyExponentSize);
                FKeyExponent = byteRef1[0];
            }
            {
                byte[][] byteRef = new byte[1][];
                system.fpc_initialize_array_dynarr(byteRef, 0);
                byte[][] byteRef1 = byteRef;
                byteRef1[0] = PubExp;
                SBUtils.setLength(byteRef1, PubExpSize);
                PubExp = byteRef1[0];
            }

            {
                byte[][] byteRef = new byte[1][];
                system.fpc_initialize_array_dynarr(byteRef, 0);
                byte[][] byteRef1 = byteRef;
                byteRef1[0] = FKeyModulus;
                int[] intRef = new int[1];
                intRef[0] = FKeyModulusSize;
                {
                    byte[][] byteRef2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(byteRef2, 0);
                    byte[][] byteRef3 = byteRef2;
                    byteRef3[0] = PubExp;
                    int[] intRef1 = new int[1];
                    intRef1[0] = PubExpSize;
                    {
                        byte[][] byteRef4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(byteRef4, 0);
                        byte[][] byteRef5 = byteRef4;
                        byteRef5[0] = FKeyExponent;
                        int[] intRef2 = new int[1];
                        intRef2[0] = FKeyExponentSize;
                        boolean decodePrivateKey1 = SBRSA.decodePrivateKey(Buffer, byteRef1, intRef, byteRef3, intRef1, byteRef5, intRef2);
                        FKeyModulus = byteRef1[0];
                        FKeyModulusSize = intRef[0];
                        PubExp = byteRef3[0];
                        PubExpSize = intRef1[0];
                        FKeyExponent = byteRef5[0];
                        FKeyExponentSize = intRef2[0];
                        if (!decodePrivateKey1) {
                            clearPrivateKey();
                        } else
                            result = true;
                    }
                }
            }

        }

        return result;
    }

    public final int sign(TElStringList Signature) {
        SBUtils.checkLicenseKey();
        return internalSign(Signature);
    }

    protected final int internalSign(TElStringList Signature) {
        byte[] Buffer = new byte[0];
        String S = "";
        String S1 = "";
        String Field = "";
        String Quot = "";
        String QuotStr = "";
        byte[] SignatureBuffer = new byte[0];
        byte[] FormattedDigest = new byte[0];
        int result = 0;
        int I1 = 0;
        int J = 0;
        int BufferSize = 0;
        int SignatureSize = 0;
        TElMessageHeaderField FField = null;
        result = 0;
        if (FState.fpcOrdinal() == 1) {
            if (!SBStrUtils.stringIsEmpty(FSelector)) {
                if (!SBStrUtils.stringIsEmpty(FDomain)) {
                    if (((FKeyModulus != null ? FKeyModulus.length : 0) != 0) && ((FKeyExponent != null ? FKeyExponent.length : 0) != 0)) {
                        if (((FKeyModulus != null ? FKeyModulus.length : 0) != 0) && ((FKeyExponent != null ? FKeyExponent.length : 0) != 0)) {
                            Signature.clear();
                            Object[] args = new Object[4];

                            Object[] args1 = args;
                            {
                                String[][] algorithmNames = signAlgorithmNames;
                                TElDomainKeysSigner signer = this;
                                args1[0] = algorithmNames[signer.FSignatureAlgorithm & 0xffff][signer.FDigestAlgorithm & 0xffff];
                            }
                            args1[1] = canonicalizationNames[FHCanonicalization & 0xffff];
                            args1[2] = canonicalizationNames[FBCanonicalization & 0xffff];
                            args1[3] = queryTypeNames[FQueryType & 0xffff];
                            Field = SBStrUtils.format("DKIM-Signature: v=1; a=%s; c=%s/%s; q=%s;", args);
                            Signature.add(Field);
                            if (SBStrUtils.stringIsEmpty(FUserIdentity)) {
                                {
                                    String[] strRef = new String[1];
                                    system.fpc_initialize_array_unicodestring(strRef, 0);
                                    String[] strRef1 = strRef;
                                    strRef1[0] = FUserIdentity;
                                    system.fpc_unicodestr_concat(strRef1, "@", FDomain);
                                    FUserIdentity = strRef1[0];
                                }

                            }

                            {

                                Object[] args2 = new Object[3];

                                args2[0] = FSelector;
                                args2[1] = FDomain;
                                args2[2] = FUserIdentity;
                                Field = SBStrUtils.format("\ts=%s; d=%s; i=%s;", args2);
                            }

                            Signature.add(Field);
                            if (FHeaderFields.getCount() > 0) {
                                S = "";
                                S1 = "";
                                {
                                    int i = FHeaderFields.getCount() - 1;
                                    I1 = 0;
                                    if (i >= I1) {
                                        I1--;
                                        do {
                                            ++I1;
                                            {
                                                int i1;
                                                if (S == null) i1 = 0;
                                                else i1 = S.length();
                                                if (i1 == 0)
                                                    S = SBStrUtils.stringToLower(SBStrUtils.stringTrim(FHeaderFields.getString(I1)));
                                                else {
                                                    String[] strRef;
                                                    String[] strRef1;
                                                    String[] strRef2;
                                                    String[] strRef3;
                                                    String[] strRef4;
                                                    {
                                                        strRef = new String[1];
                                                        system.fpc_initialize_array_unicodestring(strRef, 0);
                                                        strRef1 = strRef;
                                                        strRef1[0] = S;
                                                        {
                                                            strRef2 = new String[3];
                                                            system.fpc_initialize_array_unicodestring(strRef2, 0);
                                                            strRef3 = strRef2;
                                                            strRef4 = strRef3;
                                                            strRef4[0] = S;
                                                            strRef4[1] = ":";
                                                            strRef4[2] = SBStrUtils.stringToLower(SBStrUtils.stringTrim(FHeaderFields.getString(I1)));
                                                            system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                                                        }

                                                    }

                                                    S = strRef1[0];
                                                }

                                                FField = FParsedHeader.getField(FHeaderFields.getString(I1), 0);
                                                if (FField != null) {
                                                    J = 1;
                                                    {
                                                        String[] strRef = new String[1];
                                                        system.fpc_initialize_array_unicodestring(strRef, 0);
                                                        String[] strRef1 = strRef;
                                                        strRef1[0] = Quot;
                                                        SBUtils.setLength(strRef1, 0);
                                                        Quot = strRef1[0];
                                                    }

                                                    {
                                                        String body = FField.getBody();
                                                        int[] intRef = new int[1];
                                                        intRef[0] = J;
                                                        int i2;
                                                        {
                                                            String body1 = FField.getBody();
                                                            if (body1 == null) i2 = 0;
                                                            else i2 = body1.length();
                                                        }

                                                        String[] strRef = new String[1];
                                                        system.fpc_initialize_array_unicodestring(strRef, 0);
                                                        String[] strRef1 = strRef;
                                                        strRef1[0] = Quot;
                                                        SBMIMEEnc.encodeQuotedPrintableBodyForHeader(body, intRef, i2 * 3, strRef1);
                                                        J = intRef[0];
                                                        Quot = strRef1[0];
                                                    }

                                                    QuotStr = SBStrUtils.stringReplace(Quot, "|", "");
                                                    int i3;
                                                    if (S1 == null) i3 = 0;
                                                    else i3 = S1.length();
                                                    if (i3 == 0)
                                                        S1 = QuotStr;
                                                    else {
                                                        String[] strRef;
                                                        String[] strRef1;
                                                        String[] strRef2;
                                                        String[] strRef3;
                                                        String[] strRef4;
                                                        {
                                                            strRef = new String[1];
                                                            system.fpc_initialize_array_unicodestring(strRef, 0);
                                                            strRef1 = strRef;
                                                            strRef1[0] = S1;
                                                            {
                                                                strRef2 = new String[3];
                                                                system.fpc_initialize_array_unicodestring(strRef2, 0);
                                                                strRef3 = strRef2;
                                                                strRef4 = strRef3;
                                                                strRef4[0] = S1;
                                                                strRef4[1] = "|";
                                                                strRef4[2] = QuotStr;
                                                                system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                                                            }

                                                        }

                                                        S1 = strRef1[0];
                                                    }

                                                }

                                            }

                                        } while (i > I1);
                                    }
                                }

                                {


                                    Object[] args4 = new Object[1];
                                    args4[0] = S;
                                    Field = SBStrUtils.format("\th=%s;", args4);
                                }

                                Signature.add(Field);
                                if (FCopiedFields) {
                                    int i1;
                                    if (S1 == null) i1 = 0;
                                    else i1 = S1.length();
                                    if (i1 != 0) {


                                        Object[] args5 = new Object[1];
                                        args5[0] = S1;
                                        Field = SBStrUtils.format("\tz=%s;", args5);
                                        Signature.add(Field);
                                    }

                                }

                            }

                            // simple canonicalization turns a body without a non-empty line into
                            // one CRLF (RFC 6376, 3.4.3)
                            if ((FBCanonicalization == 0) && !FBodyStarted)
                                hashEmptyLine(true);
                            if (FDigestAlgorithm >= 0) {
                                switch (FDigestAlgorithm) {
                                    case 0:
                                        FormattedDigest = FHashSHA1_L.finish();
                                        break;
                                    case 1:
                                        FormattedDigest = FHashSHA256_L.finish();
                                        break;
                                }

                            }

                            // body hash: first call gets the output size, second encodes
                            SignatureSize = 0;
                            SignatureBuffer = SBUtils.emptyArray();
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                int[] intRef = new int[1];
                                intRef[0] = SignatureSize;
                                SBEncoding.base64Encode(FormattedDigest, byteRef1, intRef, false);
                                SignatureBuffer = byteRef1[0];
                                SignatureSize = intRef[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                SBUtils.setLength(byteRef1, SignatureSize);
                                SignatureBuffer = byteRef1[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                int[] intRef = new int[1];
                                intRef[0] = SignatureSize;
                                boolean base64Encode = SBEncoding.base64Encode(FormattedDigest, byteRef1, intRef, false);
                                SignatureBuffer = byteRef1[0];
                                SignatureSize = intRef[0];
                                if (!base64Encode) {
                                    result = 10;
                                    return result;
                                }
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                SBUtils.setLength(byteRef1, SignatureSize);
                                SignatureBuffer = byteRef1[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = FormattedDigest;
                                SBUtils.releaseArray(byteRef1);
                                FormattedDigest = byteRef1[0];
                            }

                            if (!SBMath.lNull(FBodyHashLimit)) {


                                Object[] args4 = new Object[1];
                                args4[0] = FBodyHashLimitString;
                                Field = SBStrUtils.format("\tl=%s;", args4);
                                Signature.add(Field);
                            }


                            Object[] args4 = new Object[1];
                            args4[0] = SBUtils.stringOfBytes(SignatureBuffer);
                            Field = SBStrUtils.format("\tbh=%s;", args4);
                            Signature.add(Field);


                            Object[] args5 = new Object[1];
                            args5[0] = SBDomainKeys.getSecondsCount(SBUtils.utcNow());
                            Field = SBStrUtils.format("\tt=%s;", args5);
                            if (!SBUtils.isEmptyDateTime(FSignatureExpiration)) {
                                {
                                    String[] strRef = new String[1];
                                    system.fpc_initialize_array_unicodestring(strRef, 0);
                                    String[] strRef1 = strRef;
                                    strRef1[0] = Field;

                                    Object[] args6 = new Object[1];
                                    args6[0] = SBDomainKeys.getSecondsCount(FSignatureExpiration);

                                    system.fpc_unicodestr_concat(strRef1, Field, SBStrUtils.format(" x=%s;", args6));
                                    Field = strRef1[0];
                                }

                            }

                            Signature.add(Field);
                            // the signature header itself is hashed last, without its final value
                            S1 = "DKIM-Signature:";
                            {
                                String[] strRef = new String[1];
                                system.fpc_initialize_array_unicodestring(strRef, 0);
                                String[] strRef1 = strRef;
                                strRef1[0] = S;
                                system.fpc_unicodestr_concat(strRef1, Signature.getString(0), "\r\n");
                                S = strRef1[0];
                            }

                            if (FHCanonicalization != 0) {
                                {
                                    String[] strRef = new String[1];
                                    system.fpc_initialize_array_unicodestring(strRef, 0);
                                    String[] strRef1 = strRef;
                                    strRef1[0] = S;

                                    int i1;
                                    if (S1 == null) i1 = 0;
                                    else i1 = S1.length();
                                    int i;
                                    if (S == null) i = 0;
                                    else i = S.length();
                                    system.fpc_unicodestr_concat(strRef1, SBStrUtils.stringToLower(S1), SBDomainKeys.removeWhiteSpaces(SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(S, i1 + 1, i))));
                                    S = strRef1[0];
                                }

                            }

                            {
                                int count = Signature.getCount();
                                I1 = 2;
                                if (count >= I1) {
                                    I1--;
                                    do {
                                        ++I1;
                                        {
                                            String[] strRef = new String[1];
                                            system.fpc_initialize_array_unicodestring(strRef, 0);
                                            String[] strRef1 = strRef;
                                            strRef1[0] = S1;
                                            system.fpc_unicodestr_concat(strRef1, Signature.getString(I1 - 1), "\r\n");
                                            S1 = strRef1[0];
                                        }

                                        if (FHCanonicalization == 0) {
                                            {
                                                String[] strRef = new String[1];
                                                system.fpc_initialize_array_unicodestring(strRef, 0);
                                                String[] strRef1 = strRef;
                                                strRef1[0] = S;
                                                system.fpc_unicodestr_concat(strRef1, S, S1);
                                                S = strRef1[0];
                                            }

                                        } else {
                                            S1 = SBStrUtils.stringTrimStart(SBDomainKeys.removeWhiteSpaces(S1));
                                            String[] strRef;
                                            String[] strRef1;
                                            String[] strRef2;
                                            String[] strRef3;
                                            String[] strRef4;
                                            {
                                                strRef = new String[1];
                                                system.fpc_initialize_array_unicodestring(strRef, 0);
                                                strRef1 = strRef;
                                                strRef1[0] = S;
                                                {
                                                    strRef2 = new String[3];
                                                    system.fpc_initialize_array_unicodestring(strRef2, 0);
                                                    strRef3 = strRef2;
                                                    strRef4 = strRef3;
                                                    strRef4[0] = S;
                                                    strRef4[1] = " ";
                                                    strRef4[2] = S1;
                                                    system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                                                }

                                            }

                                            S = strRef1[0];
                                        }

                                        {
                                            String[] strRef = new String[1];
                                            system.fpc_initialize_array_unicodestring(strRef, 0);
                                            String[] strRef1 = strRef;
                                            strRef1[0] = S1;
                                            SBUtils.releaseString(strRef1);
                                            S1 = strRef1[0];
                                        }

                                    } while (count > I1);
                                }
                            }

                            if (FHCanonicalization == 0) {
                                {
                                    String[] strRef = new String[1];
                                    system.fpc_initialize_array_unicodestring(strRef, 0);
                                    String[] strRef1 = strRef;
                                    strRef1[0] = S;
                                    String[] strRef2;
                                    String[] strRef3;
                                    String[] strRef4;
                                    {
                                        strRef2 = new String[3];
                                        system.fpc_initialize_array_unicodestring(strRef2, 0);
                                        strRef3 = strRef2;
                                        strRef4 = strRef3;
                                        strRef4[0] = S;
                                        strRef4[1] = "\t";
                                        strRef4[2] = "b=";
                                        system.fpc_unicodestr_concat_multi(strRef1, strRef3);
                                    }

                                    S = strRef1[0];
                                }

                            } else {
                                {
                                    String[] strRef = new String[1];
                                    system.fpc_initialize_array_unicodestring(strRef, 0);
                                    String[] strRef1 = strRef;
                                    strRef1[0] = S;
                                    system.fpc_unicodestr_concat(strRef1, S, " b=");
                                    S = strRef1[0];
                                }

                            }

                            addHash(SBUtils.bytesOfString(S), false);
                            // DigestInfo = ASN.1 algorithm prefix followed by the header hash
                            if (FDigestAlgorithm >= 0) {
                                switch (FDigestAlgorithm) {
                                    case 0: {
                                        Buffer = FHashSHA1.finish();
                                        {
                                            byte[][] byteRef = new byte[1][];
                                            system.fpc_initialize_array_dynarr(byteRef, 0);
                                            byte[][] byteRef1 = byteRef;
                                            byteRef1[0] = FormattedDigest;
                                            SBUtils.setLength(byteRef1, 15 + (Buffer != null ? Buffer.length : 0));
                                            FormattedDigest = byteRef1[0];
                                        }

                                        SBUtils.sbMove(asnSha1Prefix, 0, FormattedDigest, 0, 15);
                                        SBUtils.sbMove(Buffer, 0, FormattedDigest, 15, Buffer != null ? Buffer.length : 0);
                                        break;
                                    }
                                    case 1: {
                                        Buffer = FHashSHA256.finish();
                                        {
                                            byte[][] byteRef = new byte[1][];
                                            system.fpc_initialize_array_dynarr(byteRef, 0);
                                            byte[][] byteRef1 = byteRef;
                                            byteRef1[0] = FormattedDigest;
                                            SBUtils.setLength(byteRef1, 19 + (Buffer != null ? Buffer.length : 0));
                                            FormattedDigest = byteRef1[0];
                                        }

                                        SBUtils.sbMove(asnSha256Prefix, 0, FormattedDigest, 0, 19);
                                        SBUtils.sbMove(Buffer, 0, FormattedDigest, 19, Buffer != null ? Buffer.length : 0);
                                        break;
                                    }
                                }
                            }

                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = Buffer;
                                SBUtils.releaseArray(byteRef1);
                                Buffer = byteRef1[0];
                            }

                            BufferSize = FKeyModulus != null ? FKeyModulus.length : 0;
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = Buffer;
                                SBUtils.setLength(byteRef1, BufferSize);
                                Buffer = byteRef1[0];
                            }

                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = Buffer;
                                int[] intRef = new int[1];
                                intRef[0] = BufferSize;
                                boolean sign = SBRSA.sign(FormattedDigest, FKeyModulus, FKeyExponent, byteRef1, intRef, null);
                                Buffer = byteRef1[0];
                                BufferSize = intRef[0];

                                if (!sign) {
                                    result = 10;
                                    return result;
                                }
                            }

                            SignatureSize = 0;
                            SignatureBuffer = SBUtils.emptyArray();
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                int[] intRef = new int[1];
                                intRef[0] = SignatureSize;
                                SBEncoding.base64Encode(Buffer, byteRef1, intRef, false);
                                SignatureBuffer = byteRef1[0];
                                SignatureSize = intRef[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                SBUtils.setLength(byteRef1, SignatureSize);
                                SignatureBuffer = byteRef1[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                int[] intRef = new int[1];
                                intRef[0] = SignatureSize;
                                boolean base64Encode3;
                                {
                                    base64Encode3 = SBEncoding.base64Encode(Buffer, byteRef1, intRef, false);
                                    SignatureBuffer = byteRef1[0];
                                    SignatureSize = intRef[0];
                                }
                                if (!base64Encode3) {
                                    result = 10;
                                    return result;
                                }
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = SignatureBuffer;
                                SBUtils.setLength(byteRef1, SignatureSize);
                                SignatureBuffer = byteRef1[0];
                            }
                            {
                                byte[][] byteRef = new byte[1][];
                                system.fpc_initialize_array_dynarr(byteRef, 0);
                                byte[][] byteRef1 = byteRef;
                                byteRef1[0] = Buffer;
                                SBUtils.releaseArray(byteRef1);
                                Buffer = byteRef1[0];
                            }


                            Object[] args6 = new Object[1];
                            args6[0] = SBUtils.stringOfBytes(SignatureBuffer);
                            Field = SBStrUtils.format("\tb=%s", args6);
                            Signature.add(Field);
                            result = 0;
                        } else
                            result = 8;

                    } else
                        result = 8;

                } else
                    result = 6;

            } else
                result = 9;

        } else
            result = 1;

        return result;
    }

    public short getBodyCanonicalization() {
        short result = 0;
        result = FBCanonicalization;
        return result;
    }

    public short getHeaderCanonicalization() {
        short result = 0;
        result = FHCanonicalization;
        return result;
    }

    public short getDigestAlgorithm() {
        short result = 0;
        result = FDigestAlgorithm;
        return result;
    }

    public String getDomain() {
        String result = "";
        result = FDomain;
        return result;
    }

    public TElStringList getHeaderFields() {
        TElStringList result = null;
        result = FHeaderFields;
        return result;
    }

    public short getQueryType() {
        short result = 0;
        result = FQueryType;
        return result;
    }

    public String getSelector() {
        String result = "";
        result = FSelector;
        return result;
    }

    public short getSignatureAlgorithm() {
        short result = 0;
        result = FSignatureAlgorithm;
        return result;
    }

    public Date getSignatureExpiration() {
        Date result = null;
        result = FSignatureExpiration;
        return result;
    }

    public void setSignatureExpiration(Date value) {
        FSignatureExpiration = value;
    }

    public boolean getUseCopiedFields() {
        boolean result = false;
        result = FCopiedFields;
        return result;
    }

    public void setUseCopiedFields(boolean value) {
        FCopiedFields = value;
    }

    public String getUserIdentity() {
        String result = "";
        result = FUserIdentity;
        return result;
    }


    static {
        {
            String[][] algorithmNames = new String[1][2];
            system.fpc_initialize_array_unicodestring(algorithmNames[0], 0);
            signAlgorithmNames = algorithmNames;
        }
        {
            String[] canonNames = new String[2];
            system.fpc_initialize_array_unicodestring(canonNames, 0);
            canonicalizationNames = canonNames;
        }
        {
            String[] queryNames = new String[1];
            system.fpc_initialize_array_unicodestring(queryNames, 0);
            queryTypeNames = queryNames;
        }
        asnSha1Prefix = new byte[15];
        asnSha256Prefix = new byte[19];
        signAlgorithmNames[0][0] = "rsa-sha1";
        signAlgorithmNames[0][1] = "rsa-sha256";
        canonicalizationNames[0] = "simple";
        canonicalizationNames[1] = "relaxed";
        queryTypeNames[0] = "dns/txt";
        system.fpc_tcon_byte_array_from_string("\u3021\u3009\u0605\u2b0e\u0302\u1a05\u0004\u1400", asnSha1Prefix, 0, 15);
        system.fpc_tcon_byte_array_from_string("\u3031\u300d\u0609\u6086\u4801\u6503\u0402\u0105\u0004\u2000", asnSha256Prefix, 0, 19);
    }
}
