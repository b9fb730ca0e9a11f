/*
 * Shared static helpers for a MIME library: classifying header fields, quoting and unquoting
 * header words, decoding RFC 2047 encoded words, and writing header values onto folded lines.
 * Decoding runs from the four-argument convertString through combineEncodedWords, which joins
 * adjacent encoded words, into convertToWideString. That method pulls tokens with getNextToken
 * (built on isEncodedWord, getPlainText and getEncodedWord) and converts each one from its charset
 * to UTF-16. Encoding runs from assemblePart either to encode, which writes =?charset?B?...?= or
 * =?charset?Q?...?= words, or to encode8bit, which writes raw charset bytes; both fold lines with
 * CR LF and whitespace. The shared state is the lazily built UnstructuredFields list plus the
 * handler registry and charset tables that initialize() sets up once when the final static block
 * calls it. String positions are 1-based throughout, as the charAt(i - 1) pattern shows.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBChSCJK;
import ObnoRix.Base.SBChSConv;
import ObnoRix.Base.SBChSConvCharsets;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBMIME {
    /**
     * The default X-Mailer value below starts with this prefix, so a prefix test recognises that
     * value whatever suffix follows.
     */
    public static final String cXMailerPrefix = "EldoS MIMEBlackbox";
    public static final String cXMailerDefaultFieldValue = "EldoS MIMEBlackbox, version: 15.1.301.0";

    /**
     * Compares two strings case-insensitively by upper-casing both with SBStrUtils.upperCase and
     * comparing them with the runtime string comparison, where a zero result means equal.
     * isAddressListField, isMessageScopeField and isAttachmentHeader depend on it, which is why
     * "cc" matches the table entry "CC".
     */
    public static final boolean wideSameText(String S1, String S2) {
        boolean result = false;
        if (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(S1), SBStrUtils.upperCase(S2)) != 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reads the stream one byte at a time from its current position and returns the bytes up to
     * and including the blank line that closes a header block. On success the stream is left just
     * past that blank line. If the stream runs out first, the position is restored to where
     * reading began and an empty string is returned, so no data is consumed. Example: the bytes
     * "A: b" CR LF CR LF "body" return the first 8 bytes and leave the position at the first byte
     * of "body".
     */
    public static final AnsistringClass getHeaderFromStream(TElStream Source) {
        byte[] ch = new byte[1];
        AnsistringClass result = null;
        AnsistringClass Tmp = null;

        int Len = 0;
        long Saved = 0;

        result = SBUtils.emptyAnsiString();
        Len = 0;
        // Start position, restored when the data ends before a terminator is found.
        Saved = Source.getPosition();
        do {
            // A short read means the end of the data, so the partial header is discarded instead
            // of being returned.
            if (Source.read(ch, 0, 1) != 1) {
                try {
                    Source.setPosition(Saved);
                    result = SBUtils.emptyAnsiString();
                } catch (Exception e) {
                    // A failure while rewinding is reported as EElMIMEError when
                    // defaultExceptionHandler returns false; otherwise the original exception
                    // propagates.
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        throw new EElMIMEError(
                                "Invalid MIME header");
                    } else {
                        throw e;
                    }
                }
                return result;
            }
            // Each append builds a new string, and the previous value held in Tmp is released
            // right after.
            Tmp = result;
            result = SBStrUtils
                    .sbConcatAnsiStrings(Tmp, system.fpc_char_to_ansistr(
                            (byte) ((ch[0] & 0xff) & 0xff), (short) 0));
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = Tmp;
                SBUtils.releaseString(varargRef);
                Tmp = varargRef[0];
            }
            // the header ends with an empty line (CRLF CRLF) or is a single CRLF
        } while (!(((++Len == 2 && (result.charAt(0) & 0xff) == 13 && (result
                .charAt(1) & 0xff) == 10)) || ((Len >= 4
                && (result.charAt(Len - 1) & 0xff) == 10
                && (result.charAt((Len - 1) - 1) & 0xff) == 13
                && (result.charAt((Len - 2) - 1) & 0xff) == 10 && (result
                .charAt((Len - 3) - 1) & 0xff) == 13))));

        return result;
    }

    /**
     * Undoes quoting on Str[0] in place. When the whole value is a single quoted string (per
     * isInQuotationMarks), the outer quotes are removed, and if a backslash remains, each escaping
     * backslash is removed while the character it escapes is kept. Example: the quoted text "a\"b"
     * becomes a"b. Empty values and values that are not fully quoted are left unchanged. This
     * reverses the form that setInQuotationMarks produces.
     */
    public static final void deleteQuotationMarks(String[] Str) {
        int i, Count;
        char ch;
        Object SB = null;

        if (!SBStrUtils.stringIsEmpty(Str[0]) && isInQuotationMarks(Str[0])) {
            {
                String[] arg = new String[1];
                system.fpc_initialize_array_unicodestring(arg, 0);
                String[] varargRef = arg;
                varargRef[0] = Str[0];
                deleteFirstLastSymbols(varargRef);
                Str[0] = varargRef[0];
            }
            // stringIndexOfU results are treated as 1-based, with values below 1 meaning not
            // found, so the backslash pass is skipped when the text has no backslash.
            if (SBStrUtils.stringIndexOfU(Str[0], chBack) >= 1) {
                i = 0;
                Count = (Str[0] == null ? 0 : Str[0].length());

                SB = new StringBuilder(Str[0]);
                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = Str[0];
                    SBUtils.releaseString(varargRef);
                    Str[0] = varargRef[0];
                }
                // removes each escaping backslash and keeps the escaped character
                while (Count > i) {
                    // After a deletion the escaped character slides to index i, and the i++ below
                    // steps over it. As a result an escaped backslash survives as one backslash,
                    // and Count shrinks so the bound tracks the shorter builder.
                    ch = ((StringBuilder) SB).charAt(i);
                    if (chBack == ch) {
                        ((StringBuilder) SB).deleteCharAt(i);
                        Count--;
                    }
                    i++;
                }

                Str[0] = ((StringBuilder) SB).toString();
                {
                    Object[] arg = new Object[1];
                    arg[0] = SB;
                    SBUtils.freeAndNil(arg);
                    SB = arg[0];
                }
            }
        }
    }

    /**
     * Quotes Str[0] in place, but only when needed. A non-empty value that is not already quoted
     * is wrapped when it contains any character outside 33..126 (which covers space and control
     * characters) or any character from quotationSpecials. Inside the quotes, every double quote
     * and backslash gets a backslash in front. Example: John "J" Doe contains spaces, so it
     * becomes "John \"J\" Doe", while the token abc is returned unchanged.
     */
    public static final void setInQuotationMarks(String[] Str) {
        char ch;
        int i, Len;
        boolean IsNeeded;
        Object SB = null;

        if (!SBStrUtils.stringIsEmpty(Str[0]) && !isInQuotationMarks(Str[0])) {
            IsNeeded = false;
            Len = (Str[0] == null ? 0 : Str[0].length());
            // This first pass only decides whether quoting is required and stops at the first
            // character that demands it.
            for (i = 1; i - 1 < Len; i++) {
                ch = Str[0].charAt(i - 1);
                if ((ch > (char) 32 && ch <= (char) 126)
                        && SBStrUtils.stringIndexOfU(quotationSpecials, ch) < 1)
                    continue;
                IsNeeded = true;
                break;
            }

            if (IsNeeded) {
                i = 1;
                Len = (Str[0] == null ? 0 : Str[0].length());

                SB = new StringBuilder(Str[0]);
                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = Str[0];
                    SBUtils.releaseString(varargRef);
                    Str[0] = varargRef[0];
                }
                // i is a 1-based index into the builder. After a backslash is inserted before a
                // quote or backslash, i skips both the new backslash and the original character,
                // and Len grows by one, so each character is escaped exactly once. Example: for
                // a"b, i = 2 finds the quote, the builder becomes a\"b, and i moves to 4, which is
                // b.
                while (Len >= i) {
                    ch = ((StringBuilder) SB).charAt(i - 1);
                    if (ch == chQuote || ch == chBack) {
                        ((StringBuilder) SB).insert(i - 1, chBack);
                        i += 2;
                        Len++;
                    } else {
                        i++;
                    }
                }
                ((StringBuilder) SB).insert(0, chQuote);
                ((StringBuilder) SB).append(chQuote);
                Str[0] = ((StringBuilder) SB).toString();
                {
                    Object[] arg = new Object[1];
                    arg[0] = SB;
                    SBUtils.freeAndNil(arg);
                    SB = arg[0];
                }
            }
        }
    }

    /**
     * Tells whether FieldName names an address-list header from addressListFields. With
     * CheckPartial false, the whole name must equal an entry, ignoring case. With CheckPartial
     * true, FieldName must start with an entry followed by a colon, so a full header line such as
     * "To: a@b" can be tested; convertToWideString uses it this way on the text decoded so far. A
     * bare "To" fails the partial test because the colon is required.
     */
    public static final boolean isAddressListField(String FieldName,
            boolean CheckPartial) {
        String S = "";
        boolean result = false;
        int I;

        result = true;

        I = -1;
        do {
            I++;
            if (CheckPartial) {
                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = S;
                    // S is rebuilt each round as the entry plus ":" and is released in the finally
                    // block, including when a match returns early.
                    system.fpc_unicodestr_concat(varargRef,
                            addressListFields[I], ":");
                    S = varargRef[0];
                }
                try {
                    if (SBStrUtils.stringStartsWith(FieldName, S, true)) {
                        result = true;
                        return result;
                    }
                } finally {
                    {
                        String[] arg = new String[1];
                        system.fpc_initialize_array_unicodestring(arg, 0);
                        String[] varargRef = arg;
                        varargRef[0] = S;
                        SBUtils.releaseString(varargRef);
                        S = varargRef[0];
                    }
                }
            } else {
                if (wideSameText(FieldName, addressListFields[I])) {
                    result = true;
                    return result;
                }
            }
        } while (!(I >= 15));

        result = false;
        return result;
    }

    /**
     * Looks FieldName up case-insensitively in the 24-entry messageScopeFields table. The result
     * is preset to true so the return inside the loop reports a match, and false is set only after
     * every entry has failed. The loop bound 23 must match the table size.
     */
    public static final boolean isMessageScopeField(String FieldName) {
        boolean result = false;
        int I;

        result = true;

        I = -1;
        do {
            I++;
            if (wideSameText(FieldName, messageScopeFields[I]))
                return result;
        } while (!(I >= 23));

        result = false;
        return result;
    }

    /**
     * Sorted list of lower-cased names treated as unstructured fields. It is null until first use
     * and is freed again in the unit finalization code below.
     */
    static TElStringList UnstructuredFields = null;

    /**
     * Lower-cases FieldName before searching, because registerUnstructuredField stores only
     * lower-cased names; this makes the check case-insensitive. Example: "SUBJECT" matches the
     * built-in "subject" entry. The list is created on first use, so calling this before any
     * registration still works.
     */
    public static final boolean isUnstructuredField(String FieldName) {
        boolean result = false;
        if (UnstructuredFields == null) {
            initializeUnstructuredFields();
        }

        if (UnstructuredFields != null) {
            if (UnstructuredFields.indexOf(SBStrUtils
                    .stringToLower(FieldName)) >= 0) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Adds FieldName to the unstructured list in lower case. A name already present is not added
     * again, so registering the same name twice is harmless.
     */
    public static final void registerUnstructuredField(String FieldName) {
        String Lowered = "";
        if (UnstructuredFields == null) {
            initializeUnstructuredFields();
        }
        Lowered = SBStrUtils.stringToLower(FieldName);
        if (UnstructuredFields.indexOf(Lowered) < 0) {
            UnstructuredFields.add(Lowered);
        }
        {
            String[] arg = new String[1];
            system.fpc_initialize_array_unicodestring(arg, 0);
            String[] varargRef = arg;
            varargRef[0] = Lowered;
            SBUtils.releaseString(varargRef);
            Lowered = varargRef[0];
        }
    }

    /**
     * Guards initialize() so its setup runs once; it becomes true only after every step of
     * initialize() has completed.
     */
    static boolean bIsInit = false;

    /**
     * Prepares the charset converter objects and tables, fills cCapMultiPart with the bytes of a
     * fixed sentence about multipart MIME format, creates the part-handler registry, and marks the
     * class as initialized. The static block at the end of the class calls it, so the setup
     * happens during class initialization, and later calls return immediately.
     */
    public static final void initialize() {

        if (!bIsInit) {
            if (!bIsInit) {
                SBChSConv.initializeCharsetObjects();

                SBChSConvCharsets.initialize();
                SBChSCJK.initialize();
                // The literal is assembled from pieces and its bytes are deep-copied into the
                // shared cCapMultiPart object.
                TByteArrayConst.assign(
                        SBUtils.bytesOfString("This is a multi" + // (* do not localize *)
                                "-p" + // (* do not localize *)
                                "art messag" + // (* do not localize *)
                                "e in MIME format.")).fpcDeepCopy(
                        cCapMultiPart);

                RegisteredMessagePartHandlers = new TElRegisteredMessagePartHandlers();

                bIsInit = true;
            }
        }
    }

    /**
     * Line width used by encode, before the first encoded word is written, to decide whether a
     * word of minimum size still fits after the text already on the line.
     */
    static final byte cMaxCountAssembleLineSymbol = 78;

    static final void tickCounter() {
        G_TickCounter++;
    }

    /**
     * Creates the sorted list and seeds it with the Subject field name. The list must be assigned
     * before registerUnstructuredField runs, because that method calls back here whenever it finds
     * the list null.
     */
    static final void initializeUnstructuredFields() {
        if (UnstructuredFields == null) {
            UnstructuredFields = new TElStringList();
            UnstructuredFields.setSorted(true);
            registerUnstructuredField(cwsSubject);
        }
    }

    static int tickCounterMaxCount = 32;

    /**
     * Removes the tabs and spaces that separate two adjacent encoded words, as RFC 2047 decoding
     * requires, and keeps all other text unchanged. It scans once: "=?" opens a word, the next two
     * '?' end the charset and encoding fields, and a further '?' followed by '=' closes it. Size
     * records the span from First through the closing "?=". When another "=?" appears after
     * nothing but whitespace, that span is appended and First jumps to the new word, which drops
     * the whitespace. Example: "=?a?Q?x?= =?a?Q?y?=" (19 bytes) becomes the two words joined, 18
     * bytes.
     */
    static final AnsistringClass combineEncodedWords(
            AnsistringClass Data) {
        AnsistringClass result = null;
        AnsistringClass Part = null;
        AnsistringClass Temp = null;
        int I = 0, First, Last, Size;
        boolean InsideEncoded;
        boolean LastEncoded;
        boolean CharsetFound, EncodingFound;

        result = SBUtils.emptyAnsiString();
        First = 1;
        Last = (Data == null ? 0 : Data.length());
        Size = 0;
        InsideEncoded = false;
        LastEncoded = false;
        CharsetFound = false;
        EncodingFound = false;
        // The loop stops one byte before the end, so the one-byte lookahead at I + 1 always stays
        // inside Data.
        for (I = First; I < Last; I++) {
            if (!InsideEncoded && ((Data.charAt(I - 1) & 0xff) == 61)
                    && ((Data.charAt((I + 1) - 1) & 0xff) == 63)) {
                // LastEncoded still being true means only tabs and spaces followed the previous
                // word. The code therefore copies from First through that word's "?=" and restarts
                // at the new word.
                if (LastEncoded) {
                    Part = SBStrUtils.sbCopy(Data, First, Size);
                    Temp = SBStrUtils.sbConcatAnsiStrings(result, Part);
                    {
                        AnsistringClass[] arg = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg, 0);
                        AnsistringClass[] varargRef = arg;
                        varargRef[0] = result;
                        SBUtils.releaseString(varargRef);
                        result = varargRef[0];
                    }
                    {
                        AnsistringClass[] arg = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg, 0);
                        AnsistringClass[] varargRef = arg;
                        varargRef[0] = Part;
                        SBUtils.releaseString(varargRef);
                        Part = varargRef[0];
                    }

                    result = Temp;
                    LastEncoded = false;
                    First = I;
                }
                InsideEncoded = true;
                CharsetFound = false;
                EncodingFound = false;
                // Skips the '?' of "=?" so it is not counted as the end of the charset field.
                I++;
                continue;
            }
            if (InsideEncoded && ((Data.charAt(I - 1) & 0xff) == 63)) {
                if (!CharsetFound) {
                    CharsetFound = true;
                    continue;
                }
                if (!EncodingFound) {
                    EncodingFound = true;
                    continue;
                }
                // This is a '?' after the encoding field: if '=' follows, the word ends, and Size
                // runs from First through that '=' (hence the + 2). A '?' not followed by '=' is
                // passed over and scanning continues inside the word.
                if (((Data.charAt((I + 1) - 1)) & 0xff) == 61) {
                    InsideEncoded = false;
                    LastEncoded = true;
                    Size = (I - First) + 2;
                    I++;
                }
                continue;
            }
            // Any character other than tab or space after a closed word means the words are not
            // adjacent, so the whitespace between them is kept.
            if (LastEncoded && ((Data.charAt(I - 1) & 0xff) != 9)
                    && ((Data.charAt(I - 1) & 0xff) != 32)) {
                LastEncoded = false;
                continue;
            }
        }

        // Whatever remains from First to the end is appended. With no encoded words, First stays 1
        // and Data is copied whole; an empty Data gives a zero-length copy.
        Size = (Last - First) + 1;
        Part = SBStrUtils.sbCopy(Data, First, Size);
        Temp = SBStrUtils.sbConcatAnsiStrings(result, Part);
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = result;
            SBUtils.releaseString(varargRef);
            result = varargRef[0];
        }
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = Part;
            SBUtils.releaseString(varargRef);
            Part = varargRef[0];
        }
        result = Temp;

        return result;
    }

    /**
     * True when the 1-based Offset points at "=?" and at least one more byte follows the '='. Only
     * the opening pair is checked here; getEncodedWord finds where the word ends.
     */
    static final boolean isEncodedWord(AnsistringClass Source,
            int Offset, int Last) {
        boolean result;
        if (((Source.charAt(Offset - 1) & 0xff) == 61) && (Last > Offset)
                && ((Source.charAt((Offset + 1) - 1) & 0xff) == 63)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the 1-based position where the plain run that starts at Start ends. That is the
     * position of the next "=?", or Last + 1 when none is found, so the caller's copy of (result -
     * Start) bytes excludes the marker. Examples: in "ab=?x" from Start 1 the result is 3, giving
     * the token "ab"; in "abc" it is 4, giving the whole string.
     */
    static final int getPlainText(AnsistringClass Source, int Start,
            int Last) {
        int result = 0;

        result = Start;
        while (true) {
            if (Last <= result) {
                result++;
                return result;
            }

            if (((Source.charAt(result - 1) & 0xff) == 61)
                    && ((Source.charAt((result + 1) - 1) & 0xff) == 63)) {
                break;
            }
            result++;
        }

        return result;
    }

    /**
     * Finds the end of the encoded word that opens at Offset and reports its transfer encoding.
     * Scanning starts after "=?". The first '?' ends the charset, and at the second '?' the byte
     * before it selects etBase64 (B or b) or etQuotedPrintable (Q or q). Any later '?' followed by
     * '=' closes the word, and the position just past that '=' is returned. Example:
     * "=?utf-8?B?QQ==?=" scanned from 1 returns 17 with etBase64. An unterminated word returns
     * Last with the encoding reset to etNotEncoded.
     */
    static final int getEncodedWord(AnsistringClass Source, int Offset,
            int Last, TElEncodingType[] Encoding) {
        Encoding[0] = TElEncodingType.etNotEncoded;
        int result = 0;
        boolean CharsetFound, EncodingFound;
        short Enc;

        result = Offset + 2;
        CharsetFound = false;
        EncodingFound = false;
        Encoding[0] = TElEncodingType.etNotEncoded;
        while (Last > result) {
            if ((Source.charAt(result - 1) & 0xff) == 63) {
                if (!CharsetFound) {
                    CharsetFound = true;
                } else {
                    if (!EncodingFound) {
                        EncodingFound = true;
                        // Only the single byte before the second '?' is examined, so a longer
                        // encoding field is judged by its last letter, and any other letter leaves
                        // etNotEncoded.
                        Enc = (short) (Source.charAt((result - 1) - 1) & 0xff);
                        switch (Enc) {
                        case 66: // B
                        case 98: // b
                            Encoding[0] = TElEncodingType.etBase64;
                            break;
                        case 81: // Q
                        case 113: // q
                            Encoding[0] = TElEncodingType.etQuotedPrintable;
                            break;
                        }
                    } else {
                        if ((Source.charAt((result + 1) - 1) & 0xff) == 61) {
                            result += 2;
                            return result;
                        }
                    }
                }
            }
            result++;
        }
        // Reached only for an unterminated word. Returning Last makes getNextToken end the token
        // one byte early, and the next call then returns that final byte as plain text.
        Encoding[0] = TElEncodingType.etNotEncoded;
        return result;
    }

    /**
     * Cuts the next token from Source at the 1-based Offset[0] and moves Offset[0] past it. A
     * token is either a run of plain text up to the next "=?" or one whole encoded word, whose
     * encoding is returned in Encoding[0]; plain runs report etNotEncoded. Example: "ab=?x?Q?y?="
     * yields "ab", then the 9-byte encoded word with etQuotedPrintable, then false. An Offset
     * outside 1..length gives an empty token and false, which is how convertToWideString detects
     * the end.
     */
    static final boolean getNextToken(AnsistringClass Source,
            int[] Offset, AnsistringClass[] Token, TElEncodingType[] Encoding) {
        Token[0] = null;
        Encoding[0] = TElEncodingType.etNotEncoded;
        boolean result;
        int First, Last;
        result = false;
        Encoding[0] = TElEncodingType.etNotEncoded;
        result = false;
        First = Offset[0];
        Last = (Source == null ? 0 : Source.length());
        if ((Offset[0] < 1) || Offset[0] > Last) {
            Token[0] = SBUtils.emptyAnsiString();
        } else {
            if (!isEncodedWord(Source, Offset[0], Last)) {

                Offset[0] = getPlainText(Source, Offset[0], Last);
            } else {
                int wordStart = Offset[0];
                TElEncodingType[] argVarArray = new TElEncodingType[1];
                system.fpc_initialize_array_object(argVarArray, 0,
                        TElEncodingType.etNotEncoded);
                TElEncodingType[] varargRef = argVarArray;
                int encodedWord = getEncodedWord(Source, wordStart, Last,
                        varargRef);
                Encoding[0] = varargRef[0];
                Offset[0] = encodedWord;
            }
            // The token runs from the old offset up to, but not including, the new one, so an
            // empty result is only possible when the offset did not move.
            Token[0] = SBStrUtils.sbCopy(Source, First, Offset[0] - First);
            int tokenLength = (Token[0] == null ? 0 : Token[0].length());
            if (tokenLength == 0) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Decodes a header value into a Unicode string by walking the tokens from getNextToken.
     * SBMIMEEnc.decodeHeader decodes encoded words and reports the charset each one names; plain
     * runs pass through as raw bytes. Each token is converted to UTF-16 from its named charset,
     * unless IgnoreSpecifiedCharset is set or no charset was named; then DefaultCharset is used,
     * or iso-8859-1 when that is empty too. Returns 1 (the value of EL_WARNING) if any conversion
     * reported failure, otherwise 0, and the converted text is appended to Decoded[0] either way.
     */
    static final int convertToWideString(AnsistringClass Source,
            String DefaultCharset, boolean IgnoreSpecifiedCharset,
            String[] Decoded) {
        AnsistringClass Token = null;
        AnsistringClass Buffer = null;
        String SpecifiedCharset = "";
        String Part = "";
        int result = 0;
        TElConverter Converter = null;
        int Offset = 0;

        TElEncodingType Encoding = TElEncodingType.etNotEncoded;

        result = 0;
        Decoded[0] = "";
        Part = "";

        Offset = 1;
        // A single converter targeting UTF-16 is reused for every token, with only its source
        // charset changing. The finally block frees it even when decoding throws.
        Converter = new TElConverter(SBStrUtils.EmptyString, "utf-16");

        try {
            while (true) {
                {
                    int[] argOffset = new int[1];
                    argOffset[0] = Offset;
                    AnsistringClass[] argToken = new AnsistringClass[1];
                    system.fpc_initialize_array_ansistring(argToken, 0);
                    TElEncodingType[] argEncoding = new TElEncodingType[1];
                    system.fpc_initialize_array_object(argEncoding, 0,
                            TElEncodingType.etNotEncoded);
                    boolean nextToken = getNextToken(Source, argOffset,
                            argToken, argEncoding);
                    Offset = argOffset[0];
                    Token = argToken[0];
                    Encoding = argEncoding[0];
                    if (!nextToken) {
                        break;
                    }
                }

                if ((Token == null ? 0 : Token.length()) == 0) {
                    break;
                }
                // Reset for every token, so a charset named by one encoded word is not applied to
                // the plain text that follows it.
                SpecifiedCharset = SBStrUtils.EmptyString;
                if (Encoding.fpcOrdinal() != 0) {
                    {
                        String[] arg = new String[1];
                        system.fpc_initialize_array_unicodestring(arg, 0);
                        String[] varargRef = arg;
                        AnsistringClass[] arg_1 = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg_1, 0);
                        AnsistringClass[] varargRef_1 = arg_1;
                        SBMIMEEnc.decodeHeader(Token, Encoding, varargRef,
                                varargRef_1);
                        SpecifiedCharset = varargRef[0];
                        Buffer = varargRef_1[0];
                        {
                            AnsistringClass[] arg_2 = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg_2, 0);
                            AnsistringClass[] varargRef_2 = arg_2;
                            varargRef_2[0] = Token;
                            SBUtils.releaseString(varargRef_2);
                            Token = varargRef_2[0];
                        }
                        // The decoded bytes replace the encoded token, and the token is released
                        // first.
                        Token = Buffer;
                    }
                }
                if (!IgnoreSpecifiedCharset
                        && !SBStrUtils.stringIsEmpty(SpecifiedCharset)) {
                    Converter.setSrcCharsetName(SpecifiedCharset);
                } else {
                    if (!SBStrUtils.stringIsEmpty(DefaultCharset)) {
                        Converter.setSrcCharsetName(DefaultCharset);
                    } else {
                        Converter.setSrcCharsetName("iso-8859-1");

                    }
                }
                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = Part;
                    boolean convert = Converter.convert(Token, varargRef,
                            (short) 0);
                    Part = varargRef[0];
                    if (!convert) {
                        result = 1;
                    }
                }

                {
                    AnsistringClass[] arg = new AnsistringClass[1];
                    system.fpc_initialize_array_ansistring(arg, 0);
                    AnsistringClass[] varargRef = arg;
                    varargRef[0] = Token;
                    SBUtils.releaseString(varargRef);
                    Token = varargRef[0];
                }
                // Inside an address-list header line (the text decoded so far starts with a name
                // such as "From:"), a decoded display name is passed to setInQuotationMarks. A
                // comma or similar special character then stays inside quotes instead of looking
                // like an address separator. This step is skipped when the decoded text already
                // ends with a quote, meaning the word sits inside an existing quoted string.
                if ((Encoding.fpcOrdinal() != 0)
                        && isAddressListField(Decoded[0], true)
                        && !SBStrUtils.stringIsEmpty(Decoded[0])) {
                    if (Decoded[0].charAt((Decoded[0] == null ? 0 : Decoded[0]
                            .length()) - 1) != chQuote) {
                        {
                            String[] arg = new String[1];
                            system.fpc_initialize_array_unicodestring(arg, 0);
                            String[] varargRef = arg;
                            varargRef[0] = Part;
                            setInQuotationMarks(varargRef);
                            Part = varargRef[0];
                        }
                    }
                }

                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = Decoded[0];
                    system.fpc_unicodestr_concat(varargRef, Decoded[0], Part);
                    Decoded[0] = varargRef[0];
                }
                {
                    String[] arg = new String[1];
                    system.fpc_initialize_array_unicodestring(arg, 0);
                    String[] varargRef = arg;
                    varargRef[0] = Part;
                    SBUtils.releaseString(varargRef);
                    Part = varargRef[0];
                }

            }
        } finally {
            {
                Object[] arg = new Object[1];
                arg[0] = Converter;
                SBUtils.freeAndNil(arg);
                Converter = (TElConverter) arg[0];
            }
        }

        return result;
    }

    /**
     * Decodes a raw header value in two steps: combineEncodedWords first joins adjacent encoded
     * words, then convertToWideString decodes and converts the result. ConvResult[0] is only ever
     * raised, so a caller can thread one status through several calls and keep the worst. Example:
     * an earlier 1 stays 1 even when this call returns 0.
     */
    static final String convertString(String Source, String Charset,
            boolean IgnoreNativeCharset, int[] ConvResult) {
        String result = "";
        AnsistringClass Temp = null;
        AnsistringClass Combined = null;

        int TempResult = 0;

        result = SBStrUtils.EmptyString;
        Temp = SBUtils.ansiStringOfString(Source);
        Combined = combineEncodedWords(Temp);
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = Temp;
            SBUtils.releaseString(varargRef);
            Temp = varargRef[0];
        }
        {
            String[] arg = new String[1];
            system.fpc_initialize_array_unicodestring(arg, 0);
            String[] varargRef = arg;
            varargRef[0] = result;
            TempResult = convertToWideString(Combined, Charset,
                    IgnoreNativeCharset,
                    varargRef);
            result = varargRef[0];
        }
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = Combined;
            SBUtils.releaseString(varargRef);
            Combined = varargRef[0];
        }
        if (ConvResult[0] < TempResult) {
            ConvResult[0] = TempResult;
        }

        return result;
    }

    /**
     * Converts the whole value from Charset to UTF-16 in one pass after combining encoded words,
     * without decoding them, so any "=?...?=" text remains in the result as literal characters. A
     * failed conversion sets ConvResult[0] to 1 only if it was still 0, leaving any larger status
     * in place. The converter and the combined bytes are released in the finally block.
     */
    static final String convertString(String Source, String Charset,
            int[] ConvResult) {
        String result = "";
        AnsistringClass Temp = null;
        AnsistringClass Combined = null;
        TElConverter Conv = null;

        result = SBStrUtils.EmptyString;
        Temp = SBUtils.ansiStringOfString(Source);
        Combined = combineEncodedWords(Temp);
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = Temp;
            SBUtils.releaseString(varargRef);
            Temp = varargRef[0];
        }
        Conv = new TElConverter(Charset, "utf-16");
        try {
            String[] arg = new String[1];
            system.fpc_initialize_array_unicodestring(arg, 0);
            String[] varargRef = arg;
            varargRef[0] = result;
            boolean convert = Conv.convert(Combined, varargRef, (short) 0);
            result = varargRef[0];
            if (!convert
                    && (ConvResult[0] == 0)) {
                ConvResult[0] = 1;
            }
        } finally {
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = Combined;
                SBUtils.releaseString(varargRef);
                Combined = varargRef[0];
            }
            {
                Object[] arg = new Object[1];
                arg[0] = Conv;
                SBUtils.freeAndNil(arg);
                Conv = (TElConverter) arg[0];
            }
        }

        return result;
    }

    /**
     * Chooses a transfer encoding for the first DataLen bytes of Data. The result is 7bit when no
     * byte has its high bit set; otherwise it is whichever of Base64 and quoted-printable produces
     * less output, with Base64 winning a tie. The sizes come from running both encoders over the
     * data into TNullMIMEStream sinks and comparing the sizes those sinks report. A DataLen larger
     * than the array is clamped to its length, and empty or zero-length input yields 7bit.
     */
    static final TElDataEnc autodetectEnc(byte[] Data, int DataLen) {
        TElDataEnc result = TElDataEnc.de7Bit;

        boolean bOK;
        int i = 0;
        TNullMIMEStream smNullQuotedPrintable = null;
        TNullMIMEStream smNullBase64 = null;
        TElQuotedPrintableStream smQuotedPrintable = null;
        TElBase64Stream smBase64 = null;

        result = TElDataEnc.de7Bit;
        bOK = true;
        i = 0;
        if (((Data != null ? Data.length : 0)) < DataLen) {
            DataLen = (Data != null ? Data.length : 0);
        }

        while (DataLen > i) {
            // A byte differs from itself masked with 0x7F only when its high bit is set, and the
            // first such byte ends the scan.
            if (((Data[i] & 0xff) & 0xff) != ((short) (((short) (Data[i] & 0xff) & 0x7f)))) {
                bOK = false;
                break;
            }
            i++;
        }

        // non-7-bit data: pick whichever encoding yields the smaller output
        if (!bOK) {
            smNullBase64 = null;
            smQuotedPrintable = null;
            smBase64 = null;

            smNullQuotedPrintable = new TNullMIMEStream(0);
            try {
                smNullBase64 = new TNullMIMEStream(0);
                smQuotedPrintable = new TElQuotedPrintableStream(smNullQuotedPrintable, -1, 0);
                smBase64 = new TElBase64Stream(smNullBase64, -1, 0);

                smQuotedPrintable.writeEx(Data, 0, DataLen);
                smBase64.writeEx(Data, 0, DataLen);

                if (smNullBase64.getSize() <= smNullQuotedPrintable.getSize()) {
                    result = TElDataEnc.deBase64;
                } else {
                    result = TElDataEnc.deQuotedPrintable;
                }
            } finally {
                {
                    // The encoder streams are freed before the sinks they write into, and the
                    // finally block runs even if an encoder throws.
                    Object[] arg = new Object[1];
                    arg[0] = smQuotedPrintable;
                    SBUtils.freeAndNil(arg);
                    smQuotedPrintable = (TElQuotedPrintableStream) arg[0];
                }
                {
                    Object[] arg = new Object[1];
                    arg[0] = smBase64;
                    SBUtils.freeAndNil(arg);
                    smBase64 = (TElBase64Stream) arg[0];
                }
                {
                    Object[] arg = new Object[1];
                    arg[0] = smNullBase64;
                    SBUtils.freeAndNil(arg);
                    smNullBase64 = (TNullMIMEStream) arg[0];
                }
                {
                    Object[] arg = new Object[1];
                    arg[0] = smNullQuotedPrintable;
                    SBUtils.freeAndNil(arg);
                    smNullQuotedPrintable = (TNullMIMEStream) arg[0];
                }
            }

        }

        return result;
    }

    /**
     * True when Str is exactly one quoted string: it starts and ends with a double quote, the
     * closing quote has no backslash before it, and no other unescaped quote occurs inside.
     * Counting starts at 1 for the opening quote and returns false as soon as a third unescaped
     * quote appears. Examples: "a\"b" with its outer quotes is true, "a"b" is false with three
     * quotes, and the two-character "" is true.
     */
    static final boolean isInQuotationMarks(String Str) {
        boolean result = false;
        int i = 0;
        int Count = 0;

        result = false;
        i = (Str == null ? 0 : Str.length());
        if ((i > 1) && (Str.charAt(0) == chQuote)
                && (Str.charAt(i - 1) == chQuote)
                && (Str.charAt((i - 1) - 1) != chBack)) {
            Count = 1;
            i = 2;
            while (i - 1 < (Str == null ? 0 : Str.length())) {
                if ((Str.charAt(i - 1) == chQuote)
                        && Str.charAt((i - 1) - 1) != chBack) {
                    Count += 1;
                }
                if (Count > 2) {
                    return result;
                }
                i++;
            }
            if (Count == 2) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks angle brackets (chLess and chMore). Str must start with '<', the nesting depth
     * counted from there must fall back to zero, and the last character must be '>'. The scan
     * stops at the first point where the depth reaches zero. Examples: <a<b>> is true, <a>x is
     * false, and a<b> is false because it does not start with '<'.
     */
    static final boolean isInParentheses(String Str) {
        boolean result = false;
        int i = 0;
        int Count = 0;

        result = false;
        if (((Str == null ? 0 : Str.length())) >= 2 && (Str.charAt(0) == chLess)) {
            Count = 1;
            i = 2;
            while (i - 1 < (Str == null ? 0 : Str.length())) {
                if (Str.charAt(i - 1) == chLess) {
                    Count++;
                } else if (Str.charAt(i - 1) == chMore) {
                    Count--;
                    if (Count == 0) {
                        break;
                    }
                }
                i++;

            }
            if ((Count == 0) && (Str.charAt((Str == null ? 0 : Str.length()) - 1) == chMore)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the first and last characters of Str[0] in place, and a value of two characters or
     * fewer becomes empty. stringSubstring takes a 1-based start and a length. Example: "<x@y>" (5
     * characters) keeps 3 characters from position 2, giving x@y.
     */
    static final void deleteFirstLastSymbols(String[] Str) {
        if ((Str[0] == null ? 0 : Str[0].length()) <= 2) {
            Str[0] = "";
        } else {
            Str[0] = SBStrUtils.stringSubstring(Str[0], 2, (Str[0] == null ? 0
                    : Str[0].length()) - 2);
        }
    }

    /**
     * Byte-string version of the method above, using fpc_ansistr_copy with the same 1-based start
     * and count; values of two bytes or fewer are cut to length 0.
     */
    static final void deleteFirstLastSymbols(AnsistringClass[] Str) {
        if ((Str[0] == null ? 0 : Str[0].length()) <= 2) {
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = Str[0];
                SBUtils.setLength(varargRef, 0);
                Str[0] = varargRef[0];
            }
        } else {
            Str[0] = system.fpc_ansistr_copy(Str[0], 2,
                    (Str[0] == null ? 0 : Str[0].length()) - 2);
        }
    }

    /**
     * Strips the outer angle brackets only when isInParentheses accepts the whole value. Example:
     * <x@y> becomes x@y, while <a>b is left as it is.
     */
    static final void deleteParentheses(String[] Str) {
        if (isInParentheses(Str[0])) {
            {
                String[] arg = new String[1];
                system.fpc_initialize_array_unicodestring(arg, 0);
                String[] varargRef = arg;
                varargRef[0] = Str[0];
                deleteFirstLastSymbols(varargRef);
                Str[0] = varargRef[0];
            }
        }
    }

    /**
     * True when S contains any character above 0x7F, which cannot be sent as plain 7-bit header
     * text; empty or null input gives false. The value is cast to short and masked with 0xFF80.
     * This catches every value from 0x80 upward, including those above 0x7FFF, which turn negative
     * in the cast but still keep the masked bits set.
     */
    static final boolean isEncodingRequired(String S) {
        boolean result = false;

        int I;

        result = (S == null ? 0 : S.length()) != 0;
        if (result) {
            I = 1;

            while (I - 1 < (S == null ? 0 : S.length())) {
                if (((((short) S.charAt(I - 1) & 0xff80 & 0xffff)) != 0)) {
                    return result;
                }
                I++;
            }

            result = false;
        }

        return result;
    }

    /**
     * Returns the media type before '/', for example text from text/plain. Without a slash the
     * whole string is returned, and no trimming is done, unlike getContentSubTypePart.
     */
    static final String getContentTypePart(String Str) {
        String result = "";
        int i;
        i = SBStrUtils.stringIndexOfU(Str, '/');
        if (i < 1) {
            result = Str;
        } else {
            result = SBStrUtils.stringSubstring(Str, 1, i - 1);
        }

        return result;
    }

    /**
     * Builds the delimiter that separates body parts. It takes the boundary parameter of the first
     * Content-Type field, removes the outer characters when the value ends with a double quote,
     * and puts CR LF and two hyphens in front. Example: boundary="xyz" gives CR LF then --xyz.
     * When the header has no Content-Type field, the result stays empty.
     */
    static final String getBoundaryFromHeader(TElMessageHeader Header) {
        String result = "";
        TElMessageHeaderField f = null;

        {
            String[] arg = new String[1];
            system.fpc_initialize_array_unicodestring(arg, 0);
            String[] varargRef = arg;
            varargRef[0] = result;
            SBUtils.setLength(varargRef, 0);
            result = varargRef[0];
        }
        f = Header.getField(cwsContentType, 0);
        if (f != null) {
            result = f.getParamValue(cwsBoundary);
            if ((result == null ? 0 : result.length()) > 0) {
                // Only the trailing quote is tested before deleteFirstLastSymbols cuts both ends.
                if (result.charAt((result == null ? 0 : result.length()) - 1) == '\"') {
                    {
                        String[] arg = new String[1];
                        system.fpc_initialize_array_unicodestring(arg, 0);
                        String[] varargRef = arg;
                        varargRef[0] = result;
                        deleteFirstLastSymbols(varargRef);
                        result = varargRef[0];
                    }
                }
            }
            {
                String[] arg = new String[1];
                system.fpc_initialize_array_unicodestring(arg, 0);
                String[] varargRef = arg;
                varargRef[0] = result;
                system.fpc_unicodestr_concat(varargRef, "\r\n--", result);
                result = varargRef[0];
            }
        }

        return result;
    }

    /**
     * Returns the trimmed text after the first '/', for example plain from "text/ plain", or an
     * empty string when there is no slash.
     */
    static final String getContentSubTypePart(String wStr) {
        String result = "";
        int i;

        i = SBStrUtils.stringIndexOfU(wStr, '/');
        if (i < 1) {
            result = SBStrUtils.EmptyString;
        } else {
            result = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(wStr,
                    i + 1));
        }

        return result;
    }

    /**
     * Appends the text read from smWideStr to sResult[0] as a folded header value. ASCII runs are
     * written as plain text, and everything from the first non-ASCII character onward becomes RFC
     * 2047 encoded words in Charset. Encoding ordinal 0 allows both Q and B forms, 2 only Base64
     * and 3 only quoted-printable; when both are allowed, each word uses the shorter form. Lines
     * are folded with CR LF TAB to stay within 77 to 78 columns unless AllowLongHeaderLines is
     * set. Returns 1 if ElConverter failed on any character, else 0.
     */
    static final int encode(AnsistringClass[] sResult,
            TWideStringMIMEStream smWideStr, String Charset,
            TElConverter ElConverter, TElHeaderEncoding Encoding,
            boolean AllowLongHeaderLines) {
        AnsistringClass asTextBegin = null;
        AnsistringClass asTextEnd = null;
        AnsistringClass asTextBase64 = null;
        AnsistringClass asTextQuotedPrintable = null;
        AnsistringClass sQuotedPrintable = null;
        AnsistringClass sBase64 = null;
        AnsistringClass sPlainText = null;
        AnsistringClass sQuotedPrintableTmp = null;
        AnsistringClass sBase64Tmp = null;
        AnsistringClass sTmp = null;
        AnsistringClass Tmp1 = null;
        AnsistringClass Tmp2 = null;
        int result = 0;

        int EncLen;
        boolean b8bitPresent;
        TAnsiStringMIMEStream smOut = null;
        int Offset, iLastTabOrSpace, Count;
        boolean useQuotedPrintable, useBase64;

        char ch;
        short aCh;

        result = 0;
        // Pieces of an encoded word, which is assembled as =?charset?B?data?= or
        // =?charset?Q?data?=.
        asTextBegin = SBUtils.ansiStringOfString("=?");
        asTextEnd = SBUtils.ansiStringOfString("?=");
        asTextBase64 = SBUtils.ansiStringOfString("?B?");
        asTextQuotedPrintable = SBUtils.ansiStringOfString("?Q?");
        sQuotedPrintable = SBUtils.emptyAnsiString();
        sQuotedPrintableTmp = SBUtils.emptyAnsiString();
        sBase64 = SBUtils.emptyAnsiString();
        sBase64Tmp = SBUtils.emptyAnsiString();
        sPlainText = SBUtils.emptyAnsiString();
        // Fixed allowance for an encoded word's markup in the line-length checks: the charset
        // name's length plus 10. For utf-8 it is 15, which leaves 62 columns of a 77-column line
        // for the encoded text plus whatever the line already holds.
        EncLen = (Charset == null ? 0 : Charset.length()) + 2 + 8;

        b8bitPresent = false;
        Offset = 0;

        // Count estimates how much of the current line sResult already uses: its length minus the
        // position of the last fold, plus one, taking whichever of the CR LF TAB and CR LF space
        // folds comes later. A posLast result of zero or less is treated as not found, as in
        // getCharCount. Example: "Subject: " with no fold gives 9 - 0 + 1 = 10.
        Count = (sResult[0] == null ? 0 : sResult[0].length())
                - (SBStrUtils.posLast(
                        AnsistringClass.CreateFromLiteralStringBytes(
                                "\r\n\t", (short) 0), sResult[0])) + 1;
        iLastTabOrSpace = (sResult[0] == null ? 0 : sResult[0].length())
                - (SBStrUtils.posLast(
                        AnsistringClass.CreateFromLiteralStringBytes(
                                "\r\n ", (short) 0), sResult[0])) + 1;
        // The later fold gives the smaller distance and wins; a negative value is clamped to 0.
        if ((iLastTabOrSpace > 0) && ((Count <= 0) || (iLastTabOrSpace < Count))) {
            Count = iLastTabOrSpace;
        }
        if (Count < 0) {
            Count = 0;
        }

        iLastTabOrSpace = 0;
        // Quoted-printable is allowed for ordinal 0 or 3 and Base64 for ordinal 0 or 2;
        // assemblePart sends ordinal 1 to encode8bit instead.
        if ((Encoding.fpcOrdinal() != 0) && (Encoding.fpcOrdinal() != 3)) {
            useQuotedPrintable = false;
        } else {
            useQuotedPrintable = true;
        }

        if ((Encoding.fpcOrdinal() != 0) && (Encoding.fpcOrdinal() != 2)) {
            useBase64 = false;
        } else {
            useBase64 = true;
        }

        // smOut receives the charset bytes of one character at a time and is freed in the finally
        // block.
        smOut = new TAnsiStringMIMEStream(1);
        try {
            ((TElCustomMemoryMIMEStream) smOut).setMemoryDelta(3);
            while (smWideStr.sizePos() > 0) {
                // Characters are read as UTF-16 units of 2 bytes each; the plain path moves the
                // position forward by 2 bytes itself after reading one.
                ch = (char) smWideStr.getCurrentWord();
                // Plain-text path, taken only until the first non-ASCII character. Once
                // b8bitPresent is set, every remaining character, ASCII or not, goes to the
                // encoded branch.
                if (!b8bitPresent && (ch == (ch & 0x7f))) {
                    aCh = (short) ((system.fpc_uchar_to_char(ch)) & 0xff);
                    sPlainText = SBStrUtils.sbConcatAnsiStrings(
                            sPlainText,
                            system.fpc_char_to_ansistr((byte) (aCh), (short) 0));
                    // iLastTabOrSpace records the 1-based position of the latest tab or space in
                    // sPlainText, which is the preferred place to fold.
                    if ((aCh == 9) || (aCh == 32)) {
                        iLastTabOrSpace = (sPlainText == null ? 0
                                : sPlainText.length());
                    }
                    smWideStr.setPosition(smWideStr.getPosition() + 2);
                    // A plain run is flushed at the end of input, or when long lines are
                    // disallowed and the run plus the line so far reaches 77 characters.
                    if ((smWideStr.sizePos() == 0)
                            || ((!AllowLongHeaderLines)
                                    && (((sPlainText == null ? 0 : sPlainText
                                            .length()) + Count) == 77))) {
                        // Folds at the last whitespace. sTmp is the text up to and including that
                        // whitespace, passed through trimEx; if anything is left, it is written
                        // followed by CR LF TAB. The text after the whitespace stays in sPlainText
                        // for the next line. Example: for "hello world" with the space at 6, sTmp
                        // is "hello " and "world" is kept.
                        if ((iLastTabOrSpace != 0)
                                && (smWideStr.sizePos() != 0)) {
                            sTmp = system.fpc_ansistr_copy(sPlainText, 1,
                                    iLastTabOrSpace);
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(arg,
                                        0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = sTmp;
                                SBStrUtils.trimEx(varargRef, true, false);
                                sTmp = varargRef[0];
                            }
                            if ((sTmp == null ? 0 : sTmp.length()) > 0) {
                                Tmp1 = sResult[0];
                                AnsistringClass[] arg = new AnsistringClass[3];
                                system.fpc_initialize_array_ansistring(arg,
                                        0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                varargRef[1] = sTmp;
                                varargRef[2] = AnsistringClass
                                        .CreateFromLiteralStringBytes(
                                                "\r\n\t", (short) 0);
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(varargRef);
                                {
                                    AnsistringClass[] arg_1 = new AnsistringClass[1];
                                    system.fpc_initialize_array_ansistring(
                                            arg_1, 0);
                                    AnsistringClass[] varargRef_1 = arg_1;
                                    varargRef_1[0] = Tmp1;
                                    SBUtils.releaseString(varargRef_1);
                                    Tmp1 = varargRef_1[0];
                                }
                            }
                            sPlainText = system.fpc_ansistr_copy(
                                    sPlainText,
                                    iLastTabOrSpace + 1,
                                    (sPlainText == null ? 0 : sPlainText
                                            .length()) - iLastTabOrSpace);
                            iLastTabOrSpace = 0;
                        } else {
                            // With no whitespace to fold at: at the end of input, or when nothing
                            // precedes the run on this line, the whole trimmed run is written,
                            // with an extra fold first if it would pass 78 columns. Otherwise only
                            // a fold is written, and the run carries over to the next line.
                            if ((Count <= 0) || (smWideStr.sizePos() <= 0)) {
                                {
                                    AnsistringClass[] arg = new AnsistringClass[1];
                                    system.fpc_initialize_array_ansistring(
                                            arg, 0);
                                    AnsistringClass[] varargRef = arg;
                                    varargRef[0] = sPlainText;
                                    SBStrUtils.trimEx(varargRef, true, true);
                                    sPlainText = varargRef[0];
                                }
                                if ((!AllowLongHeaderLines)
                                        && (((sPlainText == null ? 0
                                                : sPlainText.length()) + Count) > 78)) {
                                    Tmp1 = sResult[0];
                                    {
                                        AnsistringClass[] arg = new AnsistringClass[2];
                                        system.fpc_initialize_array_ansistring(
                                                arg, 0);
                                        AnsistringClass[] varargRef = arg;
                                        varargRef[0] = Tmp1;
                                        varargRef[1] = AnsistringClass
                                                .CreateFromLiteralStringBytes(
                                                        "\r\n\t", (short) 0);
                                        sResult[0] = SBStrUtils
                                                .sbConcatAnsiStrings(varargRef);
                                    }
                                    {
                                        AnsistringClass[] arg = new AnsistringClass[1];
                                        system.fpc_initialize_array_ansistring(
                                                arg, 0);
                                        AnsistringClass[] varargRef = arg;
                                        varargRef[0] = Tmp1;
                                        SBUtils.releaseString(varargRef);
                                        Tmp1 = varargRef[0];
                                    }

                                }

                                Tmp1 = sResult[0];
                                {
                                    AnsistringClass[] arg = new AnsistringClass[3];
                                    system.fpc_initialize_array_ansistring(
                                            arg, 0);
                                    AnsistringClass[] varargRef = arg;
                                    varargRef[0] = Tmp1;
                                    varargRef[1] = sPlainText;
                                    varargRef[2] = AnsistringClass
                                            .CreateFromLiteralStringBytes(
                                                    "\r\n\t", (short) 0);
                                    sResult[0] = SBStrUtils
                                            .sbConcatAnsiStrings(varargRef);
                                }
                                {
                                    AnsistringClass[] arg = new AnsistringClass[1];
                                    system.fpc_initialize_array_ansistring(
                                            arg, 0);
                                    AnsistringClass[] varargRef = arg;
                                    varargRef[0] = Tmp1;
                                    SBUtils.releaseString(varargRef);
                                    Tmp1 = varargRef[0];
                                }

                                sPlainText = SBUtils.emptyAnsiString();
                            } else {
                                sResult[0] = SBStrUtils.sbConcatAnsiStrings(
                                        sResult[0],
                                        AnsistringClass
                                                .CreateFromLiteralStringBytes(
                                                        "\r\n\t",
                                                        (short) 0)); // \r\n\t
                            }
                        }
                        // Count restarts at 0 after every flush, so later length checks measure
                        // only the new line.
                        Count = 0;
                    }
                } else {
                    if (!b8bitPresent) {
                        // At the first non-ASCII character, a fold is written first if a minimal
                        // encoded word would not fit after Count characters, that is, when Count
                        // exceeds 78 - EncLen - 3 (60 for utf-8).
                        if (((((short) cMaxCountAssembleLineSymbol - EncLen) - 3) < Count)
                                && (!AllowLongHeaderLines)) {
                            Tmp1 = sResult[0];
                            {
                                AnsistringClass[] arg = new AnsistringClass[2];
                                system.fpc_initialize_array_ansistring(arg,
                                        0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                varargRef[1] = AnsistringClass
                                        .CreateFromLiteralStringBytes(
                                                "\r\n\t", (short) 0);
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(varargRef);
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(arg,
                                        0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }

                            Count = 0;
                        }
                        b8bitPresent = true;
                        // re-read the pending plain text so that it is encoded together with the rest
                        if ((sPlainText == null ? 0 : sPlainText.length()) > 0) {
                            // The stream is rewound by two bytes per pending ASCII character, so
                            // that text is encoded together with the word. Example: "ab" followed
                            // by a non-ASCII letter rewinds 4 bytes, and the word starts at "a".
                            smWideStr
                                    .setPosition(smWideStr.getPosition()
                                            - ((sPlainText == null ? 0
                                                    : sPlainText.length()) << 1));
                            sPlainText = SBUtils.emptyAnsiString();
                        }
                    }
                    ((TElCustomMemoryMIMEStream) smOut).clear(smOut
                            .getCapacity());
                    // Nothing else in this branch moves smWideStr forward, so the loop depends on
                    // this call consuming input. A false result marks the whole call with status
                    // 1, but encoding continues.
                    if (!ElConverter.convert_2(smWideStr, smOut,
                            (short) 4, 1)) {
                        result = 1;
                    }
                    // sBase64 is recomputed from all raw bytes gathered for the current word plus
                    // the new ones, because Base64 length depends on the whole run. Example: 4
                    // pending bytes plus 2 new ones give the 8-character encoding of 6 bytes.
                    if (useBase64) {
                        Tmp1 = SBStrUtils.sbConcatAnsiStrings(
                                sBase64Tmp, smOut.getAnsiData());
                        sBase64 = SBMIMEEnc.toBase64(Tmp1, 1000);
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg,
                                    0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp1;
                            SBUtils.releaseString(varargRef);
                            Tmp1 = varargRef[0];
                        }
                    }
                    // Quoted-printable, by contrast, is computed only for the new bytes and
                    // appended later, since its output is produced byte by byte.
                    if (useQuotedPrintable) {
                        sQuotedPrintableTmp = SBUtils.emptyAnsiString();
                        Offset = 1;

                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = sQuotedPrintableTmp;
                            SBMIMEEnc.encodeQuotedPrintableBodyForHeader(
                                    smOut.getAnsiData(),
                                    new int[] { Offset }, 1000, varargRef);
                            sQuotedPrintableTmp = varargRef[0];
                        }

                    }
                    // keep collecting characters while the encoded word still fits on the line
                    if (smWideStr.sizePos() != 0) {
                        // Quoted-printable is tried first: the run continues while the markup
                        // allowance, the line so far, the accumulated Q text and the new Q text
                        // total at most 77. Whichever test passes, both the raw bytes and the Q
                        // text are appended, so the two candidate forms stay in step.
                        if ((useQuotedPrintable)
                                && ((((EncLen + Count + (sQuotedPrintable == null ? 0
                                        : sQuotedPrintable.length())) + (sQuotedPrintableTmp == null ? 0
                                        : sQuotedPrintableTmp.length())) <= 77) || (AllowLongHeaderLines))) {
                            sBase64Tmp = SBStrUtils.sbConcatAnsiStrings(
                                    sBase64Tmp, smOut.getAnsiData());
                            sQuotedPrintable = SBStrUtils
                                    .sbConcatAnsiStrings(sQuotedPrintable,
                                            sQuotedPrintableTmp);
                            continue;
                        }
                        // If the Q form would overflow, Base64 may still fit; its length is
                        // checked with the new bytes already included in sBase64.
                        if ((useBase64)
                                && (((EncLen
                                        + Count
                                        + (sBase64 == null ? 0 : sBase64
                                                .length())) <= 77) || (AllowLongHeaderLines))) {
                            sBase64Tmp = SBStrUtils.sbConcatAnsiStrings(
                                    sBase64Tmp, smOut.getAnsiData());
                            sQuotedPrintable = SBStrUtils
                                    .sbConcatAnsiStrings(sQuotedPrintable,
                                            sQuotedPrintableTmp);
                            continue;
                        }
                    }
                    // Writes the word. Base64 is used when it is the only form allowed or when the
                    // collected Q text is longer than the Base64 text; otherwise quoted-printable
                    // is used. The character just converted is included in whichever word is
                    // written.
                    if ((useBase64)
                            && ((!useQuotedPrintable)
                                    || ((sQuotedPrintable == null ? 0
                                            : sQuotedPrintable.length()) > (sBase64 == null ? 0
                                            : sBase64.length())))) {
                        // With no pending bytes at all, only a fold is written.
                        if (((sBase64Tmp == null ? 0
                                : sBase64Tmp.length()) > 0) || (smOut
                                .getSize() > 0)) {
                            Tmp1 = sBase64Tmp;
                            sBase64Tmp = SBStrUtils
                                    .sbConcatAnsiStrings(Tmp1,
                                            smOut.getAnsiData());
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                            Tmp1 = sBase64Tmp;
                            sBase64 = SBMIMEEnc
                                    .toBase64(Tmp1, 1000);
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }

                            // Writes =?Charset?B?data?= followed by CR LF TAB, so the next word or
                            // run starts on a continuation line.
                            Tmp1 = sResult[0];
                            Tmp2 = SBUtils.ansiStringOfString(Charset);
                            {
                                AnsistringClass[] arg = new AnsistringClass[7];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                varargRef[1] = asTextBegin;
                                varargRef[2] = Tmp2;
                                varargRef[3] = asTextBase64;
                                varargRef[4] = sBase64;
                                varargRef[5] = asTextEnd;
                                varargRef[6] = AnsistringClass
                                        .CreateFromLiteralStringBytes(
                                                "\r\n\t", (short) 0);
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(varargRef);
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp2;
                                SBUtils.releaseString(varargRef);
                                Tmp2 = varargRef[0];
                            }

                        } else {
                            Tmp1 = sResult[0];
                            sResult[0] = SBStrUtils
                                    .sbConcatAnsiStrings(
                                            Tmp1,
                                            AnsistringClass
                                                    .CreateFromLiteralStringBytes(
                                                            "\r\n\t",
                                                            (short) 0)); // \r\n\t

                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                        }
                    } else {
                        if (((sQuotedPrintable == null ? 0
                                : sQuotedPrintable.length()) > 0)
                                || ((sQuotedPrintableTmp == null ? 0
                                        : sQuotedPrintableTmp
                                                .length()) > 0)) {

                            // The newest character's Q text is appended before the
                            // =?Charset?Q?data?= word is written.
                            sQuotedPrintable = SBStrUtils
                                    .sbConcatAnsiStrings(
                                            sQuotedPrintable,
                                            sQuotedPrintableTmp);
                            Tmp1 = sResult[0];
                            Tmp2 = SBUtils.ansiStringOfString(Charset);
                            {
                                AnsistringClass[] arg = new AnsistringClass[7];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                varargRef[1] = asTextBegin;
                                varargRef[2] = Tmp2;
                                varargRef[3] = asTextQuotedPrintable;
                                varargRef[4] = sQuotedPrintable;
                                varargRef[5] = asTextEnd;
                                varargRef[6] = AnsistringClass
                                        .CreateFromLiteralStringBytes(
                                                "\r\n\t", (short) 0);
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(varargRef);
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp2;
                                SBUtils.releaseString(varargRef);
                                Tmp2 = varargRef[0];
                            }

                        } else {
                            Tmp1 = sResult[0];
                            sResult[0] = SBStrUtils
                                    .sbConcatAnsiStrings(
                                            Tmp1,
                                            AnsistringClass
                                                    .CreateFromLiteralStringBytes(
                                                            "\r\n\t",
                                                            (short) 0)); // \r\n\t

                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(
                                        arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }

                        }
                    }
                    // All buffers are emptied so the next word starts with the following
                    // character.
                    Count = 0;
                    sQuotedPrintable = SBUtils.emptyAnsiString();
                    sQuotedPrintableTmp = SBUtils.emptyAnsiString();
                    sBase64 = SBUtils.emptyAnsiString();
                    sBase64Tmp = SBUtils.emptyAnsiString();
                    sPlainText = SBUtils.emptyAnsiString();
                }

            }
        } finally {
            {
                Object[] arg = new Object[1];
                arg[0] = smOut;
                SBUtils.freeAndNil(arg);
                smOut = (TAnsiStringMIMEStream) arg[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sQuotedPrintable;
                SBUtils.releaseString(varargRef);
                sQuotedPrintable = varargRef[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sQuotedPrintableTmp;
                SBUtils.releaseString(varargRef);
                sQuotedPrintableTmp = varargRef[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sBase64;
                SBUtils.releaseString(varargRef);
                sBase64 = varargRef[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sBase64Tmp;
                SBUtils.releaseString(varargRef);
                sBase64Tmp = varargRef[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sPlainText;
                SBUtils.releaseString(varargRef);
                sPlainText = varargRef[0];
            }
        }
        // drop the trailing line break and tab
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = sResult[0];
            // Every path that consumes the last character ends by appending CR LF TAB, so cutting
            // 3 characters removes exactly that final fold.
            SBUtils.setLength(varargRef, (sResult[0] == null ? 0 : sResult[0]
                    .length()) - 3);
            sResult[0] = varargRef[0];
        }

        return result;
    }

    /**
     * Appends the text of smWideStr to sResult[0] as raw bytes in Charset, with no encoded words,
     * folding long lines at whitespace. Each character is converted on its own, and a character
     * ElConverter cannot convert is written as '?' and makes the result 1. Line length is measured
     * as Count plus the pending run, minus the position of the last CR seen in that run. A fold is
     * due at 77 columns unless AllowLongHeaderLines is set.
     */
    static final int encode8bit(AnsistringClass[] sResult,
            TWideStringMIMEStream smWideStr, String Charset,
            TElConverter ElConverter, boolean AllowLongHeaderLines) {
        AnsistringClass sPlainText = null;
        AnsistringClass Tmp1, Tmp2;
        int result = 0;

        TAnsiStringMIMEStream smOut = null;

        int iLastTabOrSpace, Count, iLastLF;

        char ch;

        result = 0;

        // iLastLF and iLastTabOrSpace both use 1 to mean none yet, so 1 + Count + length - iLastLF
        // starts out as Count + length.
        iLastLF = 1;

        // Count is taken from the last fold in sResult exactly as in encode.
        Count = (sResult[0] == null ? 0 : sResult[0].length())
                - (SBStrUtils.posLast(
                        AnsistringClass.CreateFromLiteralStringBytes(
                                "\r\n\t", (short) 0), sResult[0])) + 1;
        iLastTabOrSpace = (sResult[0] == null ? 0 : sResult[0].length())
                - (SBStrUtils.posLast(
                        AnsistringClass.CreateFromLiteralStringBytes(
                                "\r\n ", (short) 0), sResult[0])) + 1;
        if ((iLastTabOrSpace > 0) && ((Count <= 0) || (iLastTabOrSpace < Count))) {
            Count = iLastTabOrSpace;
        }
        if (Count < 0) {
            Count = 0;
        }

        iLastTabOrSpace = 1;

        sPlainText = SBUtils.emptyAnsiString();
        smOut = new TAnsiStringMIMEStream(1);
        try {

            while (smWideStr.sizePos() > 0) {
                ch = (char) smWideStr.getCurrentWord();
                ((TElCustomMemoryMIMEStream) smOut).clear(smOut.getSize());
                // Each character's bytes are appended to sPlainText, so the positions recorded
                // below are byte positions in Charset. Example: after "hé " in utf-8, the space is
                // at 4.
                if (!ElConverter.convert_2(smWideStr, smOut, (short) 4, 1)) {
                    result = 1;
                    Tmp1 = sPlainText;
                    sPlainText = SBStrUtils.sbConcatAnsiStrings(sPlainText,
                            AnsistringClass.CreateFromLiteralStringBytes("?",
                                    (short) 0)); // '?'
                    {
                        AnsistringClass[] arg = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg, 0);
                        AnsistringClass[] varargRef = arg;
                        varargRef[0] = Tmp1;
                        SBUtils.releaseString(varargRef);
                        Tmp1 = varargRef[0];
                    }
                } else {
                    Tmp1 = sPlainText;
                    Tmp2 = smOut.getAnsiData();
                    sPlainText = SBStrUtils
                            .sbConcatAnsiStrings(sPlainText, Tmp2);
                    {
                        AnsistringClass[] arg = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg, 0);
                        AnsistringClass[] varargRef = arg;
                        varargRef[0] = Tmp1;
                        SBUtils.releaseString(varargRef);
                        Tmp1 = varargRef[0];
                    }
                    {
                        AnsistringClass[] arg = new AnsistringClass[1];
                        system.fpc_initialize_array_ansistring(arg, 0);
                        AnsistringClass[] varargRef = arg;
                        varargRef[0] = Tmp2;
                        SBUtils.releaseString(varargRef);
                        Tmp2 = varargRef[0];
                    }
                }
                check: {
                    // A tab or space marks where the run can be folded; a CR marks where the text
                    // already breaks a line, which resets the line-length measure.
                    switch (ch) {
                    case 9: // TAB
                        // Fall Through
                    case 32: // space
                        iLastTabOrSpace = (sPlainText == null ? 0 : sPlainText
                                .length());
                        break check;
                    }

                    // CR
                    if (ch == 13) {
                        iLastLF = (sPlainText == null ? 0 : sPlainText.length());

                    }
                }

                if ((smWideStr.sizePos() == 0)
                        || ((!AllowLongHeaderLines)
                                && ((((1 + Count + (sPlainText == null ? 0 : sPlainText
                                        .length())) - iLastLF)) == 77))) {

                    // Folds at the last whitespace when one exists and input remains. The text
                    // before it is written, then a fold, and the run continues after the
                    // whitespace. A space becomes the fold CR LF space and a tab becomes CR LF
                    // TAB, so the whitespace character survives as the fold's leading character.
                    if ((iLastTabOrSpace != 1) && (smWideStr.sizePos() != 0)) {

                        Tmp1 = sResult[0];
                        Tmp2 = system.fpc_ansistr_copy(sPlainText, 1,
                                iLastTabOrSpace - 1);
                        sResult[0] = SBStrUtils
                                .sbConcatAnsiStrings(Tmp1, Tmp2);
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp1;
                            SBUtils.releaseString(varargRef);
                            Tmp1 = varargRef[0];
                        }
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp2;
                            SBUtils.releaseString(varargRef);
                            Tmp2 = varargRef[0];
                        }

                        // When the whitespace directly follows a CR, or a CR LF, in the text, the
                        // line is already broken there, so only a tab is written instead of a new
                        // CR LF. Example: "a" CR LF space "b" has the CR at 2 and the space at 4
                        // and takes the tab-only branch.
                        if ((iLastLF <= 0)
                                || (iLastLF >= iLastTabOrSpace)
                                || ((((iLastTabOrSpace - 2) != iLastLF) || ((sPlainText
                                        .charAt((iLastTabOrSpace - 1) - 1) & 0xff) != 10)) && ((iLastTabOrSpace - 1) != iLastLF))) {
                            Tmp1 = sResult[0];
                            if ((sPlainText.charAt(iLastTabOrSpace - 1) & 0xff) == 32) {
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(
                                                Tmp1,
                                                AnsistringClass
                                                        .CreateFromLiteralStringBytes(
                                                                "\r\n ",
                                                                (short) 0)); // \r\n + space
                            } else {
                                sResult[0] = SBStrUtils
                                        .sbConcatAnsiStrings(
                                                Tmp1,
                                                AnsistringClass
                                                        .CreateFromLiteralStringBytes(
                                                                "\r\n\t",
                                                                (short) 0)); // \r\n\t
                            }
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                        } else {
                            Tmp1 = sResult[0];
                            sResult[0] = SBStrUtils
                                    .sbConcatAnsiStrings(
                                            Tmp1,
                                            AnsistringClass
                                                    .CreateFromLiteralStringBytes(
                                                            "\t",
                                                            (short) 0)); // TAB
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }

                        }
                        sPlainText = system
                                .fpc_ansistr_copy(
                                        sPlainText,
                                        iLastTabOrSpace + 1,
                                        (sPlainText == null ? 0 : sPlainText
                                                .length()) - iLastTabOrSpace);
                        iLastTabOrSpace = 1;
                    } else if ((Count <= 0) || (smWideStr.sizePos() <= 0)) {

                        if ((!AllowLongHeaderLines)
                                && (((1 + Count
                                        + (sPlainText == null ? 0 : sPlainText
                                                .length()) - iLastLF)) > 78)) {
                            Tmp1 = sPlainText;
                            sResult[0] = SBStrUtils
                                    .sbConcatAnsiStrings(
                                            sResult[0],
                                            AnsistringClass
                                                    .CreateFromLiteralStringBytes(
                                                            "\r\n\t",
                                                            (short) 0)); // \r\n\t
                            {
                                AnsistringClass[] arg = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(arg, 0);
                                AnsistringClass[] varargRef = arg;
                                varargRef[0] = Tmp1;
                                SBUtils.releaseString(varargRef);
                                Tmp1 = varargRef[0];
                            }
                        }

                        Tmp1 = sResult[0];
                        Tmp2 = sPlainText;
                        {
                            AnsistringClass[] arg = new AnsistringClass[3];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp1;
                            varargRef[1] = Tmp2;
                            varargRef[2] = AnsistringClass
                                    .CreateFromLiteralStringBytes(
                                            "\r\n\t", (short) 0);
                            sResult[0] = SBStrUtils.sbConcatAnsiStrings(varargRef);
                        }
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp1;
                            SBUtils.releaseString(varargRef);
                            Tmp1 = varargRef[0];
                        }
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp2;
                            SBUtils.releaseString(varargRef);
                            Tmp2 = varargRef[0];
                        }
                        sPlainText = SBUtils.emptyAnsiString();
                    } else {
                        Tmp1 = sPlainText;
                        sResult[0] = SBStrUtils
                                .sbConcatAnsiStrings(
                                        sResult[0],
                                        AnsistringClass
                                                .CreateFromLiteralStringBytes(
                                                        "\r\n\t",
                                                        (short) 0));
                        {
                            AnsistringClass[] arg = new AnsistringClass[1];
                            system.fpc_initialize_array_ansistring(arg, 0);
                            AnsistringClass[] varargRef = arg;
                            varargRef[0] = Tmp1;
                            SBUtils.releaseString(varargRef);
                            Tmp1 = varargRef[0];
                        }
                    }
                    // Count restarts at 0 because the pending run now begins a fresh continuation
                    // line.
                    Count = 0;
                }
            }
        } finally {
            {
                Object[] arg = new Object[1];
                arg[0] = smOut;
                SBUtils.freeAndNil(arg);
                smOut = (TAnsiStringMIMEStream) arg[0];
            }
            {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sPlainText;
                SBUtils.releaseString(varargRef);
                sPlainText = varargRef[0];
            }
        }
        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = sResult[0];
            // Drops the CR LF TAB that follows the last run, as in encode.
            SBUtils.setLength(varargRef, (sResult[0] == null ? 0 : sResult[0]
                    .length()) - 3);
            sResult[0] = varargRef[0];
        }

        return result;
    }

    /**
     * Encodes smWideStr onto sResult[0]. Encoding ordinal 1 selects raw 8-bit output through
     * encode8bit; any other value uses the encoded-word writer encode. An empty stream leaves
     * sResult[0] unchanged and returns 0. Otherwise the chosen encoder's status is returned: 0, or
     * 1 after a conversion failure.
     */
    static final int assemblePart(TWideStringMIMEStream smWideStr,
            AnsistringClass[] sResult, String Charset, TElConverter Conv,
            TElHeaderEncoding Encoding, boolean AllowLongHeaderLines) {
        int result = 0;

        result = 0;

        if (smWideStr.getSize() > 0) {
            if ((Encoding.fpcOrdinal() == 1)) {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sResult[0];
                result = encode8bit(varargRef, smWideStr, Charset, Conv,
                        AllowLongHeaderLines);
                sResult[0] = varargRef[0];
            } else {
                AnsistringClass[] arg = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(arg, 0);
                AnsistringClass[] varargRef = arg;
                varargRef[0] = sResult[0];
                result = encode(varargRef, smWideStr, Charset, Conv, Encoding,
                        AllowLongHeaderLines);
                sResult[0] = varargRef[0];
            }
        }

        return result;
    }

    /**
     * True only for the bytes 9 and 32. The byte is read unsigned, so values above 127 never
     * match.
     */
    static final boolean isTabOrSpace(byte b) {
        short ch = (short) ((b & 0xff) & 0xff); // AnsiChar
        boolean result = false;

        switch (ch) {
        case 9: // TAB
            // Fall Through
        case 32: // space
            result = true;
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * Same test for a UTF-16 character, matching only tab and space.
     */
    static final boolean isTabOrSpace(char ch) {
        boolean result = false;

        switch (ch) {
        case 9: // TAB
            // Fall Through
        case 32: // space
            result = true;
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * Tells whether a CR LF pair starts at the 1-based LOffset of Str, within a range that ends at
     * ROffset. It is false when fewer than two positions remain in either the range or the string,
     * or when the character before LOffset is a backslash, which escapes the line break. Examples:
     * in "a" CR LF "b", LOffset 2 gives true; with a backslash before the CR, the same offset
     * gives false.
     */
    static final boolean isCRLF(String Str, int LOffset, int ROffset) {
        boolean result = false;

        if ((ROffset - LOffset < 1)
                || ((Str == null ? 0 : Str.length()) - LOffset < 1)
                || ((LOffset > 1 && ((Str.charAt(LOffset - 1 - 1)) == '\\')))) {
            result = false;
        } else {
            if (Str.charAt(LOffset - 1) == '\r'
                    && Str.charAt(LOffset) == '\n') {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Resets Context to parse wsSource from its start in state psMain. It stores ASourceOffset in
     * SouceOffset and caches the source length. tmpStr and FirstBodyIndex are cleared so that
     * state from an earlier parse cannot leak into this one.
     */
    static final void initParseContext(TElParseContext Context,
            String wsSource, int ASourceOffset) {
        Context.State = TElParseState.psMain;
        Context.Source = wsSource;
        Context.SouceOffset = ASourceOffset;
        Context.Offset = 0;
        Context.Length = (wsSource == null ? 0 : wsSource.length());
        Context.tmpStr = "";
        Context.FirstBodyIndex = 0;
    }

    /**
     * Returns a copy of the first Count bytes of S in which every byte above 127 is replaced by b,
     * or dropped when b is 0. Each byte is first stored masked to 7 bits, and a mismatch with the
     * original reveals the high bit. A Count below 0 or above the length means the whole string.
     * Examples: with b = '?', the bytes a, 0xE9, b give a?b; with b = 0 they give ab, and the
     * result is cut to the bytes written.
     */
    static final AnsistringClass replace8Bit(AnsistringClass S,
            int Count, byte b) {
        short cTemplate = (short) ((b & 0xff) & 0xff); // AnsiChar

        AnsistringClass result = null;
        int i, iR;

        i = (S == null ? 0 : S.length());
        if ((Count < 0) || (Count > i)) {
            Count = i;
        }

        {
            AnsistringClass[] arg = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(arg, 0);
            AnsistringClass[] varargRef = arg;
            varargRef[0] = result;
            SBUtils.setLength(varargRef, i);
            result = varargRef[0];
        }

        if (i != 0) {
            i = 1;
            iR = 1;
            // i walks the source and iR walks the result. When a byte is dropped only i advances,
            // so the next byte overwrites the slot.
            while (Count >= i) {

                result = system.fpc_ansistr_setchar(result, iR, (byte) ((S
                        .charAt(i - 1) & 0xff) & 0x7f));
                if (((S.charAt(i - 1) & 0xff)) != ((result.charAt(iR - 1) & 0xff))) {

                    if (cTemplate == 0) {
                        i++;
                        continue;
                    }

                    result = system.fpc_ansistr_setchar(result, iR,
                            (byte) cTemplate);

                }
                i++;
                iR++;
            }
            // iR ends one past the last written byte, hence the decrement before any truncation.
            iR--;
            if ((cTemplate == 0) && (Count > iR)) {
                {
                    AnsistringClass[] arg = new AnsistringClass[1];
                    system.fpc_initialize_array_ansistring(arg, 0);
                    AnsistringClass[] varargRef = arg;
                    varargRef[0] = result;
                    SBUtils.setLength(varargRef, iR);
                    result = varargRef[0];
                }

            }
        }

        return result;
    }

    /**
     * Counts the characters after the last CR LF space fold, measured from that fold's CR, or
     * returns the whole length when no such fold exists (a posLast result of zero or less).
     * Example: "ab" CR LF space "cd" is 7 characters with the fold at 3, so the result is 5.
     */
    static final int getCharCount(AnsistringClass Str) {
        int result = 0;

        result = SBStrUtils.posLast(AnsistringClass
                .CreateFromLiteralStringBytes("\r\n ", (short) 0), Str); // \r\n + space
        if (result <= 0) {
            result = (Str == null ? 0 : Str.length());
        } else {
            result = ((Str == null ? 0 : Str.length()) - result) + 1;
        }

        return result;
    }

    /**
     * Returns the 1-based position of the first Ch outside double-quoted strings and parentheses,
     * or 0 if there is none. A backslash skips the next character, so an escaped quote or bracket
     * does not change the state. Parentheses are tracked by a single flag. A Ch equal to a quote,
     * bracket or backslash is never reported, because those cases skip the comparison. Example:
     * searching "a,b" <x>, y for ',' returns 10.
     */
    static final int findChar(String S, char Ch) {
        int result = 0;

        int I;

        boolean Quote;
        boolean Bracket;

        result = 0;
        I = 1;
        Quote = false;
        Bracket = false;
        while (!((S == null ? 0 : S.length()) < I)) {
            check: {
                switch (S.charAt(I - 1)) {
                case '\"':
                    if (!Bracket) {
                        if (!Quote) {
                            Quote = true;
                        } else {
                            Quote = false;
                        }
                    }
                    break check;
                case '(':
                    if (!Quote) {
                        Bracket = true;
                    }
                    break check;
                case ')':
                    if (!Quote) {
                        Bracket = false;
                    }
                    break check;
                case '\\':
                    I++;

                    break check;
                }
                if ((S.charAt(I - 1) == Ch) && !Quote && !Bracket) {
                    result = I;
                    break;
                }
            }
            I++;
        }

        return result;
    }

    /**
     * Reads the quoted text at the start of S after trimming S. When S begins with LeftQuote,
     * characters from position 2 are collected until RightQuote or the end. Each occurrence of
     * LeftQuoteSubstitute, RightQuoteSubstitute or, when non-empty, SecondarySubstitute is
     * replaced by its single character. The end test runs before the substitute tests. Example:
     * with both quotes '"' and both substitutes \", the input "x\"y" yields x"y. If S does not
     * start with LeftQuote, the result is empty.
     */
    static final String extractQuotedStr(String S, char LeftQuote,
            char RightQuote, String LeftQuoteSubstitute,
            String RightQuoteSubstitute, char Secondary,
            String SecondarySubstitute) {
        String result = "";
        int I;
        Object SB = null;

        result = "";
        S = SBStrUtils.stringTrim(S);
        if (((S == null ? 0 : S.length()) != 0) && (S.charAt(0) == LeftQuote)) {
            I = 2;

            SB = new StringBuilder();
            try {

                while (true) {
                    if (((S == null ? 0 : S.length()) < I)
                            || (S.charAt(I - 1) == RightQuote)) {
                        break;
                    }
                    if (system
                            .fpc_unicodestr_compare_equal(
                                    SBStrUtils.stringSubstring(S, I,
                                            LeftQuoteSubstitute == null ? 0
                                                    : LeftQuoteSubstitute
                                                            .length()),
                                    LeftQuoteSubstitute) == 0) {
                        ((StringBuilder) SB).append(LeftQuote);
                        I += LeftQuoteSubstitute == null ? 0
                                : LeftQuoteSubstitute.length();
                    } else if (system
                            .fpc_unicodestr_compare_equal(
                                    SBStrUtils.stringSubstring(S, I,
                                            RightQuoteSubstitute == null ? 0
                                                    : RightQuoteSubstitute
                                                            .length()),
                                    RightQuoteSubstitute) == 0) {
                        ((StringBuilder) SB).append(RightQuote);
                        I += RightQuoteSubstitute == null ? 0
                                : RightQuoteSubstitute.length();
                    } else if (((SecondarySubstitute == null ? 0
                            : SecondarySubstitute.length()) > 0)
                            && (system.fpc_unicodestr_compare_equal(
                                    SBStrUtils.stringSubstring(S, I,
                                            SecondarySubstitute == null ? 0
                                                    : SecondarySubstitute
                                                            .length()),
                                    SecondarySubstitute) == 0)) {
                        ((StringBuilder) SB).append(Secondary);
                        I += SecondarySubstitute == null ? 0
                                : SecondarySubstitute.length();
                    } else {
                        ((StringBuilder) SB).append(S.charAt(I - 1));
                        I++;
                    }

                }
                result = (((StringBuilder) SB).toString());

                return result;
            } finally {
                {
                    Object[] arg = new Object[1];
                    arg[0] = SB;
                    SBUtils.freeAndNil(arg);
                    SB = arg[0];
                }
            }
        }

        return result;
    }

    /**
     * Searches Arr for the first occurrence of SubArr inside the window that starts at Offset and
     * spans MaxCount bytes, and returns the absolute index or -1. A negative Offset is treated as
     * 0, and a window running past the end is cut at the end. Empty arrays, a pattern longer than
     * the window, or an Offset at or past the end give -1. Example: Arr {1,2,3,4}, SubArr {3,4},
     * Offset 1, MaxCount 10 clips MaxCount to 3 and returns 2.
     */
    static final int arrayIndexOf(byte[] Arr, byte[] SubArr,
            int Offset, int MaxCount) {
        int result = 0;

        int i, j, ArrLen, SubLen, ArrLast, SubLast;
        boolean Match;

        result = -1;
        ArrLen = Arr != null ? Arr.length : 0;
        SubLen = SubArr != null ? SubArr.length : 0;

        Match = false;
        if (Offset < 0) {
            Offset = 0;
        }

        if (Offset + MaxCount > ArrLen) {
            MaxCount = ArrLen - Offset;
        }

        if (ArrLen == 0 || SubLen == 0 || SubLen > ArrLen || !(ArrLen > Offset)
                || !(SubLen <= MaxCount)) {
            return result;
        }

        // ArrLast is the last start index at which the whole pattern still fits inside the window,
        // so Arr[i + j] stays in bounds.
        ArrLast = Offset + MaxCount - SubLen;
        SubLast = SubLen - 1;

        for (i = Offset; i <= ArrLast; i++) {
            // The first byte is compared before the full inner comparison, which skips most start
            // positions quickly.
            if ((Arr[i] & 0xff) != (SubArr[0] & 0xff)) {
                continue;
            }
            for (j = 0; j <= SubLast; j++) {
                Match = (SubArr[j] & 0xff) == (Arr[i + j] & 0xff);
                if (!Match) {
                    break;
                }
            }
            if (Match) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * True when the first Content-Disposition field of Header has the value attachment, compared
     * without regard to case; a missing field gives false.
     */
    static final boolean isAttachmentHeader(TElMessageHeader Header) {
        boolean result = false;
        TElMessageHeaderField Field = null;

        Field = Header.getField(cwsContentDisposition, 0);
        if ((Field == null) || !wideSameText(Field.getValue(), cwsAttachment)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    // called when the unit is finalized
    private static final void finalizeUnit() {
        {
            // Frees the registry and the unstructured list and reassigns both fields from the
            // array slot. initialize() will not recreate the registry, because bIsInit stays true.
            // isUnstructuredField, in contrast, rebuilds a list holding only subject if it later
            // finds the field null.
            Object[] arg = new Object[1];
            arg[0] = RegisteredMessagePartHandlers;
            SBUtils.freeAndNil(arg);
            RegisteredMessagePartHandlers = (TElRegisteredMessagePartHandlers) arg[0];
        }
        {
            Object[] arg = new Object[1];
            arg[0] = UnstructuredFields;
            SBUtils.freeAndNil(arg);
            UnstructuredFields = (TElStringList) arg[0];
        }
    }

    /**
     * Status codes. convertToWideString, encode, encode8bit and assemblePart return the values of
     * EL_OK (0) and EL_WARNING (1) as plain ints.
     */
    public static final int EL_OK = 0;
    public static final int EL_WARNING = 1;
    public static final int EL_BUFFER_TOO_SMALL = 2;
    public static final int EL_NULL_POINTER_ERROR = 3;
    public static final int EL_FILE_ERROR = 4;
    public static final int EL_ALLOC_MEM_ERROR = 5;
    public static final int EL_NEXT = 5;
    public static final int EL_END = 6;
    public static final int EL_BREAK = 7;
    public static final int EL_ERROR = 8;
    public static final int EL_HANDLERR_ERROR = 9;

    /**
     * Bit flags with distinct powers of two, so they can be OR-ed into one option value without
     * overlapping.
     */
    public static final short mpoStoreStream = 0x1;
    public static final short mpoLoadData = 0x2;
    public static final short mpoCalcDataSize = 0x4;
    public static final short mpoRaiseError = 0x8;
    public static final short mpoDelayDataDecode = 0x10;

    /**
     * A second set of distinct bit flags that can be combined in the same way.
     */
    public static final short meoIgnore7bit = 0x1;
    public static final short meoAllowLongHeaderLines = 0x2;
    public static final short meoCombineHeaderParameters = 0x4;

    /**
     * Shared part-handler registry. initialize() creates it, finalization frees it, and it is null
     * until class initialization reaches the final static block.
     */
    public static TElRegisteredMessagePartHandlers RegisteredMessagePartHandlers;

    /**
     * Header names that carry address lists. isAddressListField scans indexes 0 to 15, so adding
     * an entry also requires changing that loop bound.
     */
    static String[] addressListFields = new String[16];

    static {
        system.fpc_initialize_array_unicodestring(addressListFields, 0);

        addressListFields[0] = "From";
        // additional
        addressListFields[1] = "Sender";
        addressListFields[2] = "To";
        addressListFields[3] = "CC";
        addressListFields[4] = "BCC";
        addressListFields[5] = "Reply-To";
        addressListFields[6] = "Disposition-Notification-To";
        // additional for trace fields
        addressListFields[7] = "Resent-BCC"; // do not localize
        addressListFields[8] = "Resent-CC"; // do not localize
        addressListFields[9] = "Resent-From"; // do not localize
        addressListFields[10] = "Resent-Reply-To"; // do not localize
        addressListFields[11] = "Resent-Sender"; // do not localize
        addressListFields[12] = "Resent-To"; // do not localize
        addressListFields[13] = "Return-Path"; // do not localize
        addressListFields[14] = "Return-Receipt-To"; // do not localize
        addressListFields[15] = "Envelope-To"; // do not localize

    }

    /**
     * Characters that make setInQuotationMarks quote a value, in addition to anything outside the
     * printable range 33..126.
     */
    static String quotationSpecials = "()<>[]:;@\\,.\"=?/";

    /**
     * Names that isMessageScopeField matches case-insensitively over indexes 0 to 23; the array
     * size and that bound must agree.
     */
    static String[] messageScopeFields = new String[24];

    static {
        system.fpc_initialize_array_unicodestring(messageScopeFields, 0);

        messageScopeFields[0] = "Date";
        messageScopeFields[1] = "From";
        messageScopeFields[2] = "Sender";
        messageScopeFields[3] = "Reply-To";
        messageScopeFields[4] = "To";
        messageScopeFields[5] = "Cc";
        messageScopeFields[6] = "Bcc";
        messageScopeFields[7] = "Message-ID";
        messageScopeFields[8] = "In-Reply-To";
        messageScopeFields[9] = "References";
        messageScopeFields[10] = "Subject";
        messageScopeFields[11] = "Resent-Date"; // do not localize
        messageScopeFields[12] = "Resent-From"; // do not localize
        messageScopeFields[13] = "Resent-Sender"; // do not localize
        messageScopeFields[14] = "Resent-To"; // do not localize
        messageScopeFields[15] = "Resent-Cc"; // do not localize
        messageScopeFields[16] = "Resent-Bcc"; // do not localize
        messageScopeFields[17] = "Resent-Message-ID"; // do not localize
        messageScopeFields[18] = "Return-Path"; // do not localize
        messageScopeFields[19] = "Received"; // do not localize
        messageScopeFields[20] = "MIME-Version";
        messageScopeFields[21] = "X-Mailer"; // do not localize
        messageScopeFields[22] = "Disposition-Notification-To";
        messageScopeFields[23] = "Envelope-To"; // do not localize

    }

    /**
     * Filled by initialize() with the bytes of a fixed multipart sentence. It is declared before
     * the final static block so the object exists when initialize() copies into it.
     */
    static TByteArrayConst cCapMultiPart = new TByteArrayConst();

    /**
     * Byte values of the header special characters named beside each entry, including space,
     * hyphen and period.
     */
    static byte[] cSpecials = new byte[18];

    static {
        cSpecials[0] = 40; // (
        cSpecials[1] = 41; // )
        cSpecials[2] = 60; // <
        cSpecials[3] = 62; // >
        cSpecials[4] = 64; // @
        cSpecials[5] = 44; // ,
        cSpecials[6] = 59; // ;
        cSpecials[7] = 58; // :
        cSpecials[8] = 92; // \
        cSpecials[9] = 34; // "
        cSpecials[10] = 47; // /
        cSpecials[11] = 91; // [
        cSpecials[12] = 93; // ]
        cSpecials[13] = 63; // ?
        cSpecials[14] = 61; // =
        cSpecials[15] = 32; // space
        cSpecials[16] = 45; // -
        cSpecials[17] = 46; // .

    }

    /**
     * Same value as cMaxCountAssembleLineSymbol, 78 columns.
     */
    static final byte cLineLimitCount = 78;

    static String cws7Bit = "7bit"; // do not localize
    static String cws8Bit = "8bit"; // do not localize
    static String cwsApplication = "application"; // do not localize
    static String cwsAttachment = "attachment"; // do not localize
    static String cwsAudio = "audio"; // do not localize
    static String cwsbase64 = "base64"; // do not localize
    static String cwsBinary = "binary"; // do not localize
    static String cwsBCC = "BCC"; // do not localize
    static String cwsBoundary = "boundary"; // do not localize
    static String cwsCharset = "charset"; // do not localize
    static String cwsContentDescription = "Content-Description"; // do not localize
    static String cwsContentID = "Content-ID"; // do not localize
    static String cwsContentLocation = "Content-Location"; // do not localize
    static String cwsContentSubtypePlain = "plain"; // do not localize
    static String cwsContentSubtypeHtml = "html"; // do not localize

    /**
     * Same text as cwsContentTransferEnc below; both names hold the Content-Transfer-Encoding
     * field name.
     */
    static String cwsContentTransferEncoding = "Content-Transfer-Encoding"; // do not
                                                                           // localize
    static String cwsContentTransferEnc = "Content-Transfer-Encoding"; // do not localize
    static String cwsContentType = "Content-Type"; // do not localize
    static String cwsDispositionNotificationTo = "Disposition-Notification-To"; // do not
                                                                                // localize
    static String cwsFileName = "filename"; // do not localize
    static String cwsCC = "CC"; // do not localize
    static String cwsComments = "Comments"; // do not localize
    static String cwsContentDisposition = "Content-Disposition";
    static String cwsDate = "Date"; // do not localize
    static String cwsFrom = "From"; // do not localize
    static String cwsHtml = "html"; // do not localize
    static String cwsImage = "image"; // do not localize
    static String cwsInReplyTo = "In-Reply-To"; // do not localize
    static String cwsKeywords = "Keywords"; // do not localize
    static String cwsMessage = "message"; // do not localize
    static String cwsMessageID = "Message-ID"; // do not localize
    static String cwsMimeVersion = "MIME-Version"; // do not localize
    static String cwsMimeVersionValue10 = "1.0";
    static String cwsMixed = "mixed"; // do not localize
    static String cwsMultipart = "multipart"; // do not localize
    static String cwsMultipartRelated = "multipart/related"; // do not localize
    static String cwsName = "name"; // do not localize
    static String cwsOctetStream = "octet-stream"; // do not localize
    static String cwsPlain = "plain"; // do not localize
    static String cwsPriorityHighest = "1 (Highest)"; // do not localize
    static String cwsPriorityHigh = "2 (High)"; // do not localize
    static String cwsPriorityNormal = "3 (Normal)"; // do not localize
    static String cwsPriorityLow = "4 (Low)"; // do not localize
    static String cwsPriorityLowest = "5 (Lowest)"; // do not localize
    static String cwsQuotedPrintable = "quoted-printable"; // do not localize
    static String cwsReceived = "Received"; // do not localize
    static String cwsReferences = "References"; // do not localize
    static String cwsReplyTo = "Reply-To"; // do not localize
    static String cwsResentBCC = "Resent-BCC"; // do not localize
    static String cwsResentCC = "Resent-CC"; // do not localize
    static String cwsResentDate = "Resent-Date"; // do not localize
    static String cwsResentFrom = "Resent-From"; // do not localize
    static String cwsResentMessageID = "Resent-Message-ID"; // do not localize
    static String cwsResentReplyTo = "Resent-Reply-To"; // do not localize
    static String cwsResentSender = "Resent-Sender"; // do not localize
    static String cwsResentTo = "Resent-To"; // do not localize
    /**
     * Spelled Return-path, while the field tables spell Return-Path; the wideSameText comparisons
     * on those tables ignore case.
     */
    static String cwsReturnPath = "Return-path"; // do not localize
    static String cwsReturnReceiptTo = "Return-Receipt-To"; // do not localize
    static String cwsSender = "Sender"; // do not localize
    static String cwsSubject = "Subject";
    static String cwsText = "text"; // do not localize
    static String cwsTextPlain = "text/plain"; // do not localize
    static String cwsTo = "To"; // do not localize
    static String cwsVideo = "video"; // do not localize
    static String cwsXMailer = "X-Mailer"; // do not localize
    static String cwsXMSMailPriority = "X-MSMail-Priority"; // do not localize
    static String cwsXPriority = "X-Priority"; // do not localize
    static String cwsXml = "xml"; // do not localize
    static String cwsTextXml = "text/xml";
    static String cwsApplicationXml = "application/xml";
    static String cwsTextExternalXml = "text/xml-external-parsed-entity";
    static String cwsApplicationExternalXml = "application/xml-external-parsed-entity";

    /**
     * Counter advanced by tickCounter(); it starts at 0 when the class is initialized.
     */
    static long G_TickCounter = 0;
    static String cwsDefaultContentType = "text/plain"; // do not localize
    /**
     * Characters shared by the quoting and angle-bracket helpers above; changing one changes the
     * behaviour of all of them.
     */
    static char chQuote = '\"';
    static char chBack = '\\';
    static char chLess = '<';
    static char chMore = '>';

    static {
        // Static initializers run in textual order, so this call must stay after every field it
        // uses, such as cCapMultiPart. This is where the one-time setup runs when the class is
        // initialized.
        initialize();
    }

}
