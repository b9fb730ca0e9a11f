/*
 * Decodes and encodes a PDF string object kept as raw token bytes in the inherited FData. rStr
 * parses either a bracketed literal string or an angle-bracketed hex string. It resolves escapes,
 * octal codes, nested brackets and line ends, and it leaves ftypeerr set when the token is
 * malformed. wStr rebuilds FData from text, in the literal or hex form that FEncoding picks.
 * getStr and setStr route straight to these two, setData re-parses new raw bytes, and createCopy
 * passes the decoded text through the copy's encoder.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFString extends TElPDFObject {
    /**
     * Picks the form wStr writes. rStr sets it to seHexadecimal when it reads a hex token but
     * leaves it unchanged for a literal one.
     */
    protected TPDFStringEncoding FEncoding;
    /**
     * Stored beside FData only: neither rStr nor wStr reads or writes it.
     */
    protected String FOrigStr;

    /**
     * Returns the decoded bytes as a string, or the empty string on failure. ftypeerr is set first
     * and cleared only on success, so an empty "()" (which parses with ftypeerr false) can be told
     * apart from a malformed token.
     */
    protected final String rStr() {
        String result = SBStrUtils.EmptyString;
        super.ftypeerr = true;
        int len = super.FData != null ? super.FData.length : 0;
        if (len >= 2) {
            // addB grows buf[0] as needed and advances count[0]
            byte[][] buf = new byte[1][];
            buf[0] = new byte[0];
            int[] count = new int[1];
            // rc starts at 1 to skip the opening bracket in both forms.
            int rc = 1;
            // Counts unescaped '(' still open, so a matching ')' is kept as text instead of ending
            // the string.
            int leftBr = 0;
            int tst = 0;
            int v = 0;
            try {
                LblParseBody:
                {
                    if ((super.FData[0] & 0xff) == '(') {
                        buf[0] = new byte[BufGrowSz];
                        while (rc < len) {
                            int ch = super.FData[rc] & 0xff;
                            if (ch == ')') {
                                // an unbalanced or the final bracket ends the string
                                if (leftBr < 1 || rc + 1 == len) {
                                    break;
                                }
                                leftBr--;
                                SBPDFCore.addB(buf, count, super.FData[rc]);
                            } else if (ch == '(') {
                                leftBr++;
                                SBPDFCore.addB(buf, count, super.FData[rc]);
                            } else if (ch == '\\') {
                                rc++;
                                if (rc >= len) {
                                    // A backslash as the last byte leaves nothing to escape, so
                                    // the token is rejected.
                                    break LblParseBody;
                                }
                                switch (super.FData[rc] & 0xff) {
                                    case 10:
                                    case 13:
                                        // escaped line break is skipped
                                        if (rc + 1 < len && (super.FData[rc] & 0xff) == 13
                                                && (super.FData[rc + 1] & 0xff) == 10) {
                                            rc++;
                                        }
                                        break;
                                    case 'b':
                                        SBPDFCore.addB(buf, count, (byte) 8);
                                        break;
                                    case 'f':
                                        SBPDFCore.addB(buf, count, (byte) 12);
                                        break;
                                    case 'n':
                                        SBPDFCore.addB(buf, count, (byte) 10);
                                        break;
                                    case 'r':
                                        SBPDFCore.addB(buf, count, (byte) 13);
                                        break;
                                    case 't':
                                        SBPDFCore.addB(buf, count, (byte) 9);
                                        break;
                                    default:
                                        // Any non-octal escaped byte stands for itself: \( gives
                                        // '(' without changing leftBr.
                                        if (SBPDFCore.isoct(super.FData[rc])) {
                                            // up to three octal digits
                                            tst = 3;
                                            v = 0;
                                            while (rc < len && SBPDFCore.isoct(super.FData[rc]) && tst > 0) {
                                                // Example: \101 gives 1, then (1<<3)+0 = 8, then
                                                // (8<<3)+1 = 65. The later (byte) cast keeps only
                                                // the low eight bits of larger values such as \777 =
                                                // 511.
                                                v = (v << 3) + (super.FData[rc] & 0xff) - 48;
                                                rc++;
                                                tst--;
                                            }
                                            SBPDFCore.addB(buf, count, (byte) v);
                                            // Steps back onto the last digit because the outer
                                            // loop's rc++ follows.
                                            rc--;
                                        } else {
                                            SBPDFCore.addB(buf, count, super.FData[rc]);
                                        }
                                        break;
                                }
                            } else if (ch == 10 || ch == 13) {
                                // any end of line becomes a single LF
                                SBPDFCore.addB(buf, count, (byte) 10);
                                if (rc + 1 < len && (super.FData[rc] & 0xff) == 13
                                        && (super.FData[rc + 1] & 0xff) == 10) {
                                    rc++;
                                }
                            } else {
                                SBPDFCore.addB(buf, count, super.FData[rc]);
                            }
                            rc++;
                        }
                        // The loop also ends by running out of bytes. In that case no closing ')'
                        // was seen, the token is rejected and ftypeerr stays set.
                        if (rc >= len || (super.FData[rc] & 0xff) != ')') {
                            break LblParseBody;
                        }
                        super.ftypeerr = false;
                    } else if ((super.FData[0] & 0xff) == '<' && (super.FData[1] & 0xff) != '<') {
                        buf[0] = new byte[BufGrowSz];
                        // tst is 1 while a high nibble is awaited and 0 while the low one is. v
                        // carries the high nibble between the two digits.
                        tst = 1;
                        v = 0;
                        while (rc < len && (SBPDFCore.ishex(super.FData[rc]) || SBPDFCore.cndSps(super.FData[rc]))) {
                            if (SBPDFCore.cndSps(super.FData[rc])) {
                                // white space between the digits is skipped
                            } else if (tst != 1) {
                                // Example: <4A> reads '4' into v = 4, then 'A' gives (4<<4)+10 =
                                // 74 and that byte is added.
                                v = (v << 4) + SBStrUtils.strToInt("$" + (char) (super.FData[rc] & 0xff));
                                SBPDFCore.addB(buf, count, (byte) v);
                                tst++;
                            } else {
                                v = SBStrUtils.strToInt("$" + (char) (super.FData[rc] & 0xff));
                                tst--;
                            }
                            rc++;
                        }
                        // The first byte that is neither hex nor white space must be the closing
                        // '>'. Otherwise the token is rejected.
                        if (rc >= len || (super.FData[rc] & 0xff) != '>') {
                            break LblParseBody;
                        }
                        // an odd number of digits pads the last byte with zero
                        if (tst != 1) {
                            // Example: <4> leaves v = 4 with tst 0, so 4<<4 = 64 is added.
                            v <<= 4;
                            SBPDFCore.addB(buf, count, (byte) v);
                        }
                        FEncoding = TPDFStringEncoding.seHexadecimal;
                        super.ftypeerr = false;
                    } else {
                        break LblParseBody;
                    }
                    // Reached only when one of the two forms parsed. Every break above skips it,
                    // so result stays empty on failure.
                    result = SBUtils.stringOfBytes(SBPDFCore.normB(buf, count[0]));
                }
            } finally {
                // Runs on every path, including the early breaks, after result has been built.
                SBUtils.releaseArray(buf);
            }
        }
        return result;
    }

    /**
     * Rebuilds FData from value in the form FEncoding selects. If the byte array is null or empty,
     * ln is -1, the loops are skipped, and only the two brackets are written.
     */
    protected final void wStr(String value) {
        byte[] src = SBUtils.bytesOfString(value);
        byte[][] buf = new byte[1][];
        buf[0] = new byte[BufGrowSz];
        int[] count = new int[1];
        try {
            int ln = (src != null ? src.length : 0) - 1;
            // fpcOrdinal 1 selects the hex form; every other ordinal writes a literal string.
            if (FEncoding.fpcOrdinal() != 1) {
                // literal string in brackets, special characters escaped
                SBPDFCore.addB(buf, count, (byte) 40);
                for (int rc = 0; rc <= ln; rc++) {
                    byte[] toAdd = new byte[0];
                    // Bytes 40, 41 and 92 are '(', ')' and '\', and are escaped so rStr does not
                    // take them as brackets or escape starts. Likewise byte 10 becomes the two
                    // bytes \n.
                    switch (src[rc] & 0xff) {
                        case 8:
                            toAdd = SBUtils.bytesOfString("\\b");
                            break;
                        case 9:
                            toAdd = SBUtils.bytesOfString("\\t");
                            break;
                        case 10:
                            toAdd = SBUtils.bytesOfString("\\n");
                            break;
                        case 12:
                            toAdd = SBUtils.bytesOfString("\\f");
                            break;
                        case 13:
                            toAdd = SBUtils.bytesOfString("\\r");
                            break;
                        case 40:
                            toAdd = SBUtils.bytesOfString("\\(");
                            break;
                        case 41:
                            toAdd = SBUtils.bytesOfString("\\)");
                            break;
                        case 92:
                            toAdd = SBUtils.bytesOfString("\\\\");
                            break;
                        default:
                            // Outside ordinal 2, every other byte, printable or not, is copied
                            // raw.
                            if (FEncoding.fpcOrdinal() != 2) {
                                SBPDFCore.addB(buf, count, src[rc]);
                            } else if ((src[rc] & 0xff) < 32 || (src[rc] & 0xff) > 126) {
                                // non-printable bytes as octal escapes
                                SBPDFCore.addB(buf, count, (byte) 92);
                                // The digits from tooct wait in toAdd and are appended after the
                                // switch, right behind the backslash added here.
                                toAdd = SBPDFCore.tooct(src[rc]);
                            } else {
                                SBPDFCore.addB(buf, count, src[rc]);
                            }
                            break;
                    }
                    // An empty toAdd means the byte was already written inside the switch.
                    if ((toAdd != null ? toAdd.length : 0) > 0) {
                        SBPDFCore.addB(buf, count, toAdd);
                        byte[][] toAddRef = new byte[][] {toAdd};
                        SBUtils.releaseArray(toAddRef);
                    }
                }
                SBPDFCore.addB(buf, count, (byte) 41);
            } else {
                SBPDFCore.addB(buf, count, (byte) 60);
                for (int rc = 0; rc <= ln; rc++) {
                    // High nibble first, then low: byte 0x4A writes HexChars[4] and then
                    // HexChars[10].
                    SBPDFCore.addB(buf, count, (byte) SBConstants.HexChars[(src[rc] & 0xff) >>> 4]);
                    SBPDFCore.addB(buf, count, (byte) SBConstants.HexChars[(src[rc] & 0xff) & 0xf]);
                }
                SBPDFCore.addB(buf, count, (byte) 62);
            }
            // fit buf to size
            super.FData = SBPDFCore.normB(buf, count[0]);
        } finally {
            byte[][] srcRef = new byte[][] {src};
            SBUtils.releaseArray(srcRef);
            SBUtils.releaseArray(buf);
        }
    }

    @Override
    public void setData(byte[] d) {
        // Parses the new bytes at once so that ftypeerr, and FEncoding for a hex token, match
        // them. The decoded text is discarded.
        super.setData(d);
        rStr();
    }

    /**
     * Binds the string to its owning file through the superclass and starts with seBinary and an
     * empty FOrigStr.
     */
    public TElPDFString(TElPDFFile Owner) {
        super(Owner);
		FEncoding = TPDFStringEncoding.seBinary;
		FOrigStr = "";
    }

    @Override
    public void Destroy() {
        // releaseString takes an array so it can replace the reference. The result is written back
        // to FOrigStr before the superclass teardown.
        String[] origStr = new String[] {FOrigStr};
        SBUtils.releaseString(origStr);
        FOrigStr = origStr[0];
        super.Destroy();
    }

    @Override
    public TElPDFObject createCopy() {
        TElPDFObject result = new TElPDFString(super.FFile);
        copyBaseProps(result);
        TElPDFString ms = (TElPDFString) result;
        ms.FEncoding = FEncoding;
        ms.FOrigStr = FOrigStr;
        // FData is rebuilt here from the decoded text under the copied encoding, so FEncoding must
        // be assigned before this call. Calling getStr also re-parses this object and resets its
        // ftypeerr.
        ms.setStr(getStr());
        return result;
    }

    /**
     * Parses FData on every call; nothing is cached.
     */
    public final String getStr() {
        return rStr();
    }

    /**
     * Encodes with whatever FEncoding holds now, so set the encoding first to switch forms.
     */
    public final void setStr(String v) {
        wStr(v);
    }

    public String getOrigStr() {
        return FOrigStr;
    }

    public void setOrigStr(String value) {
        FOrigStr = value;
    }

    public TPDFStringEncoding getEncoding() {
        return FEncoding;
    }

    /**
     * Takes effect at the next setStr; FData is not rewritten here.
     */
    public void setEncoding(TPDFStringEncoding value) {
        FEncoding = value;
    }

    /**
     * Calls the superclass's no-argument constructor and sets neither field, so FEncoding and
     * FOrigStr stay null.
     */
    public TElPDFString() {
    }

    /**
     * Initial capacity of the work buffer in rStr and wStr; addB enlarges it as bytes are added.
     */
    protected static final int BufGrowSz = 128;


}
