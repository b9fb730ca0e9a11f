/*
 * Parses one part of a multipart/form-data body, either from a byte range in memory or from a
 * stream, and exposes its headers, name, file name and content. Both paths first split the raw
 * header block into FHeaders as upper-cased NAME=value entries, then processHeader reads
 * Content-Type and Content-Disposition from that list. The in-memory path copies the body into
 * FContent. The stream path instead records the body's start offset and length and leaves the
 * stream just past the boundary that ends the part. Malformed input raises EElHTTPSServerError.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.HTTPCommon.SBHTTPSCommon;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * State from the last parse stays in the fields: FHeaders is cleared by splitHeaders, but name,
 * file name and boundary are only overwritten when the matching header is present.
 */
public class TElMultipartFormData extends TObject {
    /**
     * Filled only by parse; parseStream leaves it alone and records the body as a stream offset
     * and length instead.
     */
    protected byte[] FContent = SBUtils.emptyArray();
    /**
     * Entries are NAME=value, with NAME trimmed and upper-cased, or a lone upper-cased line when
     * it had no colon; processHeader looks names up in that upper-case spelling.
     */
    protected TElStringList FHeaders = new TElStringList();
    /**
     * Set to true once a Content-Type value contains multipart/; nothing in this class sets it
     * back to false.
     */
    protected boolean FIsMultipart = false;
    /**
     * Stream offset of the first body byte, set by readHeaderFromStream.
     */
    protected long FContentStartPos;
    /**
     * Body length in bytes, excluding the delimiter that precedes the closing boundary; set only
     * by parseStream.
     */
    protected long FContentSize;
    /**
     * Length of the line delimiter found in the header block (2 for CRLF, 1 for LF), reused to
     * trim that delimiter before the next boundary.
     */
    protected int FHeaderDelimLen;
    protected String FName = "";
    protected String FFileName = "";
    /**
     * Taken from this part's own Content-Type; parseStream searches with its Boundary argument,
     * not with this field.
     */
    protected String FBoundary = "";


