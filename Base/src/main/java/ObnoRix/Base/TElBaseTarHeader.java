package ObnoRix.Base;

/**
 * The first 257 bytes of a tar header block (POSIX ustar layout): name, mode, uid, gid, size,
 * mtime, checksum, type flag and link name. Numbers are octal text. The getters return the
 * fields themselves; the setters copy a value in, cut to the field or padded with zero bytes.
 */
public class TElBaseTarHeader extends TSBBaseObject
{
	public static final int HEADER_SIZE = 257;

	protected byte[] FName = new byte[100];
	protected byte[] FMode = new byte[8];
	protected byte[] FUID = new byte[8];
	protected byte[] FGID = new byte[8];
	protected byte[] FSize = new byte[12];
	protected byte[] FMTime = new byte[12];
	protected byte[] FCheckSum = new byte[8];
	protected byte[] FTypeFlag = new byte[1];
	protected byte[] FLinkName = new byte[100];

	public TElBaseTarHeader()
	{
		super();
	}

	protected final byte[][] fields()
	{
		return new byte[][] { FName, FMode, FUID, FGID, FSize, FMTime, FCheckSum, FTypeFlag, FLinkName };
	}

	/**
	 * Fills Fields, in order, from the start of Buffer.
	 */
	static void load(byte[][] Fields, byte[] Buffer)
	{
		int P = 0;
		for (byte[] F : Fields)
		{
			System.arraycopy(Buffer, P, F, 0, F.length);
			P += F.length;
		}
	}

	/**
	 * Fields one after another in a block of Size bytes.
	 */
	static byte[] save(byte[][] Fields, int Size)
	{
		byte[] Result = new byte[Size];
		int P = 0;
		for (byte[] F : Fields)
		{
			System.arraycopy(F, 0, Result, P, F.length);
			P += F.length;
		}
		return Result;
	}

	static void put(byte[] Field, byte[] Value)
	{
		int N = Value == null ? 0 : Math.min(Value.length, Field.length);
		java.util.Arrays.fill(Field, (byte)0);
		if (N > 0)
			System.arraycopy(Value, 0, Field, 0, N);
	}

	/**
	 * Reads the fields from the first 257 bytes of Buffer.
	 */
	public void loadFromBuffer(byte[] Buffer)
	{
		if ((Buffer == null) || (Buffer.length < HEADER_SIZE))
			throw new EObnoRixError("Invalid size of tar header");
		load(fields(), Buffer);
	}

	public byte[] saveToBuffer()
	{
		return save(fields(), HEADER_SIZE);
	}

	public void assign(TElBaseTarHeader Source)
	{
		loadFromBuffer(Source.saveToBuffer());
	}

	public byte[] getName()
	{
		return FName;
	}

	public void setName(byte[] Value)
	{
		put(FName, Value);
	}

	public byte[] getMode()
	{
		return FMode;
	}

	public void setMode(byte[] Value)
	{
		put(FMode, Value);
	}

	public byte[] getUID()
	{
		return FUID;
	}

	public void setUID(byte[] Value)
	{
		put(FUID, Value);
	}

	public byte[] getGID()
	{
		return FGID;
	}

	public void setGID(byte[] Value)
	{
		put(FGID, Value);
	}

	public byte[] getSize()
	{
		return FSize;
	}

	public void setSize(byte[] Value)
	{
		put(FSize, Value);
	}

	public byte[] getMTime()
	{
		return FMTime;
	}

	public void setMTime(byte[] Value)
	{
		put(FMTime, Value);
	}

	public byte[] getCheckSum()
	{
		return FCheckSum;
	}

	public void setCheckSum(byte[] Value)
	{
		put(FCheckSum, Value);
	}

	public byte[] getTypeFlag()
	{
		return FTypeFlag;
	}

	public byte[] getLinkName()
	{
		return FLinkName;
	}

	public void setLinkName(byte[] Value)
	{
		put(FLinkName, Value);
	}
}
