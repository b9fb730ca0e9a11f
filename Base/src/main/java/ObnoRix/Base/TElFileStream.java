package ObnoRix.Base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A stream on a file. The file is opened by a Pascal style mode (access in the low bits: 0 read,
 * 1 write, 2 read and write; sharing in bits 4 to 6: 0x10 exclusive, 0x20 deny write, 0x30 deny
 * read, 0x40 deny none) or by a Java style mode ("r" or "rw") and a flag that denies other
 * writers. Read and read-write open an existing file, except "rw" that makes a missing one; write
 * makes the file anew. A denying open locks the file until the stream is destroyed, and fails
 * while another holds a lock on it.
 */
public class TElFileStream extends TElStream
{
	protected RandomAccessFile FFile;

	protected FileLock FLock;

	public TElFileStream(String FileName, int Mode)
	{
		super();
		int Access = Mode & 3;
		int Share = Mode & 0x70;
		if ((Access != 1) && !new File(FileName).isFile())
			throw new UncheckedIOException(new FileNotFoundException(FileName));
		open(FileName, Access == 0 ? "r" : "rw", (Share != 0) && (Share != 0x40));
		if (Access == 1)
			setLength(0);
	}

	public TElFileStream(String FileName, String Mode, boolean ShareDenyWrite)
	{
		super();
		open(FileName, Mode, ShareDenyWrite);
	}

	protected final void open(String FileName, String Mode, boolean Lock)
	{
		try
		{
			FFile = new RandomAccessFile(FileName, Mode);
			if (Lock)
			{
				boolean ReadOnly = "r".equals(Mode);
				try
				{
					// a read-only file takes a shared lock, which keeps writers out
					FLock = FFile.getChannel().tryLock(0, Long.MAX_VALUE, ReadOnly);
				}
				catch (OverlappingFileLockException e)
				{
					FLock = null;
				}
				if (FLock == null)
					throw new IOException("File is in use: " + FileName);
			}
		}
		catch (IOException e)
		{
			closeFile();
			throw new UncheckedIOException(e);
		}
	}

	protected final void closeFile()
	{
		try
		{
			if (FLock != null)
				FLock.release();
			if (FFile != null)
				FFile.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			FLock = null;
			FFile = null;
		}
	}

	@Override
	public void Destroy()
	{
		closeFile();
		super.Destroy();
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return 0;
		try
		{
			int result = FFile.read(Buffer, Offset, Count);
			return result < 0 ? 0 : result;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return;
		try
		{
			FFile.write(Buffer, Offset, Count);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		try
		{
			long Pos;
			switch (Origin)
			{
				case soFromCurrent:
					Pos = FFile.getFilePointer() + Offset;
					break;
				case soFromEnd:
					Pos = FFile.length() + Offset;
					break;
				default:
					Pos = Offset;
			}
			FFile.seek(Pos);
			return Pos;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long getSize()
	{
		try
		{
			return FFile.length();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setLength(long NewSize)
	{
		try
		{
			FFile.setLength(NewSize);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