    /**
     * Scans forward from the current stream position for Boundary and returns the stream offset
     * just past it. The stream is left wherever the last read stopped.
     */
    protected final long findNextBoundary(TElStream Stream, String Boundary) {
        byte[] boundary = new byte[0];
        byte[] buffer = new byte[0];
        long pos = 0;
        int bufLen = 0;
        long lSize = 0;
        long lPos = 0;
        int toRead = 0;
        int ind = 0;
        pos = -1;
        boundary = SBUtils.bytesOfString(Boundary);
        // The buffer starts at 512 bytes and is doubled until it can hold the boundary, then
        // doubled once more. A 70-byte boundary gives bufLen 1024 and a 1094-byte buffer, with the
        // extra 70 bytes holding the carried tail.
        bufLen = 0x200;
        while ((boundary != null ? boundary.length : 0) > bufLen) {
            bufLen <<= 1;
        }
        bufLen <<= 1;
        byte[][] bufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef, 0);
        byte[][] bufRef1 = bufRef;
        bufRef1[0] = buffer;
        SBUtils.setLength(bufRef1, bufLen + (boundary != null ? boundary.length : 0));
        buffer = bufRef1[0];
        lPos = SBStreams.streamPosition(Stream);
        // lSize counts the bytes left from the current position and shrinks by each full read.
        lSize = SBStreams.streamSize(Stream) - lPos;
        toRead = (int) SBUtils.min(lSize, bufLen);
        byte[][] bufRef2 = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef2, 0);
        byte[][] bufRef3 = bufRef2;
        bufRef3[0] = buffer;
        // Data always goes after the room kept for the carried tail, so a match at ind ends at
        // stream offset ind + (position - toRead).
        SBStreams.streamRead(Stream, bufRef3, boundary != null ? boundary.length : 0, toRead);
        buffer = bufRef3[0];
        while (true) {
            // Valid bytes end at boundary length + toRead. A match starting past toRead would run
            // into bytes this read did not fill, so it counts as no match.
            ind = SBStrUtils.sbPos(boundary, buffer, 0);
            if ((ind < 0) | (ind > toRead)) {
                // If the remaining bytes fit in one buffer, they have all been searched already,
                // so a missing boundary means malformed content.
                if (bufLen >= lSize)
                    throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
                // keep the tail so a boundary split across two reads is still found
                SBUtils.sbMove(buffer, bufLen, buffer, 0, boundary != null ? boundary.length : 0);
                // This point is reached only when lSize exceeds bufLen, so the last read was a
                // full bufLen bytes and the carried tail is its final boundary-length bytes.
                lSize -= toRead;
                toRead = (int) SBUtils.min(lSize, bufLen);
                byte[][] bufRef4 = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef4, 0);
                byte[][] bufRef5 = bufRef4;
                bufRef5[0] = buffer;
                SBStreams.streamRead(Stream, bufRef5, boundary != null ? boundary.length : 0, toRead);
                buffer = bufRef5[0];
            } else {
                // With a 5-byte boundary, toRead 1024 and the stream now at 1124, buffer index 5
                // maps to stream offset 100. A match at ind 10 starts at offset 105, and pos = 10
                // + 100 = 110, the offset just after the boundary.
                pos = ind + (SBStreams.streamPosition(Stream) - toRead);
            }
            if (ind >= 0) break;
        }
        {
            byte[][] boundaryRef = new byte[1][];
            system.fpc_initialize_array_dynarr(boundaryRef, 0);
            byte[][] boundaryRef1 = boundaryRef;
            boundaryRef1[0] = boundary;
            SBUtils.releaseArray(boundaryRef1);
            boundary = boundaryRef1[0];
        }
        {
            byte[][] bufRef6 = new byte[1][];
            system.fpc_initialize_array_dynarr(bufRef6, 0);
            byte[][] bufRef7 = bufRef6;
            bufRef7[0] = buffer;
            SBUtils.releaseArray(bufRef7);
            buffer = bufRef7[0];
        }
        return pos;
    }

    /**
     * Fills FHeaders from a raw header block split on Delimiter, clearing earlier entries first.
     * The segment after the last delimiter is also processed, so a block ending in a delimiter
     * yields one more, empty, segment. For example, 'Content-Type: text/plain' becomes
     * CONTENT-TYPE=text/plain.
     */
    protected final void splitHeaders(byte[] Hdrs, byte[] Delimiter) {
        String tmpS = "";
        String s1 = "";
        String s2 = "";
        int p = 0;
        int p2 = 0;
        int len = 0;
        int dLen = 0;
        FHeaders.clear();
        len = Hdrs != null ? Hdrs.length : 0;
        dLen = Delimiter != null ? Delimiter.length : 0;
        p = 0;
        do {
            p2 = p;
            // sbPos returns a 0-based index or -1; p2 keeps the segment start, so the copy spans
            // from p2 up to the delimiter.
            p = SBStrUtils.sbPos(Delimiter, Hdrs, p);
            if (p != -1) {
                tmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Hdrs, p2, p - p2));
                p += dLen;
            } else {
                tmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Hdrs, p2, len - p2));
            }
            {
                String[] s1Ref = new String[1];
                system.fpc_initialize_array_unicodestring(s1Ref, 0);
                String[] s1Ref1 = s1Ref;
                String[] s2Ref = new String[1];
                system.fpc_initialize_array_unicodestring(s2Ref, 0);
                String[] s2Ref1 = s2Ref;
                // Splits the line at ':'. A line without a colon is stored whole, trimmed and
                // upper-cased, with no value part.
                boolean stringSplitPV = SBStrUtils.stringSplitPV(tmpS, s1Ref1, s2Ref1, ':');
                s1 = s1Ref1[0];
                s2 = s2Ref1[0];
                if (!stringSplitPV) {
                    s1 = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(tmpS));
                    FHeaders.add(s1);
                } else {
                    // Only the name is upper-cased; the value keeps its case because the boundary
                    // and the disposition parameters are read from it.
                    s1 = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(s1));
                    s2 = SBStrUtils.stringTrim(s2);
                    {
                        TElStringList list = FHeaders;
                        String s = "";
                        String[] concatRef = new String[1];
                        system.fpc_initialize_array_unicodestring(concatRef, 0);
                        String[] concatRef1 = concatRef;
                        concatRef1[0] = s;
                        String[] stack = new String[3];
                        system.fpc_initialize_array_unicodestring(stack, 0);
                        String[] stack1 = stack;
                        stack1[0] = s1;
                        stack1[1] = "=";
                        stack1[2] = s2;
                        system.fpc_unicodestr_concat_multi(concatRef1, stack);
                        list.add(concatRef1[0]);
                    }
                }
            }
        } while (p != -1);
        {
            String[] tmpSRef = new String[1];
            system.fpc_initialize_array_unicodestring(tmpSRef, 0);
            String[] tmpSRef1 = tmpSRef;
            tmpSRef1[0] = tmpS;
            SBUtils.releaseString(tmpSRef1);
            tmpS = tmpSRef1[0];
        }
        {
            String[] s1Ref2 = new String[1];
            system.fpc_initialize_array_unicodestring(s1Ref2, 0);
            String[] s1Ref3 = s1Ref2;
            s1Ref3[0] = s1;
            SBUtils.releaseString(s1Ref3);
            s1 = s1Ref3[0];
        }
        {
            String[] s2Ref2 = new String[1];
            system.fpc_initialize_array_unicodestring(s2Ref2, 0);
            String[] s2Ref3 = s2Ref2;
            s2Ref3[0] = s2;
            SBUtils.releaseString(s2Ref3);
            s2 = s2Ref3[0];
        }
    }

    /**
     * Walks FHeaders and fills FIsMultipart, FBoundary, FName and FFileName; a later matching
     * header overwrites an earlier one. Results of stringIndexOf are handled as 1-based positions,
     * hence the charAt(p - 1) reads.
     */
    protected final void processHeader() {
        String s = "";
        String sn = "";
        int i = 0;
        int j = 0;
        int p = 0;
        boolean q = false;
        TElStringTokenizer tok = null;
        TElStringList tokens = null;
        for (int _stop = FHeaders.getCount() - 1, _i = 0; _i <= _stop; ++_i) {
            i = _i;
            if (system.fpc_unicodestr_compare_equal(FHeaders.name(i), "CONTENT-TYPE")
                    == 0) {
                s = FHeaders.value(i);
                if (SBStrUtils.stringIndexOf(s, "multipart/")
                        >= 1) {
                    FIsMultipart = true;
                    // The search includes the leading space, and adding its 10 characters moves p
                    // to the first value character. For 'multipart/mixed; boundary=abc' the match
                    // is at 17 and p becomes 27, the 'a'.
                    p = SBStrUtils.stringIndexOf(s, " boundary=")
                            ;
                    // Without a boundary parameter the part is still marked multipart, but
                    // FBoundary keeps its earlier value.
                    if (p < 1) {
                        continue;
                    }
                    p += 10;
                    // A value ending right after 'boundary=' has nothing left to read and is
                    // rejected.
                    if ((s == null ? 0 : s.length()) < p)
                        throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
                    if (s.charAt(p - 1) == '"') {
                        ++p;
                    }
                    sn = "";
                    // After skipping one opening quote, this collects characters up to the end of
                    // the value or the first character that isBoundaryChar rejects.
                    while (((s == null ? 0 : s.length()) >= p) && (SBHTTPSServer.isBoundaryChar(s.charAt(p - 1)))) {
                        {
                            String[] snRef = new String[1];
                            system.fpc_initialize_array_unicodestring(snRef, 0);
                            String[] snRef1 = snRef;
                            snRef1[0] = sn;
                            system.fpc_unicodestr_concat(snRef1, sn, system.fpc_uchar_to_unicodestr(s.charAt(p - 1)));
                            sn = snRef1[0];
                        }
                        ++p;
                    }
                    FBoundary = sn;
                }
            }
            if (system.fpc_unicodestr_compare_equal(FHeaders.name(i), "CONTENT-DISPOSITION")
                    == 0) {
                s = FHeaders.value(i);
                // The value is split on ';' into trimmed tokens with empty ones dropped, and '"'
                // is set as both the opening and the closing quote.
                tok = new TElStringTokenizer();
                try {
                    tok.setSourceString(s);
                    tok.setReturnEmptyTokens(false);
                    tok.setDelimiters(";");
                    tok.setTrimSpaces(true);
                    tok.setOpeningQuote('"');
                    tok.setClosingQuote('"');
                    tokens = tok.getAll();
                    for (int _stop2 = tokens.getCount() - 1, _i2 = 0; _i2 <= _stop2; ++_i2) {
                        j = _i2;
                        sn = tokens.getString(j);
                        if (SBStrUtils.stringStartsWith(sn, "name=")) {
                            // p = 6 is the 1-based position after 'name='. A quote there is
                            // skipped and a trailing quote removed, so name="field1" and
                            // name=field1 both give field1.
                            p = 6;
                            q = ((sn == null ? 0 : sn.length()) >= p) && (sn.charAt(p - 1) == '"');
                            if (q) {
                                ++p;
                            }
                            sn = SBStrUtils.stringSubstring(sn, p);
                            if (q) {
                                if (sn.charAt((sn == null ? 0 : sn.length()) - 1) == '"') {
                                    sn = SBStrUtils.stringRemove(sn, sn == null ? 0 : sn.length(), 1);
                                }
                            }
                            FName = sn;
                        }
                        if (SBStrUtils.stringStartsWith(sn, "filename=")) {
                            // Unquoting works as for name=, with p = 10 as the position after the
                            // 9-character prefix; filename="a.txt" gives a.txt.
                            p = 10;
                            q = ((sn == null ? 0 : sn.length()) >= p) && (sn.charAt(p - 1) == '"');
                            if (q) {
                                ++p;
                            }
                            sn = SBStrUtils.stringSubstring(sn, p);
                            if (q) {
                                if (sn.charAt((sn == null ? 0 : sn.length()) - 1) == '"') {
                                    sn = SBStrUtils.stringRemove(sn, sn == null ? 0 : sn.length(), 1);
                                }
                            }
                            FFileName = sn;
                        }
                    }
                    // The token list is freed here on success, and the tokenizer is freed in
                    // finally even when parsing throws.
                    Object[] tokensRef = new Object[1];
                    tokensRef[0] = tokens;
                    SBUtils.freeAndNil(tokensRef);
                    tokens = (TElStringList) tokensRef[0];
                } finally {
                    Object[] tokRef = new Object[1];
                    tokRef[0] = tok;
                    SBUtils.freeAndNil(tokRef);
                    tok = (TElStringTokenizer) tokRef[0];
                }
            }
        }
    }

    /**
     * Reads the header block from the current stream position up to the blank line that ends it,
     * stores it through splitHeaders, and leaves the stream at the first body byte. The 1028-byte
     * buffer is 1024 bytes plus the 4 bytes of CRLF CRLF. Each time no end is found, 1024 bytes
     * are appended to header and the last 4 are carried to the front, so a terminator split across
     * two reads is still seen.
     */
    protected final void readHeaderFromStream(TElStream Stream) {
        byte[] delimiter = new byte[0];
        byte[] buffer = new byte[0];
        byte[] header = new byte[0];
        long endHeaderIndex = 0;
        long i = 0;
        long lSize = 0;
        int toRead = 0;
        long lPos = 0;
        delimiter = SBUtils.emptyArray();
        lPos = SBStreams.streamPosition(Stream);
        lSize = SBStreams.streamSize(Stream) - lPos;
        byte[][] bufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef, 0);
        byte[][] bufRef1 = bufRef;
        bufRef1[0] = buffer;
        SBUtils.setLength(bufRef1, 0x404);
        buffer = bufRef1[0];
        toRead = (int) SBUtils.min(lSize, buffer != null ? buffer.length : 0);
        byte[][] bufRef2 = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef2, 0);
        byte[][] bufRef3 = bufRef2;
        bufRef3[0] = buffer;
        SBStreams.streamRead(Stream, bufRef3, 0, toRead);
        buffer = bufRef3[0];
        while (true) {
            // CRLF CRLF wins whenever it occurs in the searched bytes. LF LF is tried only when it
            // does not, and then sets the delimiter to a single LF.
            endHeaderIndex =
                    SBStrUtils.sbPos(
                            TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray), buffer,
                            0);
            if ((endHeaderIndex < 0) | (endHeaderIndex > toRead)) {
                endHeaderIndex =
                        SBStrUtils.sbPos(
                                TByteArrayConst.assign(SBConstants.LFLFByteArray), buffer,
                                0);
                if ((endHeaderIndex >= 0) & (endHeaderIndex <= toRead))
                    delimiter = TByteArrayConst.assign(SBConstants.LFByteArray);
            } else {
                delimiter = TByteArrayConst.assign(SBConstants.CRLFByteArray);
            }
            if ((endHeaderIndex < 0) | (endHeaderIndex > toRead)) {
                // lSize is the count left before this read. If it was at most 1024, everything
                // remaining has been searched, so a missing terminator is an error.
                if (lSize <= 0x400)
                    throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
                byte[][] headerRef = new byte[1][];
                system.fpc_initialize_array_dynarr(headerRef, 0);
                byte[][] headerRef1 = headerRef;
                headerRef1[0] = header;
                SBUtils.setLength(headerRef1, (header != null ? header.length : 0) + 0x400);
                header = headerRef1[0];
                SBUtils.sbMove(buffer, 0, header, (header != null ? header.length : 0) - 0x400, 0x400);
                // Carries bytes 1024 to 1027 to the front; the next read fills from offset 4 with
                // up to 1024 bytes.
                buffer[0] = (byte) (buffer[0x400] & 0xFF);
                buffer[1] = (byte) (buffer[0x401] & 0xFF);
                buffer[2] = (byte) (buffer[0x402] & 0xFF);
                buffer[3] = (byte) (buffer[0x403] & 0xFF);
                lSize -= toRead;
                toRead = (int) SBUtils.min(lSize, (buffer != null ? buffer.length : 0) - 4);
                byte[][] bufRef4 = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef4, 0);
                byte[][] bufRef5 = bufRef4;
                bufRef5[0] = buffer;
                SBStreams.streamRead(Stream, bufRef5, 4, toRead);
                buffer = bufRef5[0];
            } else {
                byte[][] headerRef = new byte[1][];
                system.fpc_initialize_array_dynarr(headerRef, 0);
                byte[][] headerRef1 = headerRef;
                headerRef1[0] = header;
                // header receives every earlier chunk plus the buffer bytes up to and including
                // the first delimiter of the blank line, so it ends with one delimiter.
                i =
                        endHeaderIndex
                                + (header != null ? header.length : 0);
                SBUtils.setLength(headerRef1, (int) (i
                        + (delimiter != null ? delimiter.length : 0)));
                header = headerRef1[0];
                SBUtils.sbMove(
                        buffer, 0, header, (int) ((header != null ? header.length : 0)
                                - endHeaderIndex
                                - (delimiter != null ? delimiter.length : 0)),
                        (int) (endHeaderIndex
                                + (delimiter != null ? delimiter.length : 0)));
            }
            if (!((endHeaderIndex < 0) | (endHeaderIndex > toRead))) break;
        }
        FHeaderDelimLen = delimiter != null ? delimiter.length : 0;
        splitHeaders(header, delimiter);
        // The start also skips the second delimiter. For example, 'A: b\r\n\r\n' at offset 100
        // gives endHeaderIndex 4, a 6-byte header and FContentStartPos 108.
        i = lPos + (header != null ? header.length : 0);
        FContentStartPos = (delimiter != null ? delimiter.length : 0) + i;
        SBStreams.streamSetPosition(Stream, FContentStartPos);
    }

    /**
     * Returns the object's own list, not a copy; the next parse clears and refills it, and Destroy
     * frees it.
     */
    public final TElStringList getHeaders() {
        TElStringList result = null;
        result = FHeaders;
        return result;
    }

    /**
     * Set only by parse. After parseStream, read the body from the stream using getContentStartPos
     * and getContentSize.
     */
    public final byte[] getContent() {
        byte[] result = new byte[0];
        result = FContent;
        return result;
    }

    public final boolean getIsMultipart() {
        boolean result = false;
        result = FIsMultipart;
        return result;
    }

    public final String getName() {
        String result = "";
        result = FName;
        return result;
    }

    public final String getFileName() {
        String result = "";
        result = FFileName;
        return result;
    }

    /**
     * Frees the list that getHeaders hands out, so callers must not keep using that list after
     * this call.
     */
    @Override
    public void Destroy() {
        {
            Object[] headersRef = new Object[1];
            headersRef[0] = FHeaders;
            SBUtils.freeAndNil(headersRef);
            FHeaders = (TElStringList) headersRef[0];
        }
        {
            byte[][] contentRef = new byte[1][];
            system.fpc_initialize_array_dynarr(contentRef, 0);
            byte[][] contentRef1 = contentRef;
            contentRef1[0] = FContent;
            SBUtils.releaseArray(contentRef1);
            FContent = contentRef1[0];
        }
        FName = "";
        FFileName = "";
        FBoundary = "";
        super.Destroy();
    }

    /**
     * Parses one part held in Buffer from Index for Size bytes and copies its body into FContent.
     * httpHeaderGetDelimiter supplies the delimiter and, in i, the offset where the header bytes
     * end. The body starts two delimiter lengths later and ends one delimiter length before Index
     * + Size. For example, Index 0, Size 20, a 4-byte header and CRLF give a body at bytes 8 to
     * 17.
     */
    public final void parse(byte[] Buffer, int Index, int Size) {
        byte[] header = new byte[0];
        byte[] delimiter = new byte[0];
        int i = 0;
        i = 0;
        delimiter = SBUtils.emptyArray();
        byte[][] delimRef = new byte[1][];
        system.fpc_initialize_array_dynarr(delimRef, 0);
        byte[][] delimRef1 = delimRef;
        delimRef1[0] = delimiter;
        int[] iRef = new int[1];
        iRef[0] = i;
        boolean httpHeaderGetDelimiter =
                SBHTTPSCommon.httpHeaderGetDelimiter(Buffer, Index, Size, delimRef1, iRef);
        delimiter = delimRef1[0];
        i = iRef[0];
        if (!httpHeaderGetDelimiter)
            throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
        header = SBStrUtils.sbCopy(Buffer, Index, i - Index);
        splitHeaders(header, delimiter);
        i += ((delimiter != null ? delimiter.length : 0) << 1);
        FContent =
                SBStrUtils.sbCopy(Buffer, i, Size - (header != null ? header.length : 0) - (delimiter != null ? delimiter.length : 0) * 3);
        // Runs after splitHeaders has refilled FHeaders, so name, file name and boundary come from
        // this part's headers.
        processHeader();
        {
            byte[][] headerRef = new byte[1][];
            system.fpc_initialize_array_dynarr(headerRef, 0);
            byte[][] headerRef1 = headerRef;
            headerRef1[0] = header;
            SBUtils.releaseArray(headerRef1);
            header = headerRef1[0];
        }
        {
            byte[][] delimRef2 = new byte[1][];
            system.fpc_initialize_array_dynarr(delimRef2, 0);
            byte[][] delimRef3 = delimRef2;
            delimRef3[0] = delimiter;
            SBUtils.releaseArray(delimRef3);
            delimiter = delimRef3[0];
        }
    }

    /**
     * Reads the header block from the stream's current position, then searches for Boundary from
     * the body start onward. FContentSize is the boundary's end offset minus the body start, the
     * boundary length and one delimiter; Boundary's character count is used as its byte length.
     * For example, a body at 108, a 5-character boundary ending at 125 and CRLF give FContentSize
     * 10, and the stream is left at 108 + 10 + 2 + 5 = 125, just past the boundary.
     */
    public final void parseStream(TElStream Stream, String Boundary) {
        readHeaderFromStream(Stream);
        processHeader();
        FContentSize =
                findNextBoundary(Stream, Boundary) - FContentStartPos - (Boundary == null ? 0
                        : Boundary.length()) - FHeaderDelimLen;
        SBStreams.streamSetPosition(
                Stream, FContentStartPos + FContentSize + FHeaderDelimLen + (Boundary == null ? 0 : Boundary.length()));
    }

    /**
     * Set by the header read in parseStream; parse does not change it.
     */
    public long getContentStartPos() {
        long result = 0;
        result = FContentStartPos;
        return result;
    }

    public long getContentSize() {
        long result = 0;
        result = FContentSize;
        return result;
    }


}
