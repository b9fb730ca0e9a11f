/*
 * Reads and writes a body of two 16-bit IDs, UID at offset 0 and GID at offset 2. A body under 4
 * bytes, including an empty one, loads as having no IDs and saves with zero length. The presence
 * flag set by loadFromBuffer or assign decides getBodySize and what saveToBuffer writes.
 */
package ObnoRix.ZIP;

/**
 * The second Info-ZIP Unix extra field (0x7855): the 16-bit UID and GID in local headers; the
 * central directory copy has no body.
 */
public class TElZipEntityUnix2Extension extends TElZipEntityExtension
{
	protected int FUID;
	protected int FGID;
	protected boolean FUIDAndGIDAvailable;

	public TElZipEntityUnix2Extension()
	{
		super();
		FExtensionType = SBZipUtils.ZIP_EXTENSION_UNIX2;
	}

	@Override
	public int getBodySize()
	{
		return FUIDAndGIDAvailable ? 4 : 0;
	}

	@Override
	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElZipEntityUnix2Extension))
			throw new EElZipError("Invalid type cast");
		TElZipEntityUnix2Extension Src = (TElZipEntityUnix2Extension) Source;
		FUID = Src.FUID;
		FGID = Src.FGID;
		FUIDAndGIDAvailable = Src.FUIDAndGIDAvailable;
	}

	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		// With Size 0 the flag is cleared but UID and GID keep their earlier values.
		FUIDAndGIDAvailable = Size >= 4;
		if (FUIDAndGIDAvailable)
		{
			FUID = SBZipUtils.bufferToUINT16(Buffer, Index);
			FGID = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
		}
	}

	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		// With the flag clear the needed size is 0, so this check never fails and nothing is
		// written.
		if (getBodySize() > Size[0])
		{
			Size[0] = getBodySize();
			return false;
		}
		if (FUIDAndGIDAvailable)
		{
			SBZipUtils.uint16ToBuffer(Buffer, Index, FUID);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 2, FGID);
		}
		Size[0] = getBodySize();
		return true;
	}

	public int getUID()
	{
		return FUID;
	}

	public int getGID()
	{
		return FGID;
	}
}
