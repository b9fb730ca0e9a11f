package ObnoRix.Base;

/**
 * The ustar part of a tar header block, the 243 bytes from offset 257: magic and version (one
 * 8-byte field here), user and group names, device numbers and the name prefix. The getters
 * return the fields themselves; the setters copy a value in, cut or padded with zero bytes.
 */
public class TElUStarTarHeader extends TSBBaseObject
{
	public static final int HEADER_SIZE = 243;

	protected byte[] FMagic = new byte[8];
	protected byte[] FUName = new byte[32];
	protected byte[] FGName = new byte[32];
	protected byte[] FDevMajor = new byte[8];
	protected byte[] FDevMinor = new byte[8];
	protected byte[] FPrefix = new byte[155];

	public TElUStarTarHeader()
	{
		super();
	}

	protected final byte[][] fields()
	{
		return new byte[][] { FMagic, FUName, FGName, FDevMajor, FDevMinor, FPrefix };
	}

	/**
	 * Reads the fields from the first 243 bytes of Buffer.
	 */
	public void loadFromBuffer(byte[] Buffer)
	{
		if ((Buffer == null) || (Buffer.length < HEADER_SIZE))
			throw new EObnoRixError("Invalid size of UStar");
		TElBaseTarHeader.load(fields(), Buffer);
	}

	public byte[] saveToBuffer()
	{
		return TElBaseTarHeader.save(fields(), HEADER_SIZE);
	}

	public void assign(TElUStarTarHeader Source)
	{
		loadFromBuffer(Source.saveToBuffer());
	}

	public void setMagic(byte[] Value)
	{
		TElBaseTarHeader.put(FMagic, Value);
	}

	public byte[] getUName()
	{
		return FUName;
	}

	public void setUName(byte[] Value)
	{
		TElBaseTarHeader.put(FUName, Value);
	}

	public byte[] getGName()
	{
		return FGName;
	}

	public void setGName(byte[] Value)
	{
		TElBaseTarHeader.put(FGName, Value);
	}

	public byte[] getDevMajor()
	{
		return FDevMajor;
	}

	public void setDevMajor(byte[] Value)
	{
		TElBaseTarHeader.put(FDevMajor, Value);
	}

	public byte[] getDevMinor()
	{
		return FDevMinor;
	}

	public void setDevMinor(byte[] Value)
	{
		TElBaseTarHeader.put(FDevMinor, Value);
	}

	public byte[] getPrefix()
	{
		return FPrefix;
	}

	public void setPrefix(byte[] Value)
	{
		TElBaseTarHeader.put(FPrefix, Value);
	}
}
