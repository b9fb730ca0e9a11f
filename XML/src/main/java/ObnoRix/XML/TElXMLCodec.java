/*
 * Decodes an XML byte stream into UTF-16 chars one at a time through a 65536-slot window, and
 * encodes chars back through a charset into the same stream. Reads go from nextChar to nextBlock,
 * which reads up to 4096 bytes at fCachedPosition and converts them with fCharset. Each char is
 * stored in fBuffer under the byte offset where it starts, and fBufferPositions holds the byte
 * position of the char after it. The constructors wrap the inner stream in a
 * TElXMLBufferingStream, which may own that stream (fMyStream) and can hand it on through
 * migrateTo. The static detect picks a codec subclass from a byte-order mark or the first bytes of
 * an XML declaration.
 */
package ObnoRix.XML;

import ObnoRix.Base.IPlCharset;
import ObnoRix.Base.IPlConvBuffer;
import ObnoRix.Base.SBChSConv;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPlConvBuffer;
import ObnoRix.Base.TPlCustomStringStream;
import ObnoRix.Base.TPlUTF16;
import ObnoRix.Base.TPlWideStringStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLCodec extends TObject 
{
             
    /**
     * Converts between stream bytes and code points; null after construction, so it must be set
     * before nextBlock or any write method runs.
     */
    protected IPlCharset fCharset; // ( IPlCharset )
    /**
     * UTF-16 charset used by writeChar to turn a Java char into a code point before fCharset
     * encodes it.
     */
    protected IPlCharset fWideCharset; // ( IPlCharset )
    /**
     * Output buffer given to each charset installed by setCharsetName; writeChar flushes it into
     * fStream.
     */
    protected IPlConvBuffer fConvBuffer; // ( IPlConvBuffer )
    protected IPlConvBuffer fWideConvBuffer; // ( IPlConvBuffer )
    /**
     * Holds the one-char string that writeChar decodes; cleared after each char.
     */
    protected TPlWideStringStream fWideStream; // ( TPlWideStringStream )
    /**
     * Decoded chars indexed by byte offset: the char whose encoding starts at byte fBufferOffset+k
     * sits at slot k. The 65537th entry leaves room for a low surrogate written one past slot
     * 65535.
     */
    protected char[] fBuffer; // ( char[] )
    /**
     * For each filled slot, the absolute byte position of the next char; -1 marks an undecoded
     * slot, which makes nextChar call nextBlock.
     */
    protected long[] fBufferPositions; // ( long[] )
    /**
     * Absolute stream byte position that slot 0 of the window stands for.
     */
    protected long fBufferOffset; // ( long )
    /**
     * Byte position of the char nextChar returns next; moved by nextChar and setSPos.
     */
    protected long fCachedPosition; // ( long )
    /**
     * Byte position just after the last char decoded by nextBlock; getSEOF compares it with
     * fCachedPosition.
     */
    protected long fCachedSize; // ( long )
    protected TElStream fStream; // ( TElStream )
    /**
     * True when the codec owns the inner stream and must free it in Destroy, or pass that duty on
     * in migrateTo.
     */
    protected boolean fMyStream; // ( boolean )
    /**
     * Whether writeStartup emits the charset's file header.
     */
    protected boolean FWriteBOM; // ( boolean )
    
    /**
     * Decodes up to 4096 bytes starting at fCachedPosition into the window. First it slides or
     * resets the window when that position lies outside it or within 4096 of its end, so a full
     * read always fits. Throws EElXMLEncodingError when the very first char cannot be decoded.
     */
    protected final void nextBlock()
    {
        byte[] Buf = new byte[0];
        long p = 0;
        int SrcOffset = 0;
        int DstOffset = 0;
        int i = 0;
        int k = 0;
        int Count = 0;
        int Char = 0;
        boolean IsLastChunk = false;
        
        p = fCachedPosition;
        
        // Window slot for the wanted byte position; the test below is true when k<0 or k≥61440.
        k = (int)(p - fBufferOffset);
        int kCheck = k;
        if ( (kCheck < 0) || ((kCheck + 4096) >= 65536) ){
            int kHigh = k;
            // True only for k<0 or k≥65536, that is, a position outside the window.
            if ( ((kHigh + 4096) < 65536) || (kHigh >= 65536) ){
                int kLow = k;
                // A position before the window or more than 4096 bytes past its end restarts the
                // window at p.
                if ( (kLow < 65536) || (kLow >= 69632) ){
                    fBufferOffset = p;
                    k = 0;
                    }
                else {
                    // For k in [65536, 69632), slide the window forward by 61440 so its last 4096
                    // entries become entries 0..4095. The move lengths match 61440 and 4096
                    // entries at 2 bytes per char and 8 per long. The new slot p-fBufferOffset
                    // then falls in [4096, 8192).
                    this.fBufferOffset = this.fBufferOffset+65536-4096;
                    
                        
                        SBUtils.sbMove(fBuffer, 122880, fBuffer, 0, 8192);
                        SBUtils.sbMove(fBufferPositions, 491520, fBufferPositions, 0, 32768);
                        // Clearing starts here, so the copied entries survive.
                        k = 4096;
                }
                }
            else {
                // For k in [61440, 65536), slide by 57344, keeping the last 8192 entries. Example:
                // with offset 0 and p=62000, entries 57344..65535 move to 0..8191, slots from 8192
                // up are cleared, and decoding writes at 62000−57344=4656.
                this.fBufferOffset = this.fBufferOffset+65536-8192;
                
                    
                    SBUtils.sbMove(fBuffer, 114688, fBuffer, 0, 16384);
                    SBUtils.sbMove(fBufferPositions, 458752, fBufferPositions, 0, 65536);
                    k = 8192;
            }
            // Marks every slot from k to 65535 undecoded.
            i = k;
            if ( i <= 65535 ){
                i = i-1;
                    
                do {
                    i = i+1;
                    fBufferPositions[i] = -1;
                } while (!(i >= 65535));
            }
        }
        
        // Reading starts at the char nextChar is waiting for, not at the end of earlier decoded
        // data.
        fStream.setPosition(fCachedPosition);
        
        
        
        {
           
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder,0);
            byte[][] Buf_bck = holder;
            
            Buf_bck[0] = Buf;
            SBUtils.setLength(Buf_bck, 4096);
            Buf = Buf_bck[0];
            try {	
                // read may return fewer than 4096 bytes; if Count ≤ 0, the window and fCachedSize
                // stay unchanged.
                Count = fStream.read(Buf, 0, 4096);
                if ( Count > 0 ){
                    // Passed to the charset on each call; it also decides below whether an
                    // undecodable first char is an error.
                    IsLastChunk = ((TElXMLBufferingStream)fStream).getEndOfFile();
                    SrcOffset = 0;
                    // Each pass decodes one char: k is the number of bytes consumed and Char is
                    // the code point.
                    while ( (Count > 0) && (true!=((Count <= 0))) ){
                        {
                            IPlCharset fCharset = this.fCharset;
                            int[] is = new int[1];
                            int convertBufferToUCS = fCharset.convertBufferToUCS(Buf,
                                            SrcOffset,Count,IsLastChunk,is);
                            Char = is[0];
                            k = convertBufferToUCS;
                        }
                        
                        // Only an undecodable char at the position nextChar asked for is fatal,
                        // and only when no more bytes can arrive or more than 16 were available;
                        // with 16 or fewer bytes and more to come, nothing is thrown.
                        if ( ((k == 0) && (Char == 65533)) && (fCachedPosition == p)
                                        && (IsLastChunk||(Count > 16)) ){
                            throw new EElXMLEncodingError(725022, 
                                      (int)(SrcOffset+fCachedPosition),
                                       "Invalid character at position: %d",(int)(SrcOffset+fCachedPosition));
                        }
                        
                        if ( k > 0 ){
                            // The slot is the byte offset where this char starts, taken before p
                            // advances.
                            DstOffset = (int)(p-fBufferOffset);
                            p = p+k;
                            SrcOffset = SrcOffset+k;
                            Count = Count-k;
                            // A 65535 result consumes its bytes but fills no slot.
                            if ( Char == 65535 ){
                                continue;
                                }
                            
                            // Stops before slot 65535 so the surrogate branch can still write
                            // DstOffset+1 inside the 65537-entry arrays.
                            if ( DstOffset <= 65534 ){
                                // Unsigned comparison: true for code points 0..65535.
                                if ( (Char ^ -0x80000000) <= (65535 ^ -0x80000000) ){
                                    fBuffer[DstOffset] = (char)Char;
                                    fBufferPositions[DstOffset] = p;
                                    }
                                else {
                                        // Splits a supplementary code point into a surrogate pair.
                                        // Example: 0x1F600 − 0x10000 = 0xF600 gives high 0xD83D
                                        // and low 0xDE00.
                                        Char = Char-0x10000;
                                        fBuffer[DstOffset] = (char)((Char>>>10)&0x3FF|0xD800);
                                        fBuffer[DstOffset + 1] = (char)(Char&0x3FF|0xDC00);
                                        // The high surrogate's next position is one byte on, so
                                        // nextChar lands on slot DstOffset+1, whose low surrogate
                                        // then jumps to p. This works because a supplementary char
                                        // takes at least two bytes, so no other char starts at
                                        // that byte.
                                        this.fBufferPositions[DstOffset]=(DstOffset + (fBufferOffset + 1));
                                        fBufferPositions[DstOffset + 1] = p;
                                }
                                continue;
                            }
                            }
                        // nothing decoded or the buffer is full
                        break;
                        }
                        // End of decoded data, for getSEOF.
                        fCachedSize = p;
                        // When undecoded bytes remain at end of file, rewinds the wrapper to the
                        // first byte not consumed.
                        if ( (Count > 0) && IsLastChunk ){
                            fStream.setPosition(p);
                            }
                    }
            }
            finally
            {
                
                
                {
                
                byte[][] holder2 = new byte[1][];
                system.fpc_initialize_array_dynarr(holder2,0);
                byte[][] Buf_bck2 = holder2;
                
                Buf_bck2[0] = Buf;
                // Releases the read buffer even when decoding throws.
                SBUtils.releaseArray(Buf_bck2);
                Buf = Buf_bck2[0];
                }
            }
            }
        
    }

    protected String getCharsetName()
    {
        String result = "";
        
        result = fCharset.getName();
        
        return result;
    }

    protected final void setCharsetName(String Value)
    {
        IPlCharset NewCharset = null;
        
        NewCharset = SBChSConv.createCharset(Value);
        NewCharset.setBuffer(fConvBuffer);
        fCharset = NewCharset;
    }

    /**
     * True only when every decoded char has been read and the buffering stream reports end of
     * file. Before the first nextBlock, fCachedSize is 0, so the answer then rests on the wrapper
     * alone.
     */
    public boolean getSEOF()
    {
        boolean result = false;
        
        if ( (this.fCachedSize>this.fCachedPosition) || 
                ! ((TElXMLBufferingStream)fStream).getEndOfFile() ){
            result = false;
            }
        else {
            result = true;
        }
        
        return result;
    }

    public long getSPos()
    {
        long result = 0;
        
        result = fCachedPosition;
        
        return result;
    }

    public void setSPos(long aPos)
    {   
        this.fCachedPosition = aPos;
    }

    public long getSSize()
    {
        long result = 0;
        
        result = fStream.getLength();
        
        return result;
    }

    public void setSSize(long Value)
    {   
        // Moves the position back first so it never points past the truncated end.
        if ( fStream.getPosition() > Value ){
            fStream.setPosition(Value);
        }
        fStream.setLength(Value);
    }

    public final TElStream getStream() 
    {
        TElStream result = null;
        // Returns the stream inside the buffering wrapper, not the wrapper itself.
        result=((TElXMLBufferingStream)fStream).fStream;
        return result;
    }

    public void setStream(TElStream aStream) 
    {
        ((TElXMLBufferingStream)fStream).fStream=aStream;
        // A new stream restarts decoding at its current position, with fCachedSize back to 0.
        if ( aStream != null ){
            ((TElXMLBufferingStream)fStream).fPosition=aStream.getPosition();
            this.fCachedPosition = aStream.getPosition();
            this.fCachedSize = 0;
        }
        // A codec given null is not an owner; detect sets fMyStream to true before its own
        // setStream call.
        if ( ((TElXMLBufferingStream)fStream).fStream == null ){
            fMyStream = false;
        }
    }

    /**
     * Leaves fCharset null and sets no inner stream; because setStream(null) clears fMyStream, a
     * stream set later is not owned.
     */
    public  TElXMLCodec()
    {	
        int i = 0;
        fBuffer = new char[65537];
        fBufferPositions = new long[65537];
        fCharset = null;
        fConvBuffer = new TPlConvBuffer();
        fWideCharset = new TPlUTF16();
        fWideConvBuffer = new TPlConvBuffer();
        fWideStream = new TPlWideStringStream();
        fWideCharset.setBuffer(fWideConvBuffer);
        fStream = new TElXMLBufferingStream();
        fMyStream = true;
        this.FWriteBOM = true;
        this.setStream(null);
        i = 0;
        i = i-1;
        // Marks slots 0..65535 undecoded so the first nextChar triggers nextBlock.
        do {
            i = i+1;
            fBufferPositions[i] = -1;
        } while (!(i >= 65535));
    }

    /**
     * With a non-null aStream, the codec owns it and frees it in Destroy; with null, it behaves
     * like the no-argument constructor.
     */
    public  TElXMLCodec(TElStream aStream)
    {	
        int i = 0;
        fBuffer = new char[65537];
        fBufferPositions = new long[65537];
        fCharset = null;
        fConvBuffer = new TPlConvBuffer();
        fWideCharset = new TPlUTF16();
        fWideConvBuffer = new TPlConvBuffer();
        fWideStream = new TPlWideStringStream();
        fWideCharset.setBuffer(fWideConvBuffer);
        fStream = new TElXMLBufferingStream();
        fMyStream = true;
        this.FWriteBOM = true;
        this.setStream(aStream);
        i = 0;
        i = i-1;
        do {
            i = i+1;
            fBufferPositions[i] = -1;
        } while (!(i >= 65535));
    }

    /**
     * Flushes pending output before freeing anything, then frees the inner stream only if owned,
     * then the wrapper and fWideStream.
     */
    public void Destroy()
    {
        if ( fStream != null ){
            ((TElXMLBufferingStream)fStream).flush();
            if ( fMyStream ){
                
                    
                    {
                        Object[] holder = new Object[1];
                        holder[0] = ((TElXMLBufferingStream)fStream).fStream;
                        SBUtils.freeAndNil(holder);
                        ((TElXMLBufferingStream)fStream).fStream = (TElStream) holder[0];
                    }
            }
            
                
                {
                    Object[] holder = new Object[1];
                    holder[0] = fStream;
                    SBUtils.freeAndNil(holder);
                    fStream = (TElStream) holder[0];
                }
        }
        
            
            {
                Object[] holder = new Object[1];
                holder[0] = fWideStream;
                SBUtils.freeAndNil(holder);
                fWideStream = (TPlWideStringStream) holder[0];
            }
        super.Destroy();
    }

    /**
     * Hands this codec's inner stream, wrapper position and ownership to Codec, first freeing any
     * stream Codec owned. This codec is left without a stream, so its Destroy frees only its own
     * wrapper. Codec keeps its own cached position unless that is 0; charset and window are not
     * copied.
     */
    public final void migrateTo(TElXMLCodec Codec)
    {
        
            
            if ( Codec.fMyStream ){
                
                    
                    {
                        Object[] holder = new Object[1];
                        holder[0] = ((TElXMLBufferingStream)Codec.fStream).fStream;
                        SBUtils.freeAndNil(holder);
                        ((TElXMLBufferingStream)Codec.fStream).fStream = (TElStream) holder[0];
                    }
            }
            ((TElXMLBufferingStream)Codec.fStream).fStream=((TElXMLBufferingStream)fStream).fStream;
            ((TElXMLBufferingStream)Codec.fStream).fPosition=((TElXMLBufferingStream)fStream).fPosition;
            ((TElXMLBufferingStream)fStream).fStream=null;
            Codec.fMyStream=fMyStream;
            fMyStream = false;
            if ( Codec.fCachedPosition == 0 ){
                Codec.fCachedPosition = this.fCachedPosition;
            }
            Codec.fCachedSize = this.fCachedSize;
    }

    public final void flush()
    {
        if ( fStream != null ){
            ((TElXMLBufferingStream)fStream).flush();
        }
    }

    /**
     * Returns the char at fCachedPosition and advances to the stored next position. If the slot is
     * outside the window or undecoded, it decodes one block and tries once more, throwing
     * EElXMLEncodingError if the slot is still missing, for example at end of stream.
     */
    public char nextChar()
    {
        char result = (char)0;
        int k = 0;
        
        k = (int)(this.fCachedPosition-fBufferOffset);
        if ( ((k < 0) || (k >= 65536)) || (fBufferPositions[k] < 0) ){
            this.nextBlock();
            k = (int)(this.fCachedPosition-fBufferOffset);
            if ( ((k < 0) || (k >= 65536)) || (fBufferPositions[k] < 0) ){
                throw new EElXMLEncodingError(725023, 
                          "TElXMLCodec: unexpected end of file or invalid stream position");
            }
        }
        result = fBuffer[k];
        this.fCachedPosition = fBufferPositions[k];
        
        return result;
    }

    /**
     * Encodes one UTF-16 char: fWideCharset turns it into a code point, fCharset encodes that into
     * fConvBuffer, and the bytes are flushed to fStream at once.
     */
    public void writeChar(char c)
    {
        String ws = "";
        int Char = 0;
        int Done = 0;
        
        ws = system.fpc_uchar_to_unicodestr(c);
        try
        {
            fWideStream.setData(ws);
            {
                IPlCharset fWideCharset = this.fWideCharset;
                TPlWideStringStream fWideStream = this.fWideStream;
                int[] is = new int[1];
                int convertToUCS = fWideCharset.convertToUCS(fWideStream, is);
                Char = is[0];
                // A result of 2 counts as a decoded char; any other result makes Done −1, which
                // writes the charset's default char.
                if ( convertToUCS == 2 ){
                    // A 65535 result writes nothing, not even the default char.
                    if ( Char != 65535 ){
                        Done = this.fCharset.convertFromUCS(Char);
                        }
                    else {
                        Done = 0;
                    }
                    }
                else {
                    Done = -1;
                }
            }
            
            if ( Done < 0 ){
                this.fCharset.writeDefaultChar();
            }
            
            
            // Resets the buffers so the next call starts empty.
            this.fWideConvBuffer.clear(false);
            this.fConvBuffer.flush(fStream);
            ((TPlCustomStringStream)fWideStream).clear();
            
        }
        finally
        {
            
                
                {
                
                String[] holder = new String[1];
                system.fpc_initialize_array_unicodestring(holder,0);
                String[] ws_bck = holder;
                
                ws_bck[0] = ws;
                SBUtils.releaseString(ws_bck);
                ws = ws_bck[0];
                }
        }
        
    }

    /**
     * Resets fCharset, writes its file header when FWriteBOM is set, then a line start; fCharset
     * must already be set.
     */
    public void writeStartup()
    {
        fCharset.reset();
        if ( FWriteBOM ){
            fCharset.writeFileHeader();
        }
        
        this.fCharset.writeLineBegin();
    }

    /**
     * Runs detection on this codec's buffering wrapper, not on the inner stream.
     */
    public final  TElXMLCodec detect(String DefaultEncoding)
    {
        TElXMLCodec result = null;
        result=TElXMLCodec.detect((Class) getClass(),
                        fStream,DefaultEncoding);
        return result;
    }

    /**
     * Peeks at up to four bytes, rewinds, and picks a codec. A UTF-16 or UTF-8 byte-order mark is
     * skipped, while a BOM-less UTF-16 '<?' leaves the position at the start. Without a match,
     * DefaultEncoding names the codec, and an empty or null one gives a TElXML8BitCodec built on
     * the stream.
     */
    public static  TElXMLCodec detect(Class<? extends TElXMLCodec> clazz, TElStream aStream, String DefaultEncoding)
    {
        byte[] b = new byte[0];
        String s = "";
        TElXMLCodec result = null;
        int n = 0;
        int p = 0;
        
            
            {
                
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder,0);
                byte[][] b_bck = holder;
                
                b_bck[0] = b;
                SBUtils.setLength(b_bck, 4);
                b = b_bck[0];
            }
            try {
                p = (int)aStream.getPosition();
                n = aStream.read(b,0,
                                b!=null?(b.length):0);
                aStream.setPosition(p);
                byte[] head2;
                // FE FF followed by two bytes that are not both zero: big-endian UTF-16 byte-order
                // mark, skipped by moving 2 bytes on.
                if ( (n == 4) && (((((head2=b)[0]&0xFF)&0xFF) == 254) && (((head2[1]&0xFF)&0xFF) == 255)) && 
                                ((((head2[2]&0xFF)&0xFF) != 0) || (((head2[3]&0xFF)&0xFF) != 0)) ){
                    result = new TElXMLUnicodeCodec(aStream);
                    ((TElXMLUnicodeCodec)result).setBigEndian(true);
                    aStream.setPosition(p+2);
                    }
                else {
                    byte[] head3;
                    // FF FE followed by two bytes that are not both zero: little-endian mark; the
                    // test keeps a start of FF FE 00 00 out of this branch.
                    if ( (n == 4) && (((((head3=b)[0]&0xFF)&0xFF) == 255) && (((head3[1]&0xFF)&0xFF) == 254)) && 
                                    ((((head3[2]&0xFF)&0xFF) != 0) || (((head3[3]&0xFF)&0xFF) != 0)) ){
                        result = new TElXMLUnicodeCodec(aStream);
                        aStream.setPosition(p+2);
                        }
                    else {
                        byte[] head4;
                        // EF BB BF is accepted with only three bytes read, and those 3 bytes are
                        // skipped.
                        if ( (n >= 3) && (((((head4=b)[0]&0xFF)&0xFF) == 239) && (((head4[1]&0xFF)&0xFF) == 187)) && 
                                        (((head4[2]&0xFF)&0xFF) == 191) ){
                            result = new TElXMLUTF8Codec(aStream);
                            aStream.setPosition(p+3);
                            }
                        else {
                            byte[] head5;
                            // '<?' in big-endian UTF-16 without a mark; nothing is skipped, so the
                            // declaration is read as text.
                            if ( (n == 4) && (((((head5=b)[0]&0xFF)&0xFF) == 0) && (((head5[1]&0xFF)&0xFF) == 60)) && 
                                            ((((head5[2]&0xFF)&0xFF) == 0) && (((head5[3]&0xFF)&0xFF) == 63)) ){
                                result = new TElXMLUnicodeCodec(aStream);
                                ((TElXMLUnicodeCodec)result).setBigEndian(true);
                                }
                            else {
                                byte[] head6;
                                // '<?' in little-endian UTF-16 without a mark.
                                if ( (n == 4) && (((((head6=b)[0]&0xFF)&0xFF) == 60) && (((head6[1]&0xFF)&0xFF) == 0)) && 
                                                ((((head6[2]&0xFF)&0xFF) == 63) && (((head6[3]&0xFF)&0xFF) == 0)) ){
                                    result = new TElXMLUnicodeCodec(aStream);
                                    }
                                else {
                                    byte[] head7;
                                    // ASCII '+ADw' selects the utf-7 charset; the codec takes
                                    // ownership of the stream.
                                    if ( (n == 4) && (((((head7=b)[0]&0xFF)&0xFF) == 43) && (((head7[1]&0xFF)&0xFF) == 65)) && 
                                                    ((((head7[2]&0xFF)&0xFF) == 68) && (((head7[3]&0xFF)&0xFF) == 119)) ){
                                        result = new TElXML8BitCodec("utf-7");
                                        result.fMyStream = true;
                                        result.setStream(aStream);
                                        }
                                    else {
                                        int i;
                                        if ( DefaultEncoding == null )
                                            i = 0;
                                        else 
                                            i = DefaultEncoding.length();
                                        if ( i <= 0 ){
                                            result = new TElXML8BitCodec(aStream);
                                            }
                                        else {
                                            s = SBStrUtils.lowerCase(DefaultEncoding);
                                            // utf-8 or utf8 gets the UTF-8 codec; any other name
                                            // goes to TElXML8BitCodec as a charset name.
                                            if ( (system.fpc_unicodestr_compare_equal(s, "utf-8") == 0) || 
                                                            (system.fpc_unicodestr_compare_equal(s, "utf8") == 0) ){
                                                result = new TElXMLUTF8Codec(null);
                                                }
                                            else {
                                                result = new TElXML8BitCodec(s);
                                            }
                                            // Ownership is set before setStream, which keeps it
                                            // only for a non-null stream.
                                            result.fMyStream = true;
                                            result.setStream(aStream);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Decoding starts after any skipped byte-order mark.
                result.fCachedPosition = aStream.getPosition();
            }
            finally
            {
                
                
                {
                
                byte[][] holder2 = new byte[1][];
                system.fpc_initialize_array_dynarr(holder2,0);
                byte[][] b_bck2 = holder2;
                
                b_bck2[0] = b;
                SBUtils.releaseArray(b_bck2);
                b = b_bck2[0];
                }
            }
            
        return result;
    }

    /**
     * Maps an encoding name, compared in lower case, to a codec with no stream. utf-8 and utf8
     * give the UTF-8 codec. utf-16, utf-16le, utf16 and utf16le give a TElXMLUnicodeCodec without
     * setBigEndian(true). utf-16be and utf16be give a big-endian one, and any other name gives a
     * TElXML8BitCodec.
     */
    public static  TElXMLCodec getCodec(Class<? extends TElXMLCodec> clazz, String aEnc)
    {
        TElXMLCodec result = null;
        aEnc = SBStrUtils.lowerCase(aEnc);
        if ( (system.fpc_unicodestr_compare_equal(aEnc, "utf-8") == 0) || (system.fpc_unicodestr_compare_equal(aEnc, "utf8") == 0) ){
            result = new TElXMLUTF8Codec(null);
            }
        else {
            if ( (system.fpc_unicodestr_compare_equal(aEnc, "utf-16") == 0) || (system.fpc_unicodestr_compare_equal(aEnc, "utf-16le") == 0) || 
                            (system.fpc_unicodestr_compare_equal(aEnc, "utf16") == 0) || (system.fpc_unicodestr_compare_equal(aEnc, "utf16le") == 0) ){
                result = new TElXMLUnicodeCodec(null);
                }
            else {
                if ( (system.fpc_unicodestr_compare_equal(aEnc, "utf-16be") == 0) || (system.fpc_unicodestr_compare_equal(aEnc, "utf16be") == 0) ){
                    result = new TElXMLUnicodeCodec(null);
                    ((TElXMLUnicodeCodec)result).setBigEndian(true);
                    }
                else {
                    result = new TElXML8BitCodec(aEnc);
                }
            }
        }
        
        return result;
    }

    public String getName()
    {
        String result = "";
        result=this.getCharsetName();
        
        
        return result;
    }

    public boolean getWriteBOM()
    {
        boolean result = false;
        result=this.FWriteBOM;
        
        
        return result;
    }

    public void setWriteBOM(boolean value)
    {   
        this.FWriteBOM=value;
    }

    /**
     * Base target of create; it builds a plain TElXMLCodec whatever clazz is.
     */
    public static  TElXMLCodec create__fpcvirtualclassmethod__(Class<? extends TElXMLCodec> clazz, 
        TElStream aStream )
    {
        TElXMLCodec result = null;
         
        result = new TElXMLCodec (aStream);
         
        return result;
    }

    /**
     * Builds a procedure variable from clazz, the name create__fpcvirtualclassmethod__ and
     * argument types (Class, TElStream), copies it into procvar and invokes it with aStream.
     */
    public static  TElXMLCodec create(Class<? extends TElXMLCodec> clazz, TElStream aStream)
    {
        VirtualClassMethodPv procvar = new VirtualClassMethodPv();
        TElXMLCodec result = null;
        
        Class[] argTypes = new Class[2];
        Class[] argTypesHolder = argTypes;
        argTypesHolder[0] = Class.class;
        argTypesHolder[1] = TElStream.class;
        
        VirtualClassMethodPv initProcvar = new VirtualClassMethodPv(clazz, 
            "create__fpcvirtualclassmethod__",
            argTypes);
        initProcvar.fpcDeepCopy(procvar);
        
        result = procvar.invoke(aStream);
        
        return result;
    }

    /**
     * Typed wrapper over FpcBaseProcVarType; invoke passes aStream as the only argument and casts
     * the result to TElXMLCodec.
     */
    private final static class VirtualClassMethodPv extends FpcBaseProcVarType {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) 
        {
            super(inst, methodName, argTypes);
        }    
        public VirtualClassMethodPv(TMethod meth) {
            super(meth);
        }
        public VirtualClassMethodPv() {}
        
        public final TElXMLCodec invoke(TElStream aStream)
        {
            TElXMLCodec result = null;
            Object[] holder = new Object[1];
            holder[0] = aStream;
            
            result = (TElXMLCodec) invokeObjectFunc(holder);
            
            return result;
        }      
  }
        
}
