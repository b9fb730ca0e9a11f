/*
 * Reads and writes the fixed-size Zip64 locator record. load asks the base entity for 16 bytes,
 * dataAvailable calls bodyLoaded once the spool holds exactly that many, and bodyLoaded decodes
 * the disk number, the 64-bit offset and the total disk count from the spool. save goes the other
 * way: it lays out a 20-byte record in the shared FInputSpool, with a 4-byte locator signature
 * followed by the same three fields, writes it with doWrite and then empties the spool. load must
 * run before bytes are fed in, because it sets the count that dataAvailable compares against.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZip64EndOfCentralDirectoryLocator extends TElZipEntity 
{
	protected int FDiskNumber;

	protected long FOffset;

	protected int FTotalDiskCount;

	public int getBodySize() 
	{
		int result = 0;
		result = 16;
		return result;
	}

	protected void bodyLoaded() 
	{
		// The offsets here are 4 lower than in save because the 16 loaded bytes carry no
		// signature: the disk number is at 0, the offset at 4 to 11 and the disk count at 12.
		FDiskNumber = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
		FOffset = (long)SBZipUtils.bufferToUINT64(super.FInputSpool, 4);
		FTotalDiskCount = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
		super.bodyLoaded();
	}

	public void assign(TElZipEntity Source) 
	{
		super.assign(Source);
		// The base assign runs before this type check, so a Source of the wrong type throws
		// EElZipError only after the base fields have already been copied.
		if(!(Source instanceof TElZip64EndOfCentralDirectoryLocator))
			throw new EElZipError("Invalid type cast");
		FDiskNumber = ((TElZip64EndOfCentralDirectoryLocator)Source).FDiskNumber;
		FOffset = ((TElZip64EndOfCentralDirectoryLocator)Source).FOffset;
		FTotalDiskCount = ((TElZip64EndOfCentralDirectoryLocator)Source).FTotalDiskCount;
	}

	public void assignTo(TElZipEntity Dest) 
	{
		if(!(Dest instanceof TElZip64EndOfCentralDirectoryLocator))
			throw new EElZipError("Invalid type cast");
		((TElZip64EndOfCentralDirectoryLocator)Dest).assign(this);
	}

	public void load(TObject UserData) 
	{
		super.load(UserData);
		super.FBytesNeeded = 16;
	}

	public void save(TObject UserData) 
	{
		{
			// Each step wraps the spool in a one-element array so the helper can hand back a
			// replaced array, which is then stored back into FInputSpool; the record totals 4 + 4
			// + 8 + 4 = 20 bytes.
			byte[][] resizeRef = new byte[1][];
			system.fpc_initialize_array_dynarr(resizeRef, 0);
			resizeRef[0] = super.FInputSpool;
			SBUtils.setLength(resizeRef, 20);
			super.FInputSpool = resizeRef[0];
		}
		{
			byte[][] signatureRef = new byte[1][];
			system.fpc_initialize_array_dynarr(signatureRef, 0);
			signatureRef[0] = super.FInputSpool;
			SBZipUtils.uint32ToBuffer(signatureRef, 0, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR);
			super.FInputSpool = signatureRef[0];
		}
		{
			byte[][] diskRef = new byte[1][];
			system.fpc_initialize_array_dynarr(diskRef, 0);
			diskRef[0] = super.FInputSpool;
			SBZipUtils.uint32ToBuffer(diskRef, 4, FDiskNumber);
			super.FInputSpool = diskRef[0];
		}
		{
			byte[][] offsetRef = new byte[1][];
			system.fpc_initialize_array_dynarr(offsetRef, 0);
			offsetRef[0] = super.FInputSpool;
			SBZipUtils.uint64ToBuffer(offsetRef, 8, (long)FOffset);
			super.FInputSpool = offsetRef[0];
		}
		{
			byte[][] totalRef = new byte[1][];
			system.fpc_initialize_array_dynarr(totalRef, 0);
			totalRef[0] = super.FInputSpool;
			SBZipUtils.uint32ToBuffer(totalRef, 16, FTotalDiskCount);
			super.FInputSpool = totalRef[0];
		}
		{
			byte[] spool = super.FInputSpool;
			byte[] spoolLen = super.FInputSpool;
			this.doWrite(spool, 0, spoolLen != null ? spoolLen.length : 0);
		}
		{
			byte[][] clearRef = new byte[1][];
			system.fpc_initialize_array_dynarr(clearRef, 0);
			clearRef[0] = super.FInputSpool;
			// The spool is emptied after the write so the written record does not stay in the
			// shared buffer.
			SBUtils.setLength(clearRef, 0);
			super.FInputSpool = clearRef[0];
		}
		return;
	}

	public void dataAvailable() 
	{
		super.dataAvailable();
		// Runs bodyLoaded when the spooled count equals the 16 bytes set by load.
		if(this.FBytesNeeded == this.FDataInSpool)
			bodyLoaded();
	}

	public int getDiskNumber() 
	{
		int result = 0;
		result = FDiskNumber;
		return result;
	}

	public void setDiskNumber(int value) 
	{
		FDiskNumber = value;
	}

	public long getOffset() 
	{
		long result = 0L;
		result = FOffset;
		return result;
	}

	public void setOffset(long value) 
	{
		FOffset = value;
	}

	public int getTotalDiskCount() 
	{
		int result = 0;
		result = FTotalDiskCount;
		return result;
	}

	public void setTotalDiskCount(int value) 
	{
		FTotalDiskCount = value;
	}

}
