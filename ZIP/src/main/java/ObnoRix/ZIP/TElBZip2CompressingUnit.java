/*
 * Compresses the blocks it receives with bzip2 and hands the compressed output to doOutputData, so
 * the result can go to a stream, an event or another unit. Compression level, verbosity and work
 * factor are read only in initializeProcessing, so they must be set before it is called.
 * finalizeProcessing flushes the remaining compressed data before the base method clears the
 * in-progress flag.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

public class TElBZip2CompressingUnit extends TElArcProcessingUnit
{

	/*
	  Properties
	*/
	protected int FCompressionLevel;
	protected int FVerbosity;
	protected int FWorkFactor;
	protected TBzip2Context FBZip2Ctx = new TBzip2Context();

	/*
	  Protected core methods
	*/
    protected final boolean comprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		// Output callback for SBBzip2; it passes the data on and always reports success. It is
		// bound through the name string and parameter types given in the calls below, so its name
		// and signature must change together with them.
		boolean result = false;
		doOutputData(Buffer, StartIndex, Size);
		result = true;
		return result;
	}

	public TElBZip2CompressingUnit()
	{
		// Defaults are level 9 and work factor 30; verbosity keeps Java's default of 0.
		FCompressionLevel = 9;
		FWorkFactor = 30;
	}
	
	@Override
	public void initializeProcessing()
	{
		super.initializeProcessing();
		SBBzip2.initializeCompression(FBZip2Ctx, FCompressionLevel, FVerbosity, FWorkFactor);
	}
	
	@Override
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// A size of zero or less skips the call, and Size[0] is left as given.
		if (Size[0] > 0)
			SBBzip2.compress(FBZip2Ctx, Buffer, Index, Size[0], new TSBBzip2OutputFunc(this, "comprOutput", new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, TObject.class}), null);
	}

	@Override
	public void finalizeProcessing()
	{
		// Remaining compressed output goes through comprOutput and doOutputData here, before the
		// base method ends the run.
		SBBzip2.finalizeCompression(FBZip2Ctx, new TSBBzip2OutputFunc(this, "comprOutput", new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, TObject.class}), null);
		super.finalizeProcessing();
	}

	//---------------------------------------------------------------------------
	public int getCompressionLevel()
	{
		int result = 0;
		result = FCompressionLevel;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setCompressionLevel(int value)
	{
		FCompressionLevel = value;
	}

	//---------------------------------------------------------------------------
	public int getVerbosity()
	{
		int result = 0;
		result = FVerbosity;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setVerbosity(int value)
	{
		FVerbosity = value;
	}

	//---------------------------------------------------------------------------
	public int getWorkFactor()
	{
		int result = 0;
		result = FWorkFactor;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setWorkFactor(int value)
	{
		FWorkFactor = value;
	}

	//---------------------------------------------------------------------------
	
}
