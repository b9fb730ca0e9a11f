/*
 * Reads and writes the body as two 32-bit times, optionally followed by two 16-bit IDs. Whether
 * the IDs are present is decided only by the body length when loading, or copied by assign. That
 * flag then drives both getBodySize and saveToBuffer. A new instance has the flag clear and writes
 * the 8-byte form.
 */
package ObnoRix.ZIP;

/**
 * The first Info-ZIP Unix extra field (0x5855): access time and modification time (Unix times,
 * 4 bytes each), followed in local headers by the 16-bit UID and GID.
 */
public class TElZipEntityUnix1Extension extends TElZipEntityExtension
{
	protected int FAccessTime;
	protected int FModifyTime;
	protected int FUID;
	protected int FGID;
	protected boolean FUIDAndGIDAvailable;

	public TElZipEntityUnix1Extension()
	{
		super();
		FExtensionType = SBZipUtils.ZIP_EXTENSION_UNIX1;
	}

	@Override
	public int getBodySize()
	{
		return FUIDAndGIDAvailable ? 12 : 8;
	}

	@Override
	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElZipEntityUnix1Extension))
			throw new EElZipError("Invalid type cast");
		TElZipEntityUnix1Extension Src = (TElZipEntityUnix1Extension) Source;
		FAccessTime = Src.FAccessTime;
		FModifyTime = Src.FModifyTime;
		FUID = Src.FUID;
		FGID = Src.FGID;
		FUIDAndGIDAvailable = Src.FUIDAndGIDAvailable;
	}

	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		// A body of 9 to 11 bytes passes this check but loads only the two times.
		if (Size < 8)
			throw new EElZipError("Extensions parsing error");
		FAccessTime = SBZipUtils.bufferToUINT32(Buffer, Index);
		FModifyTime = SBZipUtils.bufferToUINT32(Buffer, Index + 4);
		// For Size 12, the UID is read at offset 8 and the GID at offset 10. Any bytes past 12 are
		// ignored.
		FUIDAndGIDAvailable = Size >= 12;
		if (FUIDAndGIDAvailable)
		{
			FUID = SBZipUtils.bufferToUINT16(Buffer, Index + 8);
			FGID = SBZipUtils.bufferToUINT16(Buffer, Index + 10);
		}
	}

	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		// If the space is too small, nothing is written, the needed size (8 or 12) is returned in
		// Size[0], and the result is false, so the caller can grow the buffer and retry.
		if (getBodySize() > Size[0])
		{
			Size[0] = getBodySize();
			return false;
		}
		SBZipUtils.uint32ToBuffer(Buffer, Index, FAccessTime);
		SBZipUtils.uint32ToBuffer(Buffer, Index + 4, FModifyTime);
		if (FUIDAndGIDAvailable)
		{
			SBZipUtils.uint16ToBuffer(Buffer, Index + 8, FUID);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 10, FGID);
		}
		Size[0] = getBodySize();
		return true;
	}

	public int getAccessTime()
	{
		return FAccessTime;
	}

	public int getModifyTime()
	{
		return FModifyTime;
	}

	public int getUID()
	{
		return FUID;
	}

	public int getGID()
	{
		return FGID;
	}

	public boolean getUIDAndGIDAvailable()
	{
		return FUIDAndGIDAvailable;
	}
}
