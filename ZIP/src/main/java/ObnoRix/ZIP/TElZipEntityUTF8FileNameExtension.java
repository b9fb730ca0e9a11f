/*
 * Extra field holding a UTF-8 file name, laid out as a 1-byte version, a 4-byte CRC-32 of the
 * name, then the name bytes. setFileName and loadFromBuffer both recompute the CRC the same way,
 * so stored and computed values can be compared. saveToBuffer writes the layout that
 * loadFromBuffer reads.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityUTF8FileNameExtension extends TElZipEntityExtension 
{
	protected int FVersion;
	protected int FCRC32;
	protected byte[]  FFileName;
	protected boolean FCRC32Valid;
	
	public int getBodySize()
	{
		int result = 0;
		// The 5 fixed bytes are the version plus the CRC, so a 10-byte name gives a body of 15.
		result = 5 + ( (FFileName != null) ? FFileName.length : 0);
		return result;
	}
	
	final public void setFileName(byte[]  Value)
	{
		int CRCConst = 0;
		FFileName = SBUtils.cloneArray(Value);
		CRCConst = 0xffffffff;
		// Starting at 0xffffffff and XORing the result with 0xffffffff gives the usual CRC-32
		// value. loadFromBuffer must use the same steps, or every loaded name would be flagged
		// invalid.
		FCRC32 = ( CRCConst ^ SBCRC.crc32(Value, 0, (Value != null) ? Value.length : 0, CRCConst));
	}
	
	public TElZipEntityUTF8FileNameExtension()
	{
		super.FExtensionType = SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME;
		FVersion = 1;
		FCRC32 = (int)0L;
		FFileName = SBUtils.emptyArray();
		FCRC32Valid = true;
	}
	
	public void Destroy()
	{
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		byte[][]  holderCopy = holder;
		holderCopy[0] = FFileName;
		SBUtils.releaseArray(holderCopy);
		FFileName = holderCopy[0];
		super.Destroy();
	}
	
	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElZipEntityUTF8FileNameExtension))
			throw new EElZipError("Invalid type cast");
		FVersion = ((TElZipEntityUTF8FileNameExtension)Source).getVersion();
		FCRC32 = ((TElZipEntityUTF8FileNameExtension)Source).getCRC32();
		FFileName = SBUtils.cloneArray(((TElZipEntityUTF8FileNameExtension)Source).getFileName());
	}
	
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		int CurrCRC32 = 0;
		int CRCConst = 0;
		// A body of exactly 5 bytes yields an empty name. Anything shorter cannot hold the header
		// and throws.
		if (Size >= 5)
		{
			FVersion = Buffer[Index] & 0xFF;
			Index++;
			Size--;
			FCRC32 = SBZipUtils.bufferToUINT32(Buffer, Index);
			Index += 4;
			Size -= 4;
			// The name takes whatever remains after the header, so Size 12 leaves a 7-byte name.
			FFileName = (byte[] )system.fpc_setlength_dynarr_generic(FFileName, new byte[Size], false, true);
			SBUtils.sbMove(Buffer, Index, FFileName, 0, Size);
			CRCConst = 0xffffffff;
			CurrCRC32 = CRCConst ^ SBCRC.crc32(FFileName, 0, (FFileName != null) ? FFileName.length : 0, CRCConst);
			// A CRC mismatch does not throw. It only clears FCRC32Valid for callers to inspect.
			if (CurrCRC32 != FCRC32)
				this.FCRC32Valid = false;
			else
				this.FCRC32Valid = true;
		}
		else
			throw new EElZipError("Extensions parsing error");
	}
	
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		// Size[0] carries the available space in and the body size out. On failure the caller gets
		// back the size it must provide.
		if (this.getBodySize() <= Size[0])
		{
			Buffer[0][Index] =  (byte)( (FVersion) & 0xFF );
			byte[][] holder = new byte[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			byte[][]  holderCopy = holder;
			// uint32ToBuffer works through a one-slot holder, so the array is read back from the
			// slot afterwards.
			holderCopy[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(holderCopy, Index + 1, FCRC32);
			Buffer[0] = holderCopy[0];
			SBUtils.sbMove(FFileName, 0, Buffer[0], Index + 5, (FFileName != null) ? FFileName.length : 0);
			result = true;
			Size[0] = this.getBodySize();
		}
		else
		{
			result = false;
			Size[0] = this.getBodySize();
		}
		return result;
	}
	
	public int getVersion()
	{
		return FVersion;
	}
	
	public int getCRC32()
	{
		return FCRC32;
	}
	public void setCRC32(int Value) {
		FCRC32 = Value;
	}
	
	public boolean getCRC32Valid()
	{
		return FCRC32Valid;
	}
	public void setCRC32Valid(boolean Value) {
		FCRC32Valid = Value;
	}
	
	public byte[]  getFileName()
	{
		byte[]  result = new byte[0];
		result = FFileName;
		return result;
	}

}
