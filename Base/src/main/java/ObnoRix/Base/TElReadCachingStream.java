package ObnoRix.Base;

/**
 * Reads another stream in blocks and hands the bytes out from its cache, so that reading a
 * byte at a time doesn't reach the stream for each byte. The stream is read ahead of what was
 * handed out; seeking or writing through this stream drops the cache and puts the stream back
 * where the reader stands.
 */
public class TElReadCachingStream extends TElStream
{
	protected static final int CACHE_SIZE = 8192;

	protected TElStream FStream;

	protected final byte[] FCache = new byte[CACHE_SIZE];

	protected int FCacheIndex;

	protected int FCacheCount;

	public TElReadCachingStream()
	{
		super();
	}

	public void setStream(TElStream Value)
	{
		FStream = Value;
		FCacheIndex = 0;
		FCacheCount = 0;
	}

	/** puts the stream back at the reader's position and empties the cache */
	protected final void dropCache()
	{
		if (FCacheCount > FCacheIndex)
			FStream.seek(FCacheIndex - FCacheCount, TSBSeekOrigin.soFromCurrent);
		FCacheIndex = 0;
		FCacheCount = 0;
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result = 0;
		while (Count > 0)
		{
			if (FCacheIndex >= FCacheCount)
			{
				if (Count >= CACHE_SIZE)
				{
					// large reads go past the cache
					int Read = FStream.read(Buffer, Offset, Count);
					return Read > 0 ? result + Read : result;
				}
				FCacheIndex = 0;
				FCacheCount = Math.max(FStream.read(FCache, 0, CACHE_SIZE), 0);
				if (FCacheCount == 0)
					break;
			}
			int Len = Math.min(Count, FCacheCount - FCacheIndex);
			System.arraycopy(FCache, FCacheIndex, Buffer, Offset, Len);
			FCacheIndex += Len;
			Offset += Len;
			Count -= Len;
			result += Len;
		}
		return result;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		dropCache();
		FStream.write(Buffer, Offset, Count);
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		dropCache();
		return FStream.seek(Offset, Origin);
	}

	@Override
	public long getLength()
	{
		return FStream.getLength();
	}

	@Override
	public void setLength(long NewSize)
	{
		dropCache();
		FStream.setLength(NewSize);
	}
}
