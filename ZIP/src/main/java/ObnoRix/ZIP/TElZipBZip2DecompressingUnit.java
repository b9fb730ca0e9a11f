/*
 * Decompresses bzip2 data for a ZIP entry. processBlock feeds non-empty input slices to an SBBzip2
 * context, and each chunk the context produces comes back through decomprOutput. That callback
 * updates the CRC-32 over the decompressed bytes and forwards them via doOutputData.
 * finalizeProcessing flushes the remaining output through the same callback before the base
 * finalisation.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

public class TElZipBZip2DecompressingUnit extends TElZipProcessingUnit
{
	protected final boolean decomprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		boolean result;
		result = false;
		updateCRC32(Buffer, StartIndex, Size);
		doOutputData(Buffer, StartIndex, Size);
		result = true;
		return result;
	}

	protected TBzip2Context FBZip2Ctx;
	protected int FCompressionLevel;

	public void initializeProcessing()
	{
		super.initializeProcessing();
		SBBzip2.initializeDecompression(FBZip2Ctx, 0, false);
	}

	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// Empty blocks are skipped without touching the context.
		if (Size[0] >  0)
		{
			SBBzip2.decompress(FBZip2Ctx, Buffer, Index, Size[0], new TSBBzip2OutputFunc(this, "decomprOutput", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
		}
	}

	public void finalizeProcessing()
	{
		SBBzip2.finalizeDecompression(FBZip2Ctx, new TSBBzip2OutputFunc(this, "decomprOutput", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
		super.finalizeProcessing();
	}

	public TElZipBZip2DecompressingUnit()
	{
		FBZip2Ctx = new TBzip2Context();
	}
}
