/*
 * Inflates compressed input block by block, passes each piece of decompressed output to
 * doOutputData, and keeps a CRC-32 of that output. initializeProcessing resets the CRC and sets up
 * the context, taking the deflate64 variant when FDeflate64 is set. processBlock hands its input
 * to decompressEx, which delivers the output it produces through the decomprOutput callback; that
 * callback updates the CRC and forwards the bytes. finalizeProcessing closes the context and
 * completes the CRC, so getCRC32 holds the checksum of the uncompressed data only afterwards.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElGZipDecompressingUnit extends TElArcProcessingUnit
{

	protected TZlibContext FZLibCtx = new TZlibContext();
	protected boolean FDeflate64;
	protected int FCRC32;
	
	
	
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
		FCRC32 ^= (int)4294967295L;
	}

	/**
	 * TSBZLibOutputFunc looks this method up by name and parameter types in processBlock, so
	 * renaming it or changing its signature breaks that lookup; it always returns true.
	 */
	protected final boolean decomprOutput(byte[] Buffer, int Size, TObject Param)
	{
		boolean result = false;
		updateCRC32(Buffer, 0, Size);
		doOutputData(Buffer, 0, Size);
		result = true;
		return result;
	}

	//----------------------------------- TElArcProcessingUnit methods ----------------------------------------
	/**
	 * Initializes the processing unit.
	 */
	public void initializeProcessing()
	{
		initializeCRC32();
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

	/**
	 * This routine should process the buffer, filling its OutputData buffer accordingly.
	 *
	 * @param Buffer Buffer to be processed.
	 * 	@param Index Start offset.
	 * 	@param Size Number of bytes in the buffer to process.
	 */
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] tmpBuf = new byte[0];

		try 
		{
			if (Size[0] > 0)
			{
				if (Index <= 0)
				{
					// Class.forName("[B") yields the byte[] class and can throw a checked
					// exception, which is caught below.
					SBZlib.decompressEx(FZLibCtx, Buffer, Size[0], new TSBZLibOutputFunc(this, "decomprOutput", new Class[]{Class.forName("[B"), int.class, TObject.class}), null);
				}
				else
				{
					// decompressEx takes no offset, so a positive Index needs the slice copied
					// first.
					tmpBuf = SBStrUtils.copy(Buffer, Index, Size[0]);
					SBZlib.decompressEx(FZLibCtx, tmpBuf, Size[0], new TSBZLibOutputFunc(this, "decomprOutput", new Class[]{Class.forName("[B"), int.class, TObject.class}), null);
					byte[][] holder = new byte[1][];
					system.fpc_initialize_array_dynarr(holder, 0);
					holder[0] = tmpBuf;
					SBUtils.releaseArray(holder);
					tmpBuf = holder[0];
				}
			}
		}
		catch (Throwable ex)
		{
			// Rethrows the original exception unchanged, checked or not, without wrapping it.
			throw rethrow(ex);
		}
	}

	/**
	 * Finalizes the processing unit.
	 */
	public void finalizeProcessing()
	{
		SBZlib.finalizeDecompressionEx(FZLibCtx);
		finalizeCRC32();
		super.finalizeProcessing();
	}

	/**
	 * CRC32 value of the uncompressed data
	 */
	public int getCRC32()
	{
		return FCRC32;
	}

	/**
	 * Because T is erased, the cast does nothing at run time and the compiler lets a checked
	 * exception leave without a throws clause; the RuntimeException return type lets callers write
	 * throw rethrow(ex).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

}
