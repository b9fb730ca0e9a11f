/*
 * Compresses entry data with bzip2 and keeps the CRC-32 of the uncompressed input.
 * initializeProcessing resets the CRC in the base class and prepares the shared context at the
 * chosen level. Each processBlock then adds the raw block to the CRC before compressing it, and
 * finalizeProcessing flushes what is left. Compressed bytes reach doOutputData through
 * comprOutput, which the output callbacks bind to by its name and parameter types.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

/**
 * Compresses an entry's data with bzip2 (ZIP method 12). The CRC is taken over the uncompressed
 * input; the compression level (1..9) is the bzip2 block size in 100k units.
 */
public class TElZipBZip2CompressingUnit extends TElZipProcessingUnit
{
	protected TBzip2Context FBZip2Ctx;
	protected int FCompressionLevel;

	protected final boolean comprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		doOutputData(Buffer, StartIndex, Size);
		return true;
	}

	public TElZipBZip2CompressingUnit()
	{
		FBZip2Ctx = new TBzip2Context();
		FCompressionLevel = 9;
	}

	@Override
	public void initializeProcessing()
	{
		super.initializeProcessing();
		SBBzip2.initializeCompression(FBZip2Ctx, FCompressionLevel, 0, 30);
	}

	@Override
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// Empty blocks are skipped, so they change neither the CRC nor the compressor.
		if (Size[0] > 0)
		{
			updateCRC32(Buffer, Index, Size[0]);
			SBBzip2.compress(FBZip2Ctx, Buffer, Index, Size[0], new TSBBzip2OutputFunc(this, "comprOutput", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
		}
	}

	@Override
	public void finalizeProcessing()
	{
		SBBzip2.finalizeCompression(FBZip2Ctx, new TSBBzip2OutputFunc(this, "comprOutput", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
		super.finalizeProcessing();
	}

	/**
	 * The level is read only in initializeProcessing, so it must be set before processing starts.
	 */
	public void setCompressionLevel(int Value)
	{
		FCompressionLevel = Value;
	}
}
