package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

/**
 * The base of the OpenPGP processing streams (armoring, compressing, encrypting, signing and their
 * reverse). A stream pulls its input through FInputFunc, which by default asks the OnRead handler,
 * and hands its output to the OnWrite handler. process starts a run; every dataAvailable call then
 * takes the next piece of input, and OnFinish fires once the last piece has been processed.
 */
public abstract class TElPGPStream extends TObject
{
	protected TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();
	protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
	protected TNotifyEvent FOnFinish = new TNotifyEvent();
	protected TObject FReadUserData;
	protected TObject FWriteUserData;
	/**
	 * Where readFromInput takes input from; set to readFromReadEvent by the constructor.
	 */
	protected TSBInputFunc FInputFunc;
	/**
	 * The stream told (through dataAvailable) that this one has finished; null when none is.
	 */
	protected TElPGPStream FPassTo;
	/**
	 * Data a stream holds between calls (text not yet processed, output not yet packed).
	 */
	protected byte[] FBuffer;
	protected byte[] FTempBuffer;
	protected int FTempBufferSize;
	/**
	 * The step a stream is at; each stream numbers its own steps, 255 means finished.
	 */
	protected int FState;
	protected boolean FLastChunk;
	protected boolean FUseOldPackets;
	/** Whether encrypted data packets are read to the end of the input whatever their length says. */
	protected boolean FIgnoreDataPacketLengthTag;
	protected long FProcessedLength;

	public TElPGPStream()
	{
		super();
		FInputFunc = new TSBInputFunc(this, "readFromReadEvent", new Class[] { byte[][].class, int.class, TSBBoolean.class });
		FBuffer = new byte[0];
		FTempBuffer = new byte[0];
	}

	/** Prepares a run: writes headers, creates packets and contexts. */
	protected abstract void initialize();

	/** Processes Size bytes of input from Buffer[Index]. */
	protected abstract void processBlock(byte[] Buffer, int Index, int Size);

	/** Finishes a run after the last input. */
	protected abstract void nFinalize();

	/** Takes and processes the next piece of input. */
	public abstract void dataAvailable();

	/**
	 * Asks the OnRead handler for up to MaxSize bytes. Without a handler the input counts as ended.
	 */
	final int readFromReadEvent(byte[][] Buffer, int MaxSize, TSBBoolean Last)
	{
		int[] Written = new int[] { 0 };
		if (FOnRead.method.code == null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Last);
			return 0;
		}
		FOnRead.invoke(this, FReadUserData, Buffer, MaxSize, Written, Last);
		return Written[0];
	}

	/**
	 * Reads up to MaxSize bytes of input into Buffer[0] and returns their count; Last is set at the
	 * end of the input.
	 */
	protected final int readFromInput(byte[][] Buffer, int MaxSize, TSBBoolean Last)
	{
		if (FInputFunc.method.code == null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Last);
			return 0;
		}
		return FInputFunc.invoke(Buffer, MaxSize, Last);
	}

	/**
	 * Temporary stream handler of the packets a stream writes: Params is left as it is, so the
	 * packet keeps its data in a memory stream of its own.
	 */
	protected final void onEntityTempStream(TObject Sender, TElPGPCreateStreamEventParams Params)
	{
	}

	/** Hands Size bytes of Buffer from Index to the OnWrite handler. */
	protected final void writeToOutput(byte[] Buffer, int Index, int Size)
	{
		if ((FOnWrite.method.code != null) && (Size > 0))
			FOnWrite.invoke(this, FWriteUserData, Buffer, Index, Size);
	}

	/** Appends Size bytes of Buffer from Index to FBuffer. */
	protected final void writeToInternalBuffer(byte[] Buffer, int Index, int Size)
	{
		int OldLen = (FBuffer != null) ? FBuffer.length : 0;
		if (Size <= 0)
			return;
		byte[][] Ref = new byte[][] { FBuffer };
		SBUtils.setLength(Ref, OldLen + Size);
		FBuffer = Ref[0];
		SBUtils.sbMove(Buffer, Index, FBuffer, OldLen, Size);
	}

	/**
	 * Starts a run: the user data objects are passed to the OnRead and OnWrite handlers, the state
	 * and buffers are reset and the stream is initialized. The caller then calls dataAvailable
	 * until OnFinish fires.
	 */
	public void process(TObject AReadUserData, TObject AWriteUserData)
	{
		FReadUserData = AReadUserData;
		FWriteUserData = AWriteUserData;
		FState = 0;
		FLastChunk = false;
		FProcessedLength = 0;
		byte[][] Ref = new byte[][] { FBuffer };
		SBUtils.setLength(Ref, 0);
		FBuffer = Ref[0];
		initialize();
	}

	@Override
	public void Destroy()
	{
		byte[][] Ref = new byte[][] { FBuffer };
		SBUtils.releaseArray(Ref);
		FBuffer = Ref[0];
		Ref[0] = FTempBuffer;
		SBUtils.releaseArray(Ref);
		FTempBuffer = Ref[0];
		FTempBufferSize = 0;
		FPassTo = null;
		super.Destroy();
	}

	/** Counts the input bytes processed in the current run (as far as the stream counts them). */
	public long getProcessedLength()
	{
		return FProcessedLength;
	}

	/** Whether packets are written in the old (PGP 2.6) format. */
	public boolean getUseOldPackets()
	{
		return FUseOldPackets;
	}

	public void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
	}

	public void setOnRead(TSBPGPReadEvent Value)
	{
		Value.fpcDeepCopy(FOnRead);
	}

	public void setOnWrite(TSBPGPWriteEvent Value)
	{
		Value.fpcDeepCopy(FOnWrite);
	}

	public void setOnFinish(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnFinish);
	}
}
