/*
 * Inflates deflate or Deflate64 data for a ZIP entry through an SBZlib context; FDeflate64 picks
 * the variant when initializeProcessing runs. processBlock feeds each non-empty block in, and the
 * decompressed chunks arrive at decomprOutput. That callback updates the CRC-32 over them and
 * forwards them with doOutputData.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipDeflateDecompressingUnit extends TElZipProcessingUnit
{
	/**
	 * The callback receives no start index, so both the CRC and the output cover the buffer from
	 * offset 0.
	 */
	protected final boolean decomprOutput(byte[] Buffer, int Size, TObject Param)
	{
		boolean result;
		result = false;
		updateCRC32(Buffer, 0, Size);
		doOutputData(Buffer, 0, Size);
		result = true;
		return result;
	}

	protected TZlibContext FZLibCtx;
	protected boolean FDeflate64;

	public void initializeProcessing()
	{
		super.initializeProcessing();
		if (!FDeflate64)
		{
			SBZlib.initializeDecompressionEx(FZLibCtx, false);
		}
		else
		{
			SBZlib.initializeDecompressionEx64(FZLibCtx, false);
		}
	}

	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] TmpBuf;
		TmpBuf = new byte[0];
		if (Size[0] >  0)
		{
			// decompressEx takes no offset, so a block starting past index 0 is copied into a
			// temporary array first and released afterwards.
			if (Index <= 0)
			{
				SBZlib.decompressEx(FZLibCtx, Buffer, Size[0], new TSBZLibOutputFunc(this, "decomprOutput", new Class[] { byte[].class, int.class, TObject.class }), null);
			}
			else
			{
				TmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
				SBZlib.decompressEx(FZLibCtx, TmpBuf, Size[0], new TSBZLibOutputFunc(this, "decomprOutput", new Class[] { byte[].class, int.class, TObject.class }), null);
				{  byte[][] TmpBuf_RefArg = new byte[1][];
				system.fpc_initialize_array_dynarr(TmpBuf_RefArg, 0);
				TmpBuf_RefArg[0] = TmpBuf;
				SBUtils.releaseArray(TmpBuf_RefArg);
				TmpBuf = TmpBuf_RefArg[0];
				}
			}
		}
	}

	public void finalizeProcessing()
	{
		SBZlib.finalizeDecompressionEx(FZLibCtx);
		super.finalizeProcessing();
	}

	public boolean getDeflate64()
	{
		return FDeflate64;
	}

	public void setDeflate64(boolean Value)
	{
		FDeflate64 =  Value;
	}

	public TElZipDeflateDecompressingUnit()
	{
		FZLibCtx = new TZlibContext();
		FDeflate64 = false;
	}
}
