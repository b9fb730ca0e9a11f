package ObnoRix.Base;

import java.util.Arrays;

/**
 * A stream over the bytes of a string, held in memory.
 */
public class TPlCustomStringStream extends TElStream
{
	protected byte[] FData = new byte[0];

	protected int FSize;

	protected int FPosition;

	public TPlCustomStringStream()
	{
	}

	/**
	 * Empties the stream.
	 */
	public void clear()
	{
		FData = new byte[0];
		FSize = 0;
		FPosition = 0;
	}

	public int read(byte[] Buffer, int Offset, int Count)
	{
		int n = Math.max(0, Math.min(Count, FSize - FPosition));
		System.arraycopy(FData, FPosition, Buffer, Offset, n);
		FPosition += n;
		return n;
	}

	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return;
		if (FPosition + Count > FData.length)
			FData = Arrays.copyOf(FData, Math.max(FData.length * 2, FPosition + Count));
		System.arraycopy(Buffer, Offset, FData, FPosition, Count);
		FPosition += Count;
		FSize = Math.max(FSize, FPosition);
	}

	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long base = Origin.fpcOrdinal() == 1 ? FPosition : Origin.fpcOrdinal() == 2 ? FSize : 0;
		FPosition = (int) Math.max(0, Math.min(base + Offset, Integer.MAX_VALUE));
		return FPosition;
	}

	public long getPosition()
	{
		return FPosition;
	}

	public void setPosition(long Value)
	{
		FPosition = (int) Math.max(0, Math.min(Value, Integer.MAX_VALUE));
	}

	public long getLength()
	{
		return FSize;
	}

	public void setLength(long Value)
	{
		int size = (int) Math.max(0, Math.min(Value, Integer.MAX_VALUE));
		if (size > FData.length)
			FData = Arrays.copyOf(FData, size);
		else
			Arrays.fill(FData, size, FData.length, (byte) 0);
		FSize = size;
		FPosition = Math.min(FPosition, size);
	}
}
