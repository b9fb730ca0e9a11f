/*
 * Decompresses zlib data chunk by chunk for a decompressing stream. initializeDecompression
 * prepares the TZlibContext, and each decompressNextChunk feeds one slice to SBZlib.decompressEx,
 * which hands output to decomprFunc; decomprFunc appends it to FDecompressionBuffer.
 * finalizeDecompression closes the context. Every call uses the same context, so the calls must
 * run in the order initialize, chunks, finalize on one instance.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZlibDecompressingStream extends TElCustomDecompressingStream
{
    TZlibContext FZlibCtx;
    /**
     * Holds the output of the current chunk only and is refilled by decomprFunc during each
     * decompressEx call.
     */
    byte[] FDecompressionBuffer;

    static 
    {
        fpc_init_typed_consts_helper();
    }

    final boolean decomprFunc(byte[] Buffer, int Size, TObject Param)
    {
        boolean Result = false;
        int OldLen = 0;
        // Appends Size bytes. With 10 bytes already held and Size 4, the buffer grows to 14 and
        // the new bytes land at offsets 10 to 13.
        OldLen = this.FDecompressionBuffer != null ? this.FDecompressionBuffer.length : 0;
        this.FDecompressionBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FDecompressionBuffer, new byte[(OldLen + Size)], false, true);
        SBUtils.sbMove(Buffer, 0, this.FDecompressionBuffer, OldLen, Size);
        // Always returns true, whatever the input.
        Result = true;
        return Result;
    }

    protected void initializeDecompression()
    {
        SBZlib.initializeDecompression(this.FZlibCtx);
    }

    protected byte[] decompressNextChunk(byte[] Buffer, int StartIndex, int Size)
    {
        try
        {
            byte[] Result = new byte[0];
            // Emptied on each call so the result holds only this chunk's output, not output from
            // earlier chunks.
            this.FDecompressionBuffer = new byte[0];
            Class[] argTypes = new Class[3];
            // "[B" names byte[]. The three types match decomprFunc's parameters so the output
            // function resolves to that method. Class.forName can throw a checked exception, which
            // the catch passes on through rethrow.
            argTypes[0] = Class.forName("[B");
            argTypes[1] = int.class;
            argTypes[2] = TObject.class;
            byte[] Chunk = new byte[Size];
            SBUtils.sbMove(Buffer, StartIndex, Chunk, 0, Size);
            SBZlib.decompressEx(this.FZlibCtx, Chunk, Size, new TSBZLibOutputFunc(this, "decomprFunc", argTypes), null);
            // Whatever the callback appended during decompressEx is this chunk's output; input
            // that yields no bytes gives an empty array.
            Result = SBUtils.cloneArray(this.FDecompressionBuffer);
            return Result;
        }
        catch (final Throwable fpcTempException)
        {
            throw rethrow(fpcTempException);
        }
    }

    protected byte[] finalizeDecompression()
    {
        byte[] Result = new byte[0];
        SBZlib.finalizeDecompressionEx(this.FZlibCtx);
        // Returns no trailing bytes, so all decompressed data reaches the caller through
        // decompressNextChunk.
        Result = SBUtils.emptyArray();
        return Result;    
    }

    public TElZlibDecompressingStream(TElStream DestStream, boolean ReleaseDestStream)
    {
        super(DestStream, ReleaseDestStream);
        this.FZlibCtx = new TZlibContext();
    }

    public TElZlibDecompressingStream()
    {
        super();
        this.FZlibCtx = new TZlibContext();    
    }

    public static void fpc_init_typed_consts_helper()
    {
        return;
    }

    /**
     * Throws the given Throwable unchanged. The generic cast lets checked exceptions leave a
     * method without a throws clause, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throw_obj) throws T
    {
        throw (T)throw_obj;
    }

}
