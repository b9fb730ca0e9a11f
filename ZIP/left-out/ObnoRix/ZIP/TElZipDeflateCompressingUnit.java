/*
 * Compresses a ZIP entry's data with deflate through an SBZlib context. initializeProcessing sets
 * the context up. Each processBlock call then updates the CRC-32 over the raw input and passes the
 * compressed bytes to doOutputData. finalizeProcessing flushes whatever the context still holds.
 * The calls must come in that order, and the compression level and Deflate64 flag only take effect
 * if set before initializeProcessing.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.system;

public class TElZipDeflateCompressingUnit extends TElZipProcessingUnit
{
	protected TZlibContext FZLibCtx;
	protected int FCompressionLevel;
	protected boolean FDeflate64;

	public void initializeProcessing()
	{
		// The base setup runs before the zlib context is initialised; the third argument is 15 for
		// plain deflate and 16 when Deflate64 is on.
		super.initializeProcessing();
		if (!FDeflate64)
		{
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 15);
		}
		else
		{
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 16);
		}
	}

	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] OutBuf;
		byte[] TmpBuf;
		int OutSize;
		OutBuf = new byte[0];
		TmpBuf = new byte[0];
		OutSize = 0;
		if (Size[0] >  0)
		{
			// The CRC covers the uncompressed input, starting at Index, or at 0 when Index is not
			// positive.
			updateCRC32(Buffer, Index > 0 ? Index : 0, Size[0]);
			// Output room is the input size plus 33280 bytes, so a 1000-byte block gets 34280.
			// OutSize goes in as that capacity and comes back as the number of bytes produced.
			OutSize = Size[0] + 32768 + 512;
			OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);
			// compressEx takes no start offset, so a block that begins past index 0 is first
			// copied into TmpBuf from Index.
			if (Index <= 0)
			{
				{  byte[][] OutBuf_RefArg = new byte[1][];
				// One-element arrays stand in for by-reference arguments; both values are read
				// back because the call may replace the array and changes the size.
				system.fpc_initialize_array_dynarr(OutBuf_RefArg, 0);
				OutBuf_RefArg[0] = OutBuf;
				   int[] OutSize_RefArg = new int[1];
				   OutSize_RefArg[0] = OutSize;
				SBZlib.compressEx(FZLibCtx, Buffer, Size[0], OutBuf_RefArg, OutSize_RefArg, false);
				OutBuf = OutBuf_RefArg[0];
				   OutSize = OutSize_RefArg[0];
				}
			}
			else
			{
				TmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
				{  byte[][] OutBuf_RefArg = new byte[1][];
				system.fpc_initialize_array_dynarr(OutBuf_RefArg, 0);
				OutBuf_RefArg[0] = OutBuf;
				{    int[] OutSize_RefArg = new int[1];
				    OutSize_RefArg[0] = OutSize;
				SBZlib.compressEx(FZLibCtx, TmpBuf, Size[0], OutBuf_RefArg, OutSize_RefArg, false);
				OutBuf = OutBuf_RefArg[0];
				OutSize = OutSize_RefArg[0];
				}
				}
				{  byte[][] TmpBuf_RefArg = new byte[1][];
				system.fpc_initialize_array_dynarr(TmpBuf_RefArg, 0);
				TmpBuf_RefArg[0] = TmpBuf;
				SBUtils.releaseArray(TmpBuf_RefArg);
				TmpBuf = TmpBuf_RefArg[0];
				}
			}
			// Only the OutSize bytes actually produced are emitted, and then the work buffer is
			// released.
			doOutputData(OutBuf, 0, OutSize);
			{  byte[][] OutBuf_RefArg = new byte[1][];
			system.fpc_initialize_array_dynarr(OutBuf_RefArg, 0);
			OutBuf_RefArg[0] = OutBuf;
			SBUtils.releaseArray(OutBuf_RefArg);
			OutBuf = OutBuf_RefArg[0];
			}
		}
	}

	public void finalizeProcessing()
	{
		byte[] OutBuf;
		int Size;
		OutBuf = new byte[0];
		Size = 0;
		// A 64 KiB buffer receives the final flushed bytes; its size goes in as capacity and the
		// produced count comes back.
		Size = 65536;
		OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Size], false, true);
		{  byte[][] OutBuf_RefArg = new byte[1][];
		system.fpc_initialize_array_dynarr(OutBuf_RefArg, 0);
		OutBuf_RefArg[0] = OutBuf;
		{{   int[] Size_RefArg = new int[1];
		   Size_RefArg[0] = Size;
		SBZlib.finalizeCompressionEx(FZLibCtx, OutBuf_RefArg, Size_RefArg);
		OutBuf = OutBuf_RefArg[0];
		Size = Size_RefArg[0];
		}
		doOutputData(OutBuf, 0, Size);
		{  byte[][] Release_RefArg = new byte[1][];
		system.fpc_initialize_array_dynarr(Release_RefArg, 0);
		Release_RefArg[0] = OutBuf;
		SBUtils.releaseArray(Release_RefArg);
		OutBuf = Release_RefArg[0];
		}
		// The base finalisation runs only after the flushed bytes have been emitted.
		super.finalizeProcessing();
		}}
	}

	public int getCompressionLevel()
	{
		int result;
		result = 0;
		result = FCompressionLevel;
		return result;
	}

	public void setCompressionLevel(int __fpc_newval__)
	{
		FCompressionLevel =  __fpc_newval__;
	}

	public boolean getDeflate64()
	{
		boolean result;
		result = false;
		result = FDeflate64;
		return result;
	}

	public void setDeflate64(boolean __fpc_newval__)
	{
		FDeflate64 =  __fpc_newval__;
	}

	public TElZipDeflateCompressingUnit()
	{
		FZLibCtx = new TZlibContext();
		// Defaults are level 6 and plain deflate.
		FCompressionLevel = 6;
		FDeflate64 = false;
	}
}
