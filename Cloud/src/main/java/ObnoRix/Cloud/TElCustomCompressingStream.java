/*
 * Compresses a source stream as the caller pulls from it. Each read takes up to 32768 bytes from
 * the source and passes them through compressNextChunk. The source is capped at FTotalIn bytes,
 * counted from its position when the stream was built. When the source yields nothing, read calls
 * finalizeCompression once. Output that does not fit the caller's buffer waits in FSpool and is
 * served first on the next read. Subclasses override the three compression hooks; the base
 * versions pass data through unchanged and add no trailer.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.system;

public class TElCustomCompressingStream extends TElStream
{
    /**
     * Stream the input is read from; Destroy frees it when FReleaseSourceStream is set.
     */
    TElStream FSourceStream;
    /**
     * Bytes consumed from the source so far; together with FTotalIn it caps each source read.
     */
    long FRead;
    /**
     * Bytes handed to callers so far, returned as the position and by seek with ordinal 1.
     */
    long FWritten;
    /**
     * Produced but undelivered output, kept in order with the oldest byte at index 0.
     */
    byte[] FSpool;
    long FTotalIn;
    /**
     * Set to -1 by the constructor and returned by getLength and by seek with ordinal 2.
     */
    long FTotalOut;
    boolean FInitialized;
    boolean FFinalized; 
    boolean FReleaseSourceStream;
    
    /**
     * Copies min(Size, spool length) bytes from the front of the spool, shifts the rest down and
     * shrinks the spool; for example, a 10-byte spool and Size 4 gives 4 copied bytes and a 6-byte
     * spool.
     */
    final int readFromSpool(byte[] Buffer, int StartIndex, int Size)
        
    {
        int result = 0;
        result = SBUtils.min(Size, FSpool != null ? FSpool.length : 0);
        SBUtils.sbMove(FSpool, 0, Buffer, StartIndex, result);
        SBUtils.sbMove(FSpool, result, FSpool, 0, (FSpool != null ? FSpool.length : 0) - result);
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[(FSpool != null ? FSpool.length : 0) - result], false, true);
        return result;
    }
    
    /**
     * Appends after the existing bytes so spooled output keeps its order; readFromSpool always
     * takes from the front.
     */
    final void writeToSpool(byte[] Buffer, int StartIndex, int Size)
        
    {
        int OldLen = 0;
        OldLen = FSpool != null ? FSpool.length : 0;
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(Buffer, StartIndex, FSpool, OldLen, Size);
    }
    
    /**
     * Hook run once, just before the first read pulls any data.
     */
    protected void initializeCompression()
    {
    }
    
    /**
     * Base version returns an unchanged copy; an override may return any length, including empty,
     * and read copies or spools whatever comes back.
     */
    protected byte[] compressNextChunk(byte[] Buffer, int StartIndex, int Size)
        
    {
        byte[] result = new byte[0];
        result = SBUtils.cloneArray(Buffer, StartIndex, Size);
        return result;
    }
    
    /**
     * read calls this at most once, after the source stops giving data; its bytes follow all chunk
     * output.
     */
    protected byte[] finalizeCompression()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    /**
     * Count 0 means everything from the source's current position to its end; any other Count is
     * capped by that remainder. For example, length 1000, position 200 and Count 500 give FTotalIn
     * 500, while Count 5000 gives 800.
     */
    public TElCustomCompressingStream(TElStream SourceStream, long Count, boolean ReleaseSourceStream)
    {
        FSourceStream = SourceStream;
        FRead = 0;
        FWritten = 0;
        FSpool = new byte[0];
        if (Count != 0)
        {
            FTotalIn = SBUtils.min(Count, SourceStream.getLength() - SourceStream.getPosition());
        }
        else
        {
            FTotalIn = SourceStream.getLength() - SourceStream.getPosition();
        }
        FTotalOut = -1;
        FInitialized = false;
        FFinalized = false;
        FReleaseSourceStream = ReleaseSourceStream;
    }
    
    /**
     * Frees an owned source, then finalizes compression if it was started but never finished, then
     * releases the spool.
     */
    public void Destroy()
    {
        Object[] tempVar = new Object[1];
        if (FReleaseSourceStream)
        {
            tempVar[0] = FSourceStream;
            SBUtils.freeAndNil(tempVar);
            FSourceStream = (TElStream)tempVar[0];
        }
        if (!FFinalized && FInitialized)
        {
            // The returned trailer is dropped here; only the hook's side effects matter.
            finalizeCompression();
        }
        byte[][] tempVar2 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempVar2,0);
        tempVar2[0] = FSpool;
        SBUtils.releaseArray(tempVar2);
        FSpool = tempVar2[0];
        super.Destroy();
    }
    
    /**
     * Fills Buffer from the spool first, then compresses fresh source data until Count bytes are
     * delivered or compression is finished and the spool is empty; returns the number of bytes
     * delivered.
     */
    public int read(byte[] Buffer, int Offset, int Count)
        
    {
        byte[] Buf = new byte[0];
        byte[] OutBuf = new byte[0];
        int result = 0;
        int OutSize = 0;
        int DataLeft = 0;
        int Len = 0;
        int Ptr = 0;
        int MaxRead = 0;
        byte[][] tempVar15 = new byte[1][];
        byte[][] tempVar16 = new byte[1][];
        // Lazy start, so initializeCompression runs on the first read, not in the constructor.
        if (!FInitialized)
        {
            initializeCompression();
            FInitialized = true;
        }
        // Scratch buffer for source reads; it is allocated on each call and released in the
        // finally block.
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[32768], false, true);
        try
        {
            result = 0;
            DataLeft = Count;
            Ptr = Offset;
            // serve data left over from the previous call first
            Len = readFromSpool(Buffer, Ptr, DataLeft);
            Ptr += Len;
            DataLeft -= Len;
            FWritten += Len;
            result += Len;
            while (DataLeft > 0)
            {
                // Once FRead reaches FTotalIn, MaxRead becomes 0, so no source data past the limit
                // is read.
                MaxRead = (int) SBUtils.min(FTotalIn - FRead, Buf != null ? Buf.length : 0);
                Len = FSourceStream.read(Buf, 0, MaxRead);
                FRead += Len;
                // A non-positive count means input is exhausted; the first time, the trailer is
                // produced, and after that each pass yields no output.
                if (Len <= 0)
                {
                    if (!FFinalized)
                    {
                        OutBuf = finalizeCompression();
                        OutSize = OutBuf != null ? OutBuf.length : 0;
                        FFinalized = true;
                    }
                    else
                    {
                        OutBuf = new byte[0];
                        OutSize = 0;
                    }
                }
                else
                {
                    OutBuf = compressNextChunk(Buf, 0, Len);
                    OutSize = OutBuf != null ? OutBuf.length : 0;
                }
                // For example, OutSize 100 and DataLeft 30 copy 30 bytes, spool the other 70, and
                // leave DataLeft at 0, which ends the loop.
                Len = SBUtils.min(OutSize, DataLeft);
                SBUtils.sbMove(OutBuf, 0, Buffer, Ptr, Len);
                Ptr += Len;
                FWritten += Len;
                result += Len;
                DataLeft -= Len;
                if (Len < OutSize)
                {
                    writeToSpool(OutBuf, Len, OutSize - Len);
                }
                tempVar16[0] = OutBuf;
                SBUtils.releaseArray(tempVar16);
                OutBuf = tempVar16[0];
                // After finalization the loop ends even if DataLeft is still positive, so the
                // result can be less than Count.
                if (FFinalized)
                {
                    if ((FSpool != null ? FSpool.length : 0) == 0)
                    {
                        break;
                    }
                }
            }
        }
        finally
        {
            tempVar15[0] = Buf;
            SBUtils.releaseArray(tempVar15);
            Buf = tempVar15[0];
        }
        return result;
    }
    
    public void write(byte[] Buffer, int Offset, int Count)
    {
    }
    
    /**
     * Answers only position queries with offset 0: ordinal 2 gives FTotalOut and ordinal 1 gives
     * FWritten. Every other request returns 0 and changes nothing.
     */
    public long seek(long Offset, TSBSeekOrigin Origin)
        
    {
        long result = 0;
        if (Origin.fpcOrdinal() == 2 && Offset == 0)
        {
            result = FTotalOut;
        }
        else if (Origin.fpcOrdinal() == 1 && Offset == 0)
        {
            result = FWritten;
        }
        else
        {
            result = 0;
        }
        return result;
    }
    
    public long getPosition()
        
    {
        long result = 0;
        result = FWritten;
        return result;
    }
    
    public void setPosition(long Pos)
    {
    }
    
    /**
     * Returns FTotalOut, which the constructor sets to -1.
     */
    public long getLength()
    {
        long result = 0;
        result = FTotalOut;
        return result;
    }
    
    public void setLength(long NewSize)
    {
    }
    
    /**
     * Leaves every field at its Java default: null source, null spool and zero counters.
     */
    public TElCustomCompressingStream()
    {
    }
}
