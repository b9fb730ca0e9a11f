package ObnoRix.Base;

/**
 * A stream that passes all it is asked on to another stream, and frees that stream when it is
 * destroyed if it was told to.
 */
public class TElDataStream extends TElStream
{
	protected TElStream FStream;

	protected boolean FFreeOnDestroy;

	public TElDataStream(TElStream Stream, boolean FreeOnDestroy)
	{
		super();
		FStream = Stream;
		FFreeOnDestroy = FreeOnDestroy;
	}

	@Override
	public void Destroy()
	{
		if (FFreeOnDestroy && (FStream != null))
			FStream.Free();
		FStream = null;
		super.Destroy();
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		return FStream.read(Buffer, Offset, Count);
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		FStream.write(Buffer, Offset, Count);
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		return FStream.seek(Offset, Origin);
	}

	@Override
	public long getPosition()
	{
		return FStream.getPosition();
	}

	@Override
	public void setPosition(long Pos)
	{
		FStream.setPosition(Pos);
	}

	@Override
	public long getLength()
	{
		return FStream.getLength();
	}

	@Override
	public void setLength(long NewSize)
	{
		FStream.setLength(NewSize);
	}
}
