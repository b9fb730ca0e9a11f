/*
 * Compresses a stream block by block with the library's deflate routines while keeping a CRC-32 of
 * the uncompressed input. initializeProcessing must run first: it resets the CRC and sets up the
 * zlib context with the stored level and the deflate64 choice. Each processBlock call feeds its
 * bytes to the CRC and to the compressor, and passes the compressed bytes that come back to
 * doOutputData. finalizeProcessing flushes what the compressor still holds and then completes the
 * CRC, so getCRC32 gives the final checksum only after that call.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.system;

public class TElGZipCompressingUnit extends TElArcProcessingUnit
{

	/**
	 * Compression state shared by all calls from initializeProcessing through finalizeProcessing.
	 */
	protected TZlibContext FZLibCtx = new TZlibContext();
	protected int FCompressionLevel = 6;
	protected boolean FDeflate64 = false;
	/**
	 * Holds the running CRC register during processing and the finished checksum after
	 * finalizeCRC32.
	 */
	protected int FCRC32;
	
	
	
	protected void initializeCRC32()
	{
		// Starts with all 32 bits set, the usual CRC-32 preset that finalizeCRC32 undoes by
		// inverting.
		FCRC32 = -1;
	}

	protected void updateCRC32(byte[] Buffer, int Index, int Size)
	{
		FCRC32 = SBCRC.crc32(Buffer, Index, Size, FCRC32);
	}

	protected void finalizeCRC32()
	{
		// Inverts every bit; the cast turns 4294967295 into -1, so this is the same as FCRC32 ^=
		// -1.
		FCRC32 ^= (int)4294967295L;
	}

	//----------------------------------- TElArcProcessingUnit methods ----------------------------------------
	/**
	 * Initializes the processing unit.
	 */
	public void initializeProcessing()
	{
		initializeCRC32();
		super.initializeProcessing();
		// The third argument is 15 unless deflate64 is requested, and then 16; the level is read
		// here, so setCompressionLevel must come before this call to take effect.
		if (!FDeflate64)
		{
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 15);
		}
		else
		{
			SBZlib.initializeCompressionEx(FZLibCtx, FCompressionLevel, 16);
		}
	}

	/**
	 * This routine should process the buffer, filling its OutputData buffer accordingly.
	 *
	 * @param Buffer Buffer to be processed.
	 * 	@param Index Start offset.
	 * 	@param Size Number of bytes in the buffer to process.
	 */
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] outBuf = new byte[0];
		byte[] tmpBuf = new byte[0];
		int outSize = 0;

		if (Size[0] > 0)
		{
			// The CRC covers the original bytes; a negative Index is treated as 0, matching the
			// branch below that reads Buffer from its start.
			updateCRC32(Buffer, Index > 0 ? Index : 0, Size[0]);
			// Capacity is the input size plus 33280 bytes of headroom, e.g. 1000 input bytes give
			// a 34280-byte buffer.
			outSize = Size[0] + 32768 + 512;
			outBuf = (byte[])system.fpc_setlength_dynarr_generic(outBuf, new byte[outSize], false, true);
			if (Index <= 0)
			{
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref, 0);
				ref[0] = outBuf;
				int[] sizeRef = new int[1];
				sizeRef[0] = outSize;
				// compressEx reads Buffer from offset 0, so this path needs no copy; the buffer
				// and the count of bytes produced are read back from the one-element arrays, since
				// the call may replace either.
				SBZlib.compressEx(FZLibCtx, Buffer, Size[0], ref, sizeRef, false);
				outBuf = ref[0];
				outSize = sizeRef[0];
			}
			else
			{
				// compressEx takes no start index, so with a positive offset the slice is copied
				// first.
				tmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref, 0);
				ref[0] = outBuf;
				int[] sizeRef = new int[1];
				sizeRef[0] = outSize;
				SBZlib.compressEx(FZLibCtx, tmpBuf, Size[0], ref, sizeRef, false);
				outBuf = ref[0];
				outSize = sizeRef[0];
				byte[][] tmpRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpRef, 0);
				tmpRef[0] = tmpBuf;
				SBUtils.releaseArray(tmpRef);
				tmpBuf = tmpRef[0];
			}
			// Only the first outSize bytes, as reported by the compressor, are emitted.
			doOutputData(outBuf, 0, outSize);
			byte[][] holder = new byte[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			holder[0] = outBuf;
			SBUtils.releaseArray(holder);
			outBuf = holder[0];
		}
	}

	/**
	 * Finalizes the processing unit.
	 */
	public void finalizeProcessing()
	{
		byte[] outBuf = new byte[0];
		int outSize = 0;
		
		// A fixed 65536-byte buffer receives the remaining output; finalizeCompressionEx reports
		// the actual length through sizeRef.
		outSize = 65536;
		outBuf = (byte[])system.fpc_setlength_dynarr_generic(outBuf, new byte[outSize], false, true);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref, 0);
		ref[0] = outBuf;
		int[] sizeRef = new int[1];
		sizeRef[0] = outSize;
		SBZlib.finalizeCompressionEx(FZLibCtx, ref, sizeRef);
		outBuf = ref[0];
		outSize = sizeRef[0];
		doOutputData(outBuf, 0, outSize);
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		holder[0] = outBuf;
		SBUtils.releaseArray(holder);
		outBuf = holder[0];
		// The CRC is completed only after the last compressed data has gone out, and before the
		// base class finishes.
		finalizeCRC32();
		super.finalizeProcessing();
	}

	/**
	 * Compression level currently in use
	 */
	public int getCompressionLevel()
	{
		return FCompressionLevel;
	}
	/**
	 * No range check is made here; the value is read only by initializeProcessing.
	 */
	public void setCompressionLevel(int Value)
	{
		FCompressionLevel = Value;
	}

	public int getCRC32()
	{
		return FCRC32;
	}

}
