/*
 * Compresses a stream of blocks with SBZlib, keeps a running CRC-32 of the uncompressed input, and
 * passes each compressed chunk to doOutputData. Calls must run in this order:
 * initializeProcessing, then processBlock once per block, then finalizeProcessing.
 * finalizeProcessing flushes the compressor and finalizes the CRC, so getCRC32 returns the
 * finished value only after it.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TZlibContext;

/**
 * Implements the task of the actual compression.
 */
public class TElGZipCompressingUnit extends TElArcProcessingUnit
{
	/**
	 * Running CRC-32. All bits are set while a stream is in progress, and the value is
	 * complemented once when the stream is finalized.
	 */
	protected int FCRC32;

	protected TZlibContext FZLibCtx = new TZlibContext();

	protected int FCompressionLevel = 6;

	protected boolean FDeflate64 = false;

	protected void initializeCRC32()
	{
		FCRC32 = -1;
	}

	protected void updateCRC32(byte[] Buffer, int Index, int Size)
	{
		FCRC32 = SBCRC.crc32(Buffer, Index, Size, FCRC32);
	}

	protected void finalizeCRC32()
	{
		FCRC32 = (int)(FCRC32 ^ 0xFFFFFFFF);
	}

	public void initializeProcessing()
	{
		initializeCRC32();
		super.initializeProcessing();

		// The third argument is 15 normally and 16 when FDeflate64 is set.
		if (!FDeflate64)
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 15);
		else
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 16);
	}

	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] OutBuf = new byte[0];
		byte[] TmpBuf = new byte[0];
		int OutSize;

		OutSize = 0;

		if (Size[0] > 0)
		{
			// A non-positive Index is treated as 0, which matches the compress branch below that
			// reads from offset 0.
			updateCRC32(Buffer, Index > 0 ? Index : 0, Size[0]);

			// The output buffer holds the input size plus 33280 bytes; for example, 1000 input
			// bytes give a 34280-byte buffer. compressEx writes the length it used back into
			// OutSizeRef.
			OutSize = Size[0] + 32768 + 512;

			byte[][] OutBufRef = new byte[][] { OutBuf };
			SBUtils.setLength(OutBufRef, OutSize);
			OutBuf = OutBufRef[0];
			int[] OutSizeRef = new int[] { OutSize };
			if (Index <= 0)
				SBZlib.compressEx(FZLibCtx, Buffer, Size[0], OutBufRef, OutSizeRef, false);
			else
			{
				// compressEx reads its input from offset 0, so a positive Index needs a copy of
				// the slice first.
				TmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
				SBZlib.compressEx(FZLibCtx, TmpBuf, Size[0], OutBufRef, OutSizeRef, false);
				byte[][] TmpBufRef = new byte[][] { TmpBuf };
				SBUtils.releaseArray(TmpBufRef);
				TmpBuf = TmpBufRef[0];
			}
			OutBuf = OutBufRef[0];
			OutSize = OutSizeRef[0];

			doOutputData(OutBuf, 0, OutSize);

			OutBufRef[0] = OutBuf;
			SBUtils.releaseArray(OutBufRef);
			OutBuf = OutBufRef[0];
		}
	}

	public void finalizeProcessing()
	{
		byte[] OutBuf = new byte[0];
		int Size;

		// A 65536-byte buffer receives whatever output the compressor still holds.
		Size = 64 * 1024;
		byte[][] OutBufRef = new byte[][] { OutBuf };
		SBUtils.setLength(OutBufRef, Size);
		int[] SizeRef = new int[] { Size };
		SBZlib.finalizeCompressionEx(FZLibCtx, OutBufRef, SizeRef);
		OutBuf = OutBufRef[0];
		Size = SizeRef[0];
		doOutputData(OutBuf, 0, Size);
		SBUtils.releaseArray(OutBufRef);
		OutBuf = OutBufRef[0];

		// This runs after the last flush so that every block is included in the CRC before it is
		// complemented.
		finalizeCRC32();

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
	

	public int getCRC32()
	{
		int result = 0;
		result = FCRC32;
		return result;
	}

	
	public static void fpc_init_typed_consts_helper()
	{
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

}
