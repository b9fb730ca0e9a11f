package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The base of all streams. A stream reads, writes and seeks; position and size are worked out
 * through seek unless a stream keeps them itself and overrides their accessors.
 */
public abstract class TElStream extends TObject
{
	public TElStream()
	{
	}

	/**
	 * Reads up to Count bytes into Buffer from Offset on and returns how many were read; 0 at the
	 * end of the stream.
	 */
	public abstract int read(byte[] Buffer, int Offset, int Count);

	/**
	 * Writes Count bytes of Buffer from Offset on at the current position.
	 */
	public abstract void write(byte[] Buffer, int Offset, int Count);

	/**
	 * Moves the position by Offset from Origin and returns the new position.
	 */
	public abstract long seek(long Offset, TSBSeekOrigin Origin);

	/**
	 * Cuts or extends the stream to NewSize bytes; a stream that can't change its size ignores
	 * it.
	 */
	public void setLength(long NewSize)
	{
	}

	public long getPosition()
	{
		return seek(0, TSBSeekOrigin.soFromCurrent);
	}

	public void setPosition(long Pos)
	{
		seek(Pos, TSBSeekOrigin.soFromBeginning);
	}

	/**
	 * The size found by seeking to the end; the position is kept.
	 */
	public long getSize()
	{
		long Pos = seek(0, TSBSeekOrigin.soFromCurrent);
		long result = seek(0, TSBSeekOrigin.soFromEnd);
		seek(Pos, TSBSeekOrigin.soFromBeginning);
		return result;
	}

	public void setSize(long NewSize)
	{
		setLength(NewSize);
	}

	public long getLength()
	{
		return getSize();
	}
}
