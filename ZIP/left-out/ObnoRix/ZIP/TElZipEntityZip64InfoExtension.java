/*
 * Keeps the ZIP64 extended-information values of one entry header: 64-bit original and compressed
 * sizes, the local header offset and a 32-bit disk start. The four *Available getters reach
 * through getOwner().getOwner() to a local or central file header and report which values that
 * header marked as stored here, by -1 in a size or offset or 0xffff in the disk number.
 * loadFromBuffer relies on them to read a shortened record, saveToBuffer writes the full body, and
 * assign copies all four values from another record of the same type.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.system;

/**
 * Holds the 64-bit sizes, the header offset and the disk start that do not fit in the owning
 * header's narrow fields.
 */
public class TElZipEntityZip64InfoExtension extends TElZipEntityExtension 
{
	protected long FOriginalSize = (long)0L;
	protected long FCompressedSize = (long)0L;
	protected long FRelativeHeaderOffset = (long)0L;
	protected int FDiskStart = 0;
	/**
	 * Fixed size of the full body: loadFromBuffer treats a record of exactly this size as carrying
	 * every field, and saveToBuffer always needs this much room.
	 */
	public int getBodySize()
	{
		int result = 0;
		// Three 8-byte values plus one 4-byte value: 8 + 8 + 8 + 4 = 28.
		result = 28;
		return result;
	}
	
	/**
	 * True only when the owning header stores -1 for the size, meaning the real value lives here.
	 * Both owner links must already be set.
	 */
	final public boolean getOriginalSizeAvailable()
	{
		boolean result = false;
		if (!(this.getOwner().getOwner() instanceof TElZipLocalFileHeader))
			if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
				result = false;
			else
			{
				if (((TElZipCentralFileHeader)this.getOwner().getOwner()).getOriginalSize() != -1)
					result = false;
				else
					result = true;
			}
		else
		{
			if (((TElZipLocalFileHeader)this.getOwner().getOwner()).getOriginalSize() != -1)
				result = false;
			else
				result = true;
		}
		return result;
	}
	
	/**
	 * Same rule as the original size: true only when the owning local or central header stores -1
	 * for its compressed size, false for any other owner. Both owner links must be set.
	 */
	final public boolean getCompressedSizeAvailable()
	{
		boolean result = false;
		if (!(this.getOwner().getOwner() instanceof TElZipLocalFileHeader))
			if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
				result = false;
			else
			{
				if (((TElZipCentralFileHeader)this.getOwner().getOwner()).getCompressedSize() != -1)
					result = false;
				else
					result = true;
			}
		else
		{
			if (((TElZipLocalFileHeader)this.getOwner().getOwner()).getCompressedSize() != -1)
				result = false;
			else
				result = true;
		}
		return result;
	}
	
	/**
	 * Only central headers carry a local header offset, so any other owner yields false.
	 */
	final public boolean getRelativeHeaderOffsetAvailable()
	{
		boolean result = false;
		if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
			result = false;
		else
		{
			if (((TElZipCentralFileHeader)this.getOwner().getOwner()).getLocalHeaderOffset() != -1)
				result = false;
			else
				result = true;
		}
		return result;
	}
	
	final public boolean getDiskStartAvailable()
	{
		boolean result = false;
		if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
			result = false;
		else
		{
			// 0xffff in the central header's disk number means the disk start is held in this
			// record.
			if (((TElZipCentralFileHeader)this.getOwner().getOwner()).getDiskNumberStart() != (int)0xffff)
				result = false;
			else
				result = true;
		}
		return result;
	}
	
	/**
	 * Tags the record with extension type 1, the id of the ZIP64 extended-information extra field
	 * in the ZIP format.
	 */
	public TElZipEntityZip64InfoExtension()
	{
		super.FExtensionType = (int)1;
	}
	
