package ObnoRix.PGP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

/**
 * Adapts a TElStream to the read and write events of packets and keys: read takes bytes from the
 * stream's position on, write appends them there.
 */
public class TElPGPStreamIO extends TObject
{
	protected TElStream FStream;

	public TElPGPStreamIO(TElStream Stream)
	{
		super();
		FStream = Stream;
	}

	/** Reads up to MaxSize bytes; Last is set once the stream is at its end. */
	public final void read(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		int Read = FStream.read(Buffer[0], 0, MaxSize);
		Written[0] = (Read > 0) ? Read : 0;
		TSBBoolean.assign(FStream.getPosition() >= FStream.getLength()).fpcDeepCopy(Last);
	}

	public final void write(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		FStream.write(Buffer, Index, Size);
	}
}
