/*
 * Decompresses bzip2 data block by block and passes the decoded bytes to doOutputData, in the same
 * initialize, process, finalize order as the compressing unit. Verbosity and the small flag are
 * read only in initializeProcessing, so changes made after it take effect on the next run.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

public class TElBZip2DecompressingUnit extends TElArcProcessingUnit
{

	/*
	  Properties
	*/
	protected int FVerbosity;
	protected boolean FSmall;
	protected TBzip2Context FBZip2Ctx = new TBzip2Context();

	/*
	  Protected core methods
	*/
    protected final boolean decomprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		// Always returns true. It is found through the name "decomprOutput" and the parameter
		// types listed below, so both must change together.
		boolean result = false;
		doOutputData(Buffer, StartIndex, Size);
		result = true;
		return result;
	}
	
	public TElBZip2DecompressingUnit()
	{
		// Defaults are verbosity 0 with FSmall off.
		FVerbosity = 0;
		FSmall = false;
	}

	@Override
	public void initializeProcessing()
	{
		super.initializeProcessing();
		SBBzip2.initializeDecompression(FBZip2Ctx, FVerbosity, FSmall);
	}
	
	@Override
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// Blocks with a size of zero or less are ignored, and Size[0] is not changed.
		if (Size[0] > 0)
			SBBzip2.decompress(FBZip2Ctx, Buffer, Index, Size[0], new TSBBzip2OutputFunc(this, "decomprOutput", new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, TObject.class}), null);
	}

	@Override
	public void finalizeProcessing()
	{
		// finalizeDecompression gets the same callback, so any last decoded bytes pass through
		// doOutputData before the run is ended.
		SBBzip2.finalizeDecompression(FBZip2Ctx, new TSBBzip2OutputFunc(this, "decomprOutput", new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, TObject.class}), null);
		super.finalizeProcessing();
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
	public boolean getSmall()
	{
		boolean result = false;
		result = FSmall;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setSmall(boolean value)
	{
		FSmall = value;
	}

	//---------------------------------------------------------------------------
	
}
