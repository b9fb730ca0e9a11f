/*
 * Compresses entry data with SBZlib's deflate routines and updates the inherited CRC-32 over the
 * uncompressed input. The calls must come in the order initializeProcessing, then processBlock for
 * each chunk, then finalizeProcessing, because all three use the single FZLibCtx context created
 * in the initializer. Compressed bytes leave only through doOutputData.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TZlibContext;

public class TElZipDeflateCompressingUnit extends TElZipProcessingUnit
{
    protected TZlibContext FZLibCtx;
    protected int FCompressionLevel;
    protected boolean FDeflate64;

    public void initializeProcessing()
    {
        super.initializeProcessing();
        // Deflate64 mode differs only in the last argument, 16 instead of 15; the level is 6
        // unless changed before this call.
        if (!FDeflate64) {
            SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 15);
        } else {
            SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 16);
        }

    }


    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        byte[] OutBuf = new byte[0];
        byte[] TmpBuf = new byte[0];
        int OutSize = 0;
        // An empty block updates neither the CRC nor the output.
        if (Size[0] > 0) {
            updateCRC32(Buffer, Index, Size[0]);
            // Headroom is 33280 bytes over the input, so 1000 input bytes give a 34280-byte
            // buffer; compressEx then reports the length actually produced through OutLen.
            OutSize = Size[0] + 0x8000 + 0x200;
            byte[][] Out = new byte[][] { OutBuf };
            SBUtils.setLength(Out, OutSize);
            OutBuf = Out[0];
            if (Index <= 0) {
                int[] OutLen = new int[] { OutSize };
                SBZlib.compressEx(FZLibCtx, Buffer, Size[0], Out, OutLen, false);
                OutBuf = Out[0];
                OutSize = OutLen[0];
            } else {
                // A nonzero offset is first copied into a separate array, because compressEx
                // receives only a length and reads from the start of the array.
                TmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
                int[] OutLen = new int[] { OutSize };
                SBZlib.compressEx(FZLibCtx, TmpBuf, Size[0], Out, OutLen, false);
                OutBuf = Out[0];
                OutSize = OutLen[0];
                SBUtils.releaseArray(new byte[][] { TmpBuf });
            }

            doOutputData(OutBuf, 0, OutSize);
            SBUtils.releaseArray(new byte[][] { OutBuf });
        }

    }


    public void finalizeProcessing()
    {
        byte[] OutBuf = new byte[0];
        int Size = 0;
        // A fixed 65536-byte buffer receives the data the compressor still holds, and the base
        // finalization runs only after that data has been output.
        Size = 0x10000;
        byte[][] Out = new byte[][] { OutBuf };
        SBUtils.setLength(Out, Size);
        int[] OutLen = new int[] { Size };
        SBZlib.finalizeCompressionEx(FZLibCtx, Out, OutLen);
        OutBuf = Out[0];
        Size = OutLen[0];
        doOutputData(OutBuf, 0, Size);
        SBUtils.releaseArray(new byte[][] { OutBuf });
        super.finalizeProcessing();
    }


    public int getCompressionLevel()
    {
        int result = 0;
        result = FCompressionLevel;
        return result;
    }

    public void setCompressionLevel(int value)
    {
        FCompressionLevel = value;
    }


    public boolean getDeflate64()
    {
        boolean result = false;
        result = FDeflate64;
        return result;
    }

    public void setDeflate64(boolean value)
    {
        FDeflate64 = value;
    }

    { // Initialization
        FZLibCtx = new TZlibContext();
        FCompressionLevel = 6;
        FDeflate64 = false;
    }

}