	public void assign(TElZipEntityExtension Source)
	{
		// The base state is copied before the type check, so a source of another extension type
		// raises EElZipError after that copy has already run.
		super.assign(Source);
		if (!(Source instanceof TElZipEntityZip64InfoExtension))
			throw new EElZipError("Invalid type cast");
		FOriginalSize = ((TElZipEntityZip64InfoExtension)Source).getOriginalSize();
		FCompressedSize = ((TElZipEntityZip64InfoExtension)Source).getCompressedSize();
		FRelativeHeaderOffset = ((TElZipEntityZip64InfoExtension)Source).getRelativeHeaderOffset();
		FDiskStart = ((TElZipEntityZip64InfoExtension)Source).getDiskStart();
	}
	
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		// A full 28-byte body holds every field. A shorter record holds, in order, only the
		// fields whose value the owning header marks as stored here.
		if (this.getBodySize() == Size)
		{
			FOriginalSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
			FCompressedSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
			FRelativeHeaderOffset = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
			// The unsigned 32-bit disk number is cast to int, so values above 2147483647 come out
			// negative.
			FDiskStart = (int)SBZipUtils.bufferToUINT32(Buffer, Index);
		}
		else if ((Size >= 0) && (Size < this.getBodySize()))
		{
			// Example: a central header with both sizes at -1 and a real offset, Size 16: the
			// original size is read at Index, the compressed size at Index + 8, and the offset and
			// disk start keep their earlier values. Size 0 reads nothing; a Size above 28 or below
			// 0 throws.
			int End = Index + Size;
			// Each read is skipped when fewer bytes remain before End than it needs, so a record
			// shorter than its flags imply leaves the later fields unchanged instead of reading
			// past the record.
			if (this.getOriginalSizeAvailable() && (Index + 8 <= End))
			{
				FOriginalSize = SBZipUtils.bufferToUINT64(Buffer, Index);
				Index += 8;
			}
			if (this.getCompressedSizeAvailable() && (Index + 8 <= End))
			{
				FCompressedSize = SBZipUtils.bufferToUINT64(Buffer, Index);
				Index += 8;
			}
			if (this.getRelativeHeaderOffsetAvailable() && (Index + 8 <= End))
			{
				FRelativeHeaderOffset = SBZipUtils.bufferToUINT64(Buffer, Index);
				Index += 8;
			}
			if (this.getDiskStartAvailable() && (Index + 4 <= End))
				FDiskStart = (int)SBZipUtils.bufferToUINT32(Buffer, Index);
		}
		else
			throw new EElZipError("Extensions parsing error");
	}
	
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		int unused = 0;
		// All four fields are always written, whatever the *Available getters say.
		int SizeNeeded = this.getBodySize();
		// Size is in/out: on entry the room available from Index, on return the 28 bytes used.
		// Example: Size[0] = 40 fills Index to Index + 27 and sets Size[0] to 28.
		if (Size[0] >= SizeNeeded)
		{
			// Each write goes through a one-element holder so the writer can hand back a
			// replacement array; copying holderCopy[0] back into Buffer[0] keeps the caller's
			// reference current. The same pattern repeats for all four fields.
			byte[][] holder = new byte[1][];
			system.fpc_initialize_array_dynarr(holder, 0);
			byte[][]  holderCopy = holder;
			holderCopy[0] = Buffer[0];
			SBZipUtils.uint64ToBuffer(holderCopy, Index, FOriginalSize);
			Buffer[0] = holderCopy[0];
			Index += 8;
			byte[][] holder1 = new byte[1][];
			system.fpc_initialize_array_dynarr(holder1, 0);
			byte[][]  holderCopy1 = holder1;
			holderCopy1[0] = Buffer[0];
			SBZipUtils.uint64ToBuffer(holderCopy1, Index, FCompressedSize);
			Buffer[0] = holderCopy1[0];
			Index += 8;
			byte[][] holder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(holder2, 0);
			byte[][]  holderCopy2 = holder2;
			holderCopy2[0] = Buffer[0];
			SBZipUtils.uint64ToBuffer(holderCopy2, Index, FRelativeHeaderOffset);
			Buffer[0] = holderCopy2[0];
			Index += 8;
			byte[][] holder3 = new byte[1][];
			system.fpc_initialize_array_dynarr(holder3, 0);
			byte[][]  holderCopy3 = holder3;
			holderCopy3[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(holderCopy3, Index, FDiskStart);
			Buffer[0] = holderCopy3[0];
			result = true;
			Size[0] = SizeNeeded;
		}
		else
		{
			// Nothing is written. Size reports the 28 bytes needed.
			result = false;
			Size[0] = SizeNeeded;
		}
		return result;
	}
	
	public long getOriginalSize()
	{
		long result = 0L;
		result = (long)FOriginalSize;
		return result;
	}
	public void setOriginalSize(long __fpc_newval__) {
		FOriginalSize = __fpc_newval__;
	}
	
	public long getCompressedSize()
	{
		long result = 0L;
		result = (long)FCompressedSize;
		return result;
	}
	public void setCompressedSize(long __fpc_newval__) {
		FCompressedSize = __fpc_newval__;
	}
	
	public long getRelativeHeaderOffset()
	{
		long result = 0L;
		result = (long)FRelativeHeaderOffset;
		return result;
	}
	public void setRelativeHeaderOffset(long __fpc_newval__) {
		FRelativeHeaderOffset = __fpc_newval__;
	}
	
	public int getDiskStart()
	{
		int result = 0;
		result = (int)FDiskStart;
		return result;
	}
	public void setDiskStart(int __fpc_newval__) {
		FDiskStart = __fpc_newval__;
	}
	
	/**
	 * Empty; the static block below calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}

}
