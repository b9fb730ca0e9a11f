package ObnoRix.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A stream held in memory. The position may lie past the end: reading there gives nothing,
 * writing there fills the gap with zeros. Made from a Java input stream it holds that stream's
 * data; given an output stream as well, it writes all it holds to it when it is destroyed.
 */
public class TElMemoryStream extends TElStream
{
	protected byte[] FBuffer = new byte[0];

	protected int FSize;

	protected long FPosition;

	protected OutputStream FOutStream;

	public TElMemoryStream()
	{
		super();
	}

	/**
	 * Holds a copy of Count bytes of Buffer from Offset on, positioned at the start.
	 */
	public TElMemoryStream(byte[] Buffer, int Offset, int Count)
	{
		this();
		write(Buffer, Offset, Count);
		FPosition = 0;
	}

	/**
	 * Holds all that is left to read in Stream, positioned at the start.
	 */
	public TElMemoryStream(InputStream Stream)
	{
		this();
		byte[] Data;
		try
		{
			Data = Stream.readAllBytes();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		write(Data, 0, Data.length);
		FPosition = 0;
	}

	/**
	 * Holds the data of InStream; what the stream holds when destroyed goes to OutStream.
	 */
	public TElMemoryStream(InputStream InStream, OutputStream OutStream)
	{
		this(InStream);
		FOutStream = OutStream;
	}

	@Override
	public void Destroy()
	{
		if (FOutStream != null)
		{
			try
			{
				FOutStream.write(FBuffer, 0, FSize);
				FOutStream.flush();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			finally
			{
				FOutStream = null;
			}
		}
		super.Destroy();
	}

	/** makes room for NewSize bytes; the bytes past the size are zero */
	private void growTo(int NewSize)
	{
		if (NewSize > FBuffer.length)
		{
			int Capacity = Math.max(NewSize, (int)Math.min(Integer.MAX_VALUE - 8, FBuffer.length * 2L));
			FBuffer = Arrays.copyOf(FBuffer, Capacity);
		}
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		if ((FPosition < 0) || (Count <= 0) || (FPosition >= FSize))
			return 0;
		int result = (int)Math.min(Count, FSize - FPosition);
		System.arraycopy(FBuffer, (int)FPosition, Buffer, Offset, result);
		FPosition += result;
		return result;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		if ((FPosition < 0) || (Count <= 0))
			return;
		long NewEnd = FPosition + Count;
		if (NewEnd > Integer.MAX_VALUE - 8)
			throw new EObnoRixError("Memory stream too large");
		if (NewEnd > FSize)
		{
			growTo((int)NewEnd);
			// bytes between the old end and the position may hold data of an earlier, longer size
			if (FPosition > FSize)
				Arrays.fill(FBuffer, FSize, (int)FPosition, (byte)0);
			FSize = (int)NewEnd;
		}
		System.arraycopy(Buffer, Offset, FBuffer, (int)FPosition, Count);
		FPosition = NewEnd;
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		switch (Origin)
		{
			case soFromCurrent:
				FPosition += Offset;
				break;
			case soFromEnd:
				FPosition = FSize + Offset;
				break;
			default:
				FPosition = Offset;
		}
		return FPosition;
	}

	@Override
	public long getPosition()
	{
		return FPosition;
	}

	@Override
	public void setPosition(long Pos)
	{
		FPosition = Pos;
	}

	@Override
	public long getSize()
	{
		return FSize;
	}

	@Override
	public long getLength()
	{
		return FSize;
	}

	/**
	 * Cuts or extends the data to NewSize bytes, new bytes zero; a position past the new end
	 * moves to it.
	 */
	@Override
	public void setLength(long NewSize)
	{
		if ((NewSize < 0) || (NewSize > Integer.MAX_VALUE - 8))
			throw new EObnoRixError("Invalid memory stream size");
		int Size = (int)NewSize;
		if (Size > FSize)
		{
			growTo(Size);
			Arrays.fill(FBuffer, FSize, Size, (byte)0);
		}
		FSize = Size;
		if (FPosition > FSize)
			FPosition = FSize;
	}

	/**
	 * The storage itself, at least getSize() bytes long; the data is its first getSize() bytes.
	 */
	public byte[] getBuffer()
	{
		return FBuffer;
	}

	/**
	 * Drops all data and the storage.
	 */
	public void clear()
	{
		FBuffer = new byte[0];
		FSize = 0;
		FPosition = 0;
	}
}
