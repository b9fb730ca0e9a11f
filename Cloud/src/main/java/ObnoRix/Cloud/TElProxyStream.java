package ObnoRix.Cloud;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

/**
 * Passes reads, writes and seeks to a base stream and tells its OnAfterRead / OnAfterWrite
 * handlers how many bytes went through, so that the storages can report progress of uploads and
 * downloads. Made with an offset and a size, it shows only that window of the base stream (cut
 * at the base stream's end): the chunked uploads send each chunk through such a window.
 */
public class TElProxyStream extends TElStream
{
	protected TElStream FBaseStream;
	protected boolean FWindowed;
	protected long FWindowOffset;
	protected long FWindowSize;
	protected boolean FReadOnly;
	protected long FPosition;
	protected long FTotalRead;
	protected long FTotalWritten;
	protected TSBProxyStreamReadWriteEvent FOnAfterRead = new TSBProxyStreamReadWriteEvent();
	protected TSBProxyStreamReadWriteEvent FOnAfterWrite = new TSBProxyStreamReadWriteEvent();

	public TElProxyStream(TElStream BaseStream)
	{
		super();
		FBaseStream = BaseStream;
	}

	/**
	 * The window of Size bytes from Offset on; a ReadOnly window refuses writes.
	 */
	public TElProxyStream(TElStream BaseStream, long Offset, long Size, boolean ReadOnly)
	{
		this(BaseStream);
		FWindowed = true;
		FWindowOffset = Offset;
		FWindowSize = Math.max(0, Math.min(Size, BaseStream.getLength() - Offset));
		FReadOnly = ReadOnly;
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result;
		if (FWindowed)
		{
			Count = (int)Math.max(0, Math.min(Count, FWindowSize - FPosition));
			if (Count == 0)
				return 0;
			FBaseStream.setPosition(FWindowOffset + FPosition);
		}
		result = FBaseStream.read(Buffer, Offset, Count);
		if (result > 0)
		{
			FPosition += result;
			FTotalRead += result;
		}
		if (FOnAfterRead.method.code != null)
			FOnAfterRead.invoke(this, result);
		return result;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (FWindowed)
		{
			if (FReadOnly)
				throw new EElDataStorageError("Unsupported operation");
			Count = (int)Math.max(0, Math.min(Count, FWindowSize - FPosition));
			FBaseStream.setPosition(FWindowOffset + FPosition);
		}
		FBaseStream.write(Buffer, Offset, Count);
		FPosition += Count;
		FTotalWritten += Count;
		if (FOnAfterWrite.method.code != null)
			FOnAfterWrite.invoke(this, Count);
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		if (!FWindowed)
		{
			FPosition = FBaseStream.seek(Offset, Origin);
			return FPosition;
		}
		switch (Origin)
		{
			case soFromCurrent:
				Offset += FPosition;
				break;
			case soFromEnd:
				Offset += FWindowSize;
				break;
			default:
				break;
		}
		FPosition = Math.max(0, Math.min(Offset, FWindowSize));
		return FPosition;
	}

	/**
	 * The bytes read through this stream so far.
	 */
	public long getTotalRead()
	{
		return FTotalRead;
	}

	public void setOnAfterRead(TSBProxyStreamReadWriteEvent Value)
	{
		Value.fpcDeepCopy(FOnAfterRead);
	}

	public void setOnAfterWrite(TSBProxyStreamReadWriteEvent Value)
	{
		Value.fpcDeepCopy(FOnAfterWrite);
	}
}
