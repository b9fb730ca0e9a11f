package ObnoRix.XML;

import ObnoRix.Base.SBStreams;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

/**
 * The stream a codec reads and writes: it keeps its own position over the stream it wraps, so
 * the codec can seek freely, and gathers the many small writes of the codec into blocks. The
 * wrapped stream is neither owned nor freed here; the codec decides that.
 */
public class TElXMLBufferingStream extends TElStream
{
	protected TElStream fStream;
	/**
	 * The position in fStream that the next read or write takes place at.
	 */
	protected long fPosition;
	protected byte[] fWriteBuffer = new byte[8192];
	protected int fWriteCount;
	protected long fWriteStart;

	public TElXMLBufferingStream()
	{
		fStream = null;
		fPosition = 0;
	}

	/**
	 * Writes the gathered bytes to the wrapped stream at the position they were written at.
	 */
	public void flush()
	{
		if (fWriteCount > 0 && fStream != null)
		{
			fStream.setPosition(fWriteStart);
			fStream.write(fWriteBuffer, 0, fWriteCount);
		}
		fWriteCount = 0;
	}

	/**
	 * True when the position has reached the end of the wrapped stream (or there is none).
	 */
	public boolean getEndOfFile()
	{
		if (fStream == null)
			return true;
		flush();
		return fPosition >= fStream.getLength();
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		if (fStream == null || Count <= 0)
			return 0;
		flush();
		fStream.setPosition(fPosition);
		int done = SBStreams.streamRead(fStream, new byte[][] { Buffer }, Offset, Count);
		fPosition += done;
		return done;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return;
		if (fWriteCount > 0 && fWriteStart + fWriteCount != fPosition)
			flush();
		if (fWriteCount == 0)
			fWriteStart = fPosition;
		if (fWriteCount + Count > fWriteBuffer.length)
		{
			flush();
			fWriteStart = fPosition;
			if (Count > fWriteBuffer.length)
			{
				fStream.setPosition(fPosition);
				fStream.write(Buffer, Offset, Count);
				fPosition += Count;
				return;
			}
		}
		System.arraycopy(Buffer, Offset, fWriteBuffer, fWriteCount, Count);
		fWriteCount += Count;
		fPosition += Count;
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		switch (Origin)
		{
			case soFromBeginning:
				fPosition = Offset;
				break;
			case soFromCurrent:
				fPosition += Offset;
				break;
			default:
				fPosition = getLength() + Offset;
				break;
		}
		return fPosition;
	}

	@Override
	public long getPosition()
	{
		return fPosition;
	}

	@Override
	public void setPosition(long Pos)
	{
		fPosition = Pos;
	}

	@Override
	public long getSize()
	{
		if (fStream == null)
			return 0;
		flush();
		return fStream.getLength();
	}

	@Override
	public long getLength()
	{
		return getSize();
	}

	@Override
	public void setLength(long NewSize)
	{
		flush();
		if (fStream != null)
			fStream.setLength(NewSize);
	}
}
