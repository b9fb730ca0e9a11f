package ObnoRix.Base;

/**
 * A piece of data that lies in a buffer or in a stream (Offset, Size), read without copying it first,
 * e.g. the content of a large signed message.
 */
public class TElASN1DataSource extends TSBBaseObject
{
	protected byte[] FBuffer;
	protected int FStartIndex;
	protected TElStream FStream;
	protected long FOffset;
	protected long FSize;

	public TElASN1DataSource()
	{
		super();
	}

	/** Size 0 means the rest of the stream from Offset, as the signers pass it. */
	public void init(TElStream Stream, long Offset, long Size)
	{
		FStream = Stream;
		FOffset = Offset;
		FSize = Size == 0 ? Stream.getLength() - Offset : Size;
		FBuffer = null;
		FStartIndex = 0;
	}

	public void init(byte[] Buffer, int StartIndex, int Size)
	{
		FStream = null;
		FBuffer = Buffer;
		FStartIndex = StartIndex;
		FOffset = 0;
		FSize = Size;
	}

	public void init(byte[] Buffer)
	{
		init(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	public long getSize()
	{
		return FSize;
	}

	/** Reads up to Size bytes from Offset of the data into Buffer at StartIndex; returns the count read. */
	public int read(byte[] Buffer, int StartIndex, int Size, long Offset)
	{
		long left = FSize - Offset;
		if (left <= 0 || Size <= 0)
			return 0;
		int count = (int) Math.min(Size, left);
		if (FStream != null)
		{
			FStream.setPosition(FOffset + Offset);
			int read = 0;
			while (read < count)
			{
				int r = FStream.read(Buffer, StartIndex + read, count - read);
				if (r <= 0)
					break;
				read += r;
			}
			return read;
		}
		System.arraycopy(FBuffer, FStartIndex + (int) Offset, Buffer, StartIndex, count);
		return count;
	}

	/** Makes Dest refer to the same data. */
	public void clone(TElASN1DataSource Dest)
	{
		Dest.FBuffer = FBuffer;
		Dest.FStartIndex = FStartIndex;
		Dest.FStream = FStream;
		Dest.FOffset = FOffset;
		Dest.FSize = FSize;
	}
}
