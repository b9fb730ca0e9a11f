/*
 * LZMA decompression unit. initializeProcessing opens a context sized by the entry's FileSize.
 * Each processBlock feeds the compressed bytes to SBLzma.decompress, whose output reaches
 * decomprOutput, which updates the CRC and forwards the data through doOutputData.
 * finalizeProcessing closes the context.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBLzma;
import ObnoRix.Base.TLzmaContext;
import ObnoRix.Base.TSBLzmaOutputFunc;

public class TElZipLzmaDecompressingUnit extends TElZipProcessingUnit 
{
  final protected void decomprOutput (byte[] Buffer, int index,
    int Size)
  {

     // The CRC is updated before forwarding, so it covers exactly the bytes passed on.
     this.updateCRC32(Buffer, 0, Size);
     this.doOutputData(Buffer, 0, Size);
  }

	protected TLzmaContext FLzmaCtx = new TLzmaContext();
	
	public void initializeProcessing()
	{
		super.initializeProcessing();
		SBLzma.initializeDecompression(FLzmaCtx, this.getProcessingEntry().getFileSize());
	}
	
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		try
		{
			// A new reflective callback bound to decomprOutput is built for each block, and empty
			// blocks are skipped.
			if (Size[0] > 0)
				SBLzma.decompress(FLzmaCtx, Buffer, Size[0], new TSBLzmaOutputFunc(this, "decomprOutput", new java.lang.Class[]{ Class.forName("[B") , int.class , int.class }));
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	public void finalizeProcessing()
	{
		SBLzma.finalizeDecompression(FLzmaCtx);
		super.finalizeProcessing();
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
