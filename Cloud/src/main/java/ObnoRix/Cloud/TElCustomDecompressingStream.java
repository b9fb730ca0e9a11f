/*
 * Turns data written into it into output on a destination stream: each write runs the bytes
 * through decompressNextChunk and forwards any non-empty result to FDestStream, and finalizeOutput
 * flushes whatever finalizeDecompression returns. initializeDecompression runs lazily on the first
 * write, so callers write, then call finalizeOutput, then Destroy, while subclasses override the
 * three protected hooks. The base hooks return the given input range unchanged and an empty tail.
 * Position and length report the count of input bytes accepted, and reading is refused.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.system;

public class TElCustomDecompressingStream extends TElStream 
{
	protected void initializeDecompression()
	{
	}
	
	/**
	 * Default pass-through: returns the Size bytes starting at StartIndex, so the base class
	 * writes its input out as it came in.
	 */
	protected byte[] decompressNextChunk(byte[] Buffer, int StartIndex, int Size)
	{
		byte[] result = new byte[0];
		result = SBUtils.cloneArray(Buffer, StartIndex, Size);
		return result;
	}
	
	protected byte[] finalizeDecompression()
	{
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		return result;
	}
	
    TElStream FDestStream;
    
    long FRead;
    /**
     * Counts the input bytes passed to write, not the bytes produced; e.g. writing 100 bytes that
     * a subclass expands to 400 leaves it at 100, and getPosition and getLength both report 100.
     */
    long FWritten;
    
    byte[] FSpool;
    boolean FInitialized;
    boolean FFinalized;
    /**
     * When true, Destroy frees FDestStream; otherwise the caller keeps ownership of it.
     */
    boolean FReleaseDestStream;
    
    public TElCustomDecompressingStream(TElStream DestStream, boolean ReleaseDestStream/*= False*/) 
	{
		super();
		
        this.FDestStream = DestStream;
        this.FRead = 0;
        this.FWritten = 0;
        this.FSpool = new byte[0];
        this.FInitialized = false;
        this.FFinalized = false;
        this.FReleaseDestStream = ReleaseDestStream;
	}
	
	/**
	 * Does not call finalizeOutput, so any tail that finalizeDecompression would produce is lost
	 * unless finalizeOutput was called first.
	 */
	public void Destroy() 
	{
        if (FReleaseDestStream)
        {
			Object[] FDestStream__Temp = new Object[1];
			FDestStream__Temp[0] = FDestStream;
			SBUtils.freeAndNil(FDestStream__Temp);
			FDestStream =(TElStream) FDestStream__Temp[0];
        }
        byte[][] FSpool__Temp = new byte[1][];
		system.fpc_initialize_array_dynarr(FSpool__Temp,0);
		FSpool__Temp[0] = this.FSpool;
		SBUtils.releaseArray(FSpool__Temp);
		this.FSpool = FSpool__Temp[0];
        super.Destroy();
	}
	
	public final void finalizeOutput() 
	{
        byte[] Buf = new byte[0];
        // With no prior write the hooks never started, so nothing is flushed and FFinalized stays
        // false.
        if (!FInitialized)
        {
            Buf = SBUtils.emptyArray();
        }
        else
        {
			Buf = this.finalizeDecompression();
            if ((Buf != null ? Buf.length : 0) > 0)
            {
                FDestStream.write(Buf, 0,  (Buf != null ? Buf.length : 0));
            }
            FFinalized = true;
            byte[][] tempVar = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar,0);
			tempVar[0] = Buf;
			SBUtils.releaseArray(tempVar);
			Buf = tempVar[0];
        }
	}
	
	public int read(byte[] Buffer, int Offset, int Count)     
	{
		int result = 0;
		// The stream is write-only: every read throws.
		throw new EElDecompressingStreamError("Stream does not support reading");
	}
	
	public void write(byte[] Buffer, int Offset, int Count)     
	{
        byte[] Buf = new byte[0];
        // The first write starts decompression, and no later write repeats it.
        if (!FInitialized)
        {
			this.initializeDecompression();
            FInitialized = true;
        }
		Buf = this.decompressNextChunk(Buffer, Offset, Count);
        FWritten += Count;
        if ((Buf != null ? Buf.length : 0) > 0)
        {
            FDestStream.write(Buf, 0,  (Buf != null ? Buf.length : 0));
        }
        byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar,0);
		tempVar[0] = Buf;
		SBUtils.releaseArray(tempVar);
		Buf = tempVar[0];
	}
	
	// Only zero-offset seeks from origins 2 and 1 report the written size; all else yields 0
	public long seek(long Offset, TSBSeekOrigin Origin)     
	{
		long result = 0;
        if (Origin.fpcOrdinal() == 2 && Offset == 0)
		{
            result = FWritten;
		}
        else 
		{
            if (Origin.fpcOrdinal() == 1 && Offset == 0)
			{
                result = FWritten;
			}
            else
			{
                result = 0;
			}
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
	
	public long getLength()
	{
		long result = 0;
		result = FWritten;
		return result;
	}
	
	public void setLength(long NewSize)
	{
	}
	
    public TElStream getDestStream()
	{
		TElStream result = null;
		result = FDestStream;
		return result;
	}
	
	public TElCustomDecompressingStream() { }
	
}
