/*
 * Holds the ZIP64 extended sizes, local header offset and starting disk, and reads or writes them
 * as an extension body. For a body shorter than 28 bytes, the four Available getters decide which
 * fields are present by checking whether the matching field of the header two owner levels up
 * holds its marker (-1, or 0xFFFF for the disk). Present fields are read in fixed order and absent
 * ones take no space. Writing always emits all four fields.
 */
package ObnoRix.ZIP;

/**
 * Represents the ZIP64 extended information extension.
 * 
 */

public class TElZipEntityZip64InfoExtension extends TElZipEntityExtension {
	protected long FOriginalSize;

	protected long FCompressedSize;

	protected long FRelativeHeaderOffset;

	protected int FDiskStart;

	@Override
	public int getBodySize() {
		// 28 is three 8-byte values plus a 4-byte disk number; loadFromBuffer treats a body of
		// exactly this size as holding every field.
		int result;
		result = 28;
		return result;
	}

	public final boolean getOriginalSizeAvailable() {
		boolean result;
		// Only local and central headers are recognized and any other owner yields false; a size
		// other than -1 means the header already holds the real value.
		if (!(this.getOwner().getOwner() instanceof TElZipLocalFileHeader)) {
			if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
				result = false;
			else if (!(((TElZipCentralFileHeader) (this.getOwner().getOwner())).getOriginalSize() == -1))
				result = false;
			else
				result = true;
		} else if (!(((TElZipLocalFileHeader) (this.getOwner().getOwner())).getOriginalSize() == -1))
			result = false;
		else
			result = true;
		return result;
	}

	public final boolean getCompressedSizeAvailable() {
		boolean result;
		if (!(this.getOwner().getOwner() instanceof TElZipLocalFileHeader)) {
			if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
				result = false;
			else if (!(((TElZipCentralFileHeader) (this.getOwner().getOwner())).getCompressedSize() == -1))
				result = false;
			else
				result = true;
		} else if (!(((TElZipLocalFileHeader) (this.getOwner().getOwner())).getCompressedSize() == -1))
			result = false;
		else
			result = true;
		return result;
	}

	public final boolean getRelativeHeaderOffsetAvailable() {
		boolean result;
		// Offset and disk start exist only in central headers, so a local header owner yields
		// false here.
		if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
			result = false;
		else if (!(((TElZipCentralFileHeader) (this.getOwner().getOwner())).getLocalHeaderOffset() == -1))
			result = false;
		else
			result = true;
		return result;
	}

	public final boolean getDiskStartAvailable() {
		boolean result;
		// The disk number is marked by 0xFFFF rather than -1.
		if (!(this.getOwner().getOwner() instanceof TElZipCentralFileHeader))
			result = false;
		else if (!(((TElZipCentralFileHeader) (this.getOwner().getOwner())).getDiskNumberStart() == 0xFFFF))
			result = false;
		else
			result = true;
		return result;
	}

	public TElZipEntityZip64InfoExtension() {
		super();
		this.FOriginalSize = 0;
		this.FCompressedSize = 0;
		this.FRelativeHeaderOffset = 0;
		this.FDiskStart = 0;
		this.FExtensionType = SBZipUtils.ZIP_EXTENSION_ZIP64;
	}

	@Override
	public void assign(TElZipEntityExtension Source) {
		super.assign(Source);
		if (!(Source instanceof TElZipEntityZip64InfoExtension))
			throw new EElZipError("Invalid type cast");
		this.FOriginalSize = ((TElZipEntityZip64InfoExtension) (Source)).getOriginalSize();
		this.FCompressedSize = ((TElZipEntityZip64InfoExtension) (Source)).getCompressedSize();
		this.FRelativeHeaderOffset = ((TElZipEntityZip64InfoExtension) (Source)).getRelativeHeaderOffset();
		this.FDiskStart = ((TElZipEntityZip64InfoExtension) (Source)).getDiskStart();
	}

	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
		// The full 28 bytes hold all four fields, as saveToBuffer writes them; a shorter body holds
		// only those whose header field holds the marker, in this order (APPNOTE 4.5.3).
		boolean All = this.getBodySize() == Size;
		// With a full body the || short-circuits, so the owner headers are not consulted.
		boolean Original = All || this.getOriginalSizeAvailable();
		boolean Compressed = All || this.getCompressedSizeAvailable();
		boolean Offset = All || this.getRelativeHeaderOffsetAvailable();
		boolean Disk = All || this.getDiskStartAvailable();
		// Example: a 16-byte body under a local header whose two sizes are both -1 sets Original
		// and Compressed only, needs 16 bytes and passes; if only the compressed size were -1 it
		// would need 8 and read that value from offset 0.
		if ((Original ? 8 : 0) + (Compressed ? 8 : 0) + (Offset ? 8 : 0) + (Disk ? 4 : 0) > Size)
			throw new EElZipError("Extensions parsing error");
		// Index advances only past fields actually present, so each field's offset depends on
		// which earlier ones were read.
		if (Original) {
			this.FOriginalSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		if (Compressed) {
			this.FCompressedSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		if (Offset) {
			this.FRelativeHeaderOffset = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		if (Disk)
			this.FDiskStart = SBZipUtils.bufferToUINT32(Buffer, Index);
	}

	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) {
		boolean result;
		int SizeNeeded;
		SizeNeeded = this.getBodySize();
		if (Size[0] >= SizeNeeded) {
			// All four fields are written whatever the owner header marks, so the written body is
			// always the full 28-byte form that loadFromBuffer reads without consulting the owner.
			SBZipUtils.uint64ToBuffer(Buffer, Index, this.FOriginalSize);
			Index += 8;
			SBZipUtils.uint64ToBuffer(Buffer, Index, this.FCompressedSize);
			Index += 8;
			SBZipUtils.uint64ToBuffer(Buffer, Index, this.FRelativeHeaderOffset);
			Index += 8;
			SBZipUtils.uint32ToBuffer(Buffer, Index, this.FDiskStart);
			result = true;
			Size[0] = SizeNeeded;
		} else {
			result = false;
			// Size[0] returns 28 on both paths, as bytes written or as room needed.
			Size[0] = SizeNeeded;
		}
		return result;
	}

	public long getOriginalSize() {
		long result;
		result = this.FOriginalSize;
		return result;
	}

	public void setOriginalSize(long value) {
		this.FOriginalSize = value;
	}

	public long getCompressedSize() {
		long result;
		result = this.FCompressedSize;
		return result;
	}

	public void setCompressedSize(long value) {
		this.FCompressedSize = value;
	}

	public long getRelativeHeaderOffset() {
		long result;
		result = this.FRelativeHeaderOffset;
		return result;
	}

	public void setRelativeHeaderOffset(long value) {
		this.FRelativeHeaderOffset = value;
	}

	public int getDiskStart() {
		int result;
		result = this.FDiskStart;
		return result;
	}

	public void setDiskStart(int value) {
		this.FDiskStart = value;
	}

}
