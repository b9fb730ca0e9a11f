/*
 * LZMA compression unit for one entry, driven through SBLzma callbacks. The constructor binds the
 * input callback to doInputData, which reads the input stream and updates the CRC. It also binds
 * the output callback to doOutputData. initializeProcessing starts a compression context sized by
 * the entry's FileSize. processBlock then compresses the whole stream at once, and
 * finalizeProcessing releases the context. setInputStream must be called before processBlock.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBLzma;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TLzmaContext;
import ObnoRix.Base.TSBLzmaInputFunc;
import ObnoRix.Base.TSBLzmaOutputFunc;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElZipLzmaCompressingUnit extends TElZipProcessingUnit 
{
	protected TLzmaContext FLzmaCtx = new TLzmaContext();
	protected TElStream FInputStream;
	protected TSBLzmaOnProgressFunc DoProgressFunc = new TSBLzmaOnProgressFunc();
	protected TSBLzmaInputFunc DoInputFunc = new TSBLzmaInputFunc();
	protected TSBLzmaOutputFunc DoOutputFunc = new TSBLzmaOutputFunc();
	protected int FCompressionLevel = 0;
	
	public void Destroy()
	{
		FInputStream = null;
		super.Destroy();
	}
	
	public void initializeProcessing()
	{
		super.initializeProcessing();
		this.getProcessingEntry().setVersionToExtract(63);
		SBLzma.initializeCompression(FLzmaCtx, FCompressionLevel, this.getProcessingEntry().getFileSize(), DoOutputFunc, DoInputFunc, DoProgressFunc);
	}
	
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// The block's bytes are never read; a positive Size only triggers the run. Size is then
		// set to FileSize, so the caller sees the whole entry as consumed.
		if (Size[0] > 0)
		{
			(this.getInputStream()).setPosition((long)0L);
			SBLzma.compress(FLzmaCtx);
			Size[0] = (int)this.getProcessingEntry().getFileSize();
		}
	}
	
	public void finalizeProcessing()
	{
		SBLzma.finalizeCompression(FLzmaCtx);
		super.finalizeProcessing();
	}
	
	final public int doInputData(byte[] Buffer, int index, int Size)
	{
		int result = 0;
		if (this.getInputStream() != null)
		{
			result = (this.getInputStream()).read(Buffer, index, Size);
			// The CRC covers only the count actually read. With no input stream the method returns
			// 0 and leaves Buffer untouched.
			this.updateCRC32(Buffer, index, result);
		}
		return result;
	}
	
	public TElZipLzmaCompressingUnit()
	{
		try
		{
			// "[B" is the byte[] class, used to find doInputData(byte[], int, int) by reflection.
			// A lookup failure is rethrown unchecked.
			this.setDoInput( (TSBLzmaInputFunc)new TSBLzmaInputFunc(this, "doInputData", new java.lang.Class[]{ Class.forName("[B") , int.class , int.class }));
			this.setDoOutput( (TSBLzmaOutputFunc)new TSBLzmaOutputFunc(this, "doOutputData", new java.lang.Class[]{ Class.forName("[B") , int.class , int.class }));
			// Level 5 is the default until setCompressionLevel changes it.
			FCompressionLevel = 5;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	public int getCompressionLevel()
	{
		return FCompressionLevel;
	}
	public void setCompressionLevel(int Value) {
		FCompressionLevel = Value;
	}
	
	public TElStream getInputStream()
	{
		return FInputStream;
	}
	public void setInputStream(TElStream Value) {
		FInputStream = Value;
	}
	
	public TSBLzmaOnProgressFunc getDoProgress()
	{
		// The getters return deep copies, so changing a returned callback does not affect this
		// unit. The setters copy into the existing field objects rather than replacing them.
		TSBLzmaOnProgressFunc result = new TSBLzmaOnProgressFunc();
		((FpcBaseProcVarType)DoProgressFunc).fpcDeepCopy(result);
		return result;
	}
	public void setDoProgress(TSBLzmaOnProgressFunc Value) {
		((FpcBaseProcVarType)Value).fpcDeepCopy(DoProgressFunc);
	}
	
	public TSBLzmaInputFunc getDoInput()
	{
		TSBLzmaInputFunc result = new TSBLzmaInputFunc();
		((FpcBaseProcVarType)DoInputFunc).fpcDeepCopy(result);
		return result;
	}
	public void setDoInput(TSBLzmaInputFunc Value) {
		((FpcBaseProcVarType)Value).fpcDeepCopy(DoInputFunc);
	}
	
	public TSBLzmaOutputFunc getDoOutput()
	{
		TSBLzmaOutputFunc result = new TSBLzmaOutputFunc();
		((FpcBaseProcVarType)DoOutputFunc).fpcDeepCopy(result);
		return result;
	}
	public void setDoOutput(TSBLzmaOutputFunc Value) {
		((FpcBaseProcVarType)Value).fpcDeepCopy(DoOutputFunc);
	}

	/**
	 * Generic erasure lets a checked exception escape without being declared. The RuntimeException
	 * return type lets callers write "throw rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
