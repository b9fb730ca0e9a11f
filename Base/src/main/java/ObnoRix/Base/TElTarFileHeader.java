package ObnoRix.Base;

/**
 * A whole 512-byte tar header block: the base part, the ustar part when the block has one, and
 * where the block lies in the archive.
 */
public class TElTarFileHeader extends TSBBaseObject
{
	public static final int BLOCK_SIZE = 512;

	protected TElBaseTarHeader FBase = new TElBaseTarHeader();
	protected TElUStarTarHeader FUStar;
	protected boolean FHasUStar;
	protected long FLocalHeaderOffset;

	public TElTarFileHeader()
	{
		super();
	}

	public void Destroy()
	{
		Object[] Ref = new Object[] { FBase };
		SBUtils.freeAndNil(Ref);
		FBase = null;
		Ref[0] = FUStar;
		SBUtils.freeAndNil(Ref);
		FUStar = null;
		super.Destroy();
	}

	/**
	 * The sum of all bytes of the block, the checksum field counted as eight blanks; the ustar
	 * part counts only when HasUStar is set.
	 */
	public long calculateCheckSum()
	{
		long Sum = 0;
		for (byte B : FBase.saveToBuffer())
			Sum += B & 0xff;
		for (byte B : FBase.getCheckSum())
			Sum += ' ' - (B & 0xff);
		if (FHasUStar && (FUStar != null))
			for (byte B : FUStar.saveToBuffer())
				Sum += B & 0xff;
		return Sum;
	}

	public TElBaseTarHeader getBase()
	{
		return FBase;
	}

	public TElUStarTarHeader getUStar()
	{
		return FUStar;
	}

	/**
	 * The header takes over Value and frees the ustar part it had.
	 */
	public void setUStar(TElUStarTarHeader Value)
	{
		if ((FUStar != null) && (FUStar != Value))
			FUStar.Free();
		FUStar = Value;
	}

	public boolean getHasUStar()
	{
		return FHasUStar;
	}

	public void setHasUStar(boolean Value)
	{
		FHasUStar = Value;
	}

	public long getLocalHeaderOffset()
	{
		return FLocalHeaderOffset;
	}
}
