/*
 * Reads and writes one PGP packet. load parses an old- or new-format header and its length octets,
 * then gathers the body through the OnRead handler; save frames the body held in FInternalBuffer
 * with a header and sends it through OnWrite. All reads go through doRead, which in blocking mode
 * calls the handler repeatedly until the requested count or end of input, and in async mode calls
 * it once. In async mode load only primes FLoadState and FBytesNeeded, and each dataAvailable call
 * then advances that state machine one step. loadFromStream and saveToStream install handlers
 * bound to a TElPGPStreamIO for one call and restore the previous handlers afterwards.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The protected hooks are called at fixed points. beforeLoad is called from load, beforeSave and
 * saveBodyChunk from save, loadBodyChunk from load and dataAvailable, and isValidType from both
 * parsers. Overriding them changes what is accepted and emitted without touching the framing code.
 */
public class TElPGPEntity extends TObject
{
	/**
	 * True when the parsed header had bit 6 clear. On save, the old format is used only when this
	 * is true and the tag is below 16, because the old header stores the tag in four bits.
	 */
	protected boolean FOldPacket;

	/**
	 * The packet tag. Old headers carry it in bits 5..2 (0..15); new headers carry it in the low
	 * six bits.
	 */
	protected byte FPacketType;

	protected int FPacketSize;

	/**
	 * During load, the body bytes accumulated by loadBodyChunk. During save, scratch space where
	 * the outgoing body is assembled.
	 */
	protected byte[] FBuffer;

	/**
	 * Has two roles. In save it is the body source: saveBodyChunk drains it from the front, and
	 * its length is used in the optional prefix. In async load it collects header and length
	 * octets until FBytesNeeded reaches zero, and is then emptied.
	 */
	protected byte[] FInternalBuffer;

	protected boolean FSavingToStream;

	protected TElStream FStream;

	/**
	 * Passed as the second argument to the read and write handlers. load sets both of these
	 * fields; save sets only the write one.
	 */
	protected TObject FReadUserData;

	protected TObject FWriteUserData;

	/**
	 * Bit 0 suppresses the packet header in save (except for partial-length chunks). Bit 1 enables
	 * the fixed-size prefix. For tag 2, bits 0 and 3 suppress that prefix.
	 */
	protected int FWriteFlags;

	/**
	 * Created once in the constructor and never replaced. Setters copy into them, so a null
	 * method.code means no handler is installed.
	 */
	protected TSBPGPReadEvent FOnRead;

	protected TSBPGPWriteEvent FOnWrite;

	protected TNotifyEvent FOnFinish;

	/**
	 * Selects single-call reads in doRead, and makes load hand parsing over to dataAvailable.
	 */
	protected boolean FAsyncMode;

	/**
	 * Async parser state, compared by ordinal 0..6 in dataAvailable.
	 */
	protected TSBPGPLoadState FLoadState;

	/**
	 * Bytes the current async state still waits for; exposed through getBytesLeft.
	 */
	protected int FBytesNeeded;

	/**
	 * Set true by load once a read handler exists, and false by save.
	 */
	protected boolean FLoading;

	/**
	 * When true, dataAvailable moves to lsUndefSizeChunk instead of lsLastChunk after decoding a
	 * definite length. load does not read it.
	 */
	protected boolean FForceUndefLenProcessing;

	/**
	 * Called by load after the buffers are reset and before any byte is read.
	 */
	protected void beforeLoad()
	{
	}

	/**
	 * Called once the final body bytes have arrived: via loadBodyChunk with the last flag during
	 * blocking loads, and directly from dataAvailable during async loads.
	 */
	protected void bodyLoaded()
	{
	}

	/**
	 * Called by save before any output, so the body source FInternalBuffer starts empty at this
	 * point.
	 */
	protected void beforeSave()
	{
		FPacketSize = 0;
		// SBUtils.setLength takes the array by reference through a one-element holder, so the
		// resized array is read back from ref1[0] into the field. The same pattern recurs
		// throughout the file.
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref, 0);
		byte[][] ref1 = ref;
		ref1[0] = FInternalBuffer;
		SBUtils.setLength(ref1, 0);
		FInternalBuffer = ref1[0];
	}

	/**
	 * Moves up to Size bytes from the front of FInternalBuffer into Buffer[0] and returns the
	 * count. For example, with 20000 bytes pending and Size 16384, the first call returns 16384
	 * with Last false and keeps 3616; the next call returns 3616 with Last true.
	 */
	protected int saveBodyChunk(byte[][] Buffer, int Size, TSBBoolean Last)
	{
		int result = 0;
		byte[] NewBuf = new byte[0];
		result = 0;
		// Using <= means an exact fit also ends the body. An empty FInternalBuffer returns 0 with
		// Last true, which is how the save loops finish on an empty body.
		if ((FInternalBuffer != null ? FInternalBuffer.length : 0) <= Size)
		{
			result = FInternalBuffer != null ? FInternalBuffer.length : 0;
			SBUtils.sbMove(FInternalBuffer, 0, Buffer[0], 0, result);
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref, 0);
			byte[][] ref1 = ref;
			ref1[0] = FInternalBuffer;
			SBUtils.setLength(ref1, 0);
			FInternalBuffer = ref1[0];
			// Last is an in/out flag: assign(...).fpcDeepCopy(Last) writes the value into the
			// caller's object rather than replacing it.
			TSBBoolean.assign(true).fpcDeepCopy(Last);
		}
		else
		{
			SBUtils.sbMove(FInternalBuffer, 0, Buffer[0], 0, Size);
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref, 0);
			byte[][] ref1 = ref;
			ref1[0] = NewBuf;
			// The unsent tail is moved into a fresh array of length old minus Size, which becomes
			// the new FInternalBuffer.
			SBUtils.setLength(ref1, (FInternalBuffer != null ? FInternalBuffer.length : 0) - Size);
			NewBuf = ref1[0];
			SBUtils.sbMove(FInternalBuffer, Size, NewBuf, 0, NewBuf != null ? NewBuf.length : 0);
			FInternalBuffer = NewBuf;
			result = Size;
			TSBBoolean.assign(false).fpcDeepCopy(Last);
		}
		return result;
	}

	/**
	 * Appends Buffer to FBuffer by reallocating it to OldSize plus the chunk length, so FBuffer
	 * ends up holding every chunk in arrival order. bodyLoaded runs after the append so it sees
	 * the complete body.
	 */
	protected void loadBodyChunk(byte[] Buffer, boolean ALastChunk)
	{
		int OldSize = 0;
		OldSize = FBuffer != null ? FBuffer.length : 0;
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref, 0);
		byte[][] ref1 = ref;
		ref1[0] = FBuffer;
		SBUtils.setLength(ref1, OldSize + (Buffer != null ? Buffer.length : 0));
		FBuffer = ref1[0];
		SBUtils.sbMove(Buffer, 0, FBuffer, OldSize, Buffer != null ? Buffer.length : 0);
		if (ALastChunk)
			bodyLoaded();
	}

	/**
	 * Decides whether a decoded tag is accepted. load and dataAvailable raise
	 * EElPGPInvalidPacketTypeException when it returns false.
	 */
	protected boolean isValidType(byte Value)
	{
		short PacketType = (short)(Value & 0xff);
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * Fills Buffer[0] with up to MaxSize bytes from the OnRead handler and reports the count in
	 * Written[0] and end of input in Last.
	 */
	protected final void doRead(byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		byte[] TmpBuf = new byte[0];
		int Ptr = 0;
		int Read = 0;
		try
		{
			Written[0] = 0;
			// In blocking mode the handler is called until MaxSize bytes have arrived or it sets
			// Last. In async mode it is called exactly once.
			if (!getAsyncMode())
			{
				if (((TSBPGPReadEvent)FOnRead).method.code != null)
				{
					Ptr = 0;
					byte[][] ref = new byte[1][];
					system.fpc_initialize_array_dynarr(ref, 0);
					byte[][] ref1 = ref;
					ref1[0] = TmpBuf;
					SBUtils.setLength(ref1, MaxSize);
					TmpBuf = ref1[0];
					boolean cond;
					// Last is reset before each call so that only the current call decides end of
					// input. Each call may return fewer bytes than asked, and the shortfall is
					// requested again.
					do 
					{
						Read = 0;
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						TSBPGPReadEvent event = (TSBPGPReadEvent)FOnRead;
						TObject userData = FReadUserData;
						byte[][] ref2 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref2, 0);
						byte[][] ref3 = ref2;
						ref3[0] = TmpBuf;
						int[] countRef = new int[1];
						countRef[0] = Read;
						event.invoke(this, userData, ref3, MaxSize, countRef, Last);
						TmpBuf = ref3[0];
						Read = countRef[0];
						// Data is copied to Buffer[0] at offset Ptr, so the caller's array must
						// hold at least the original MaxSize bytes.
						SBUtils.sbMove(TmpBuf, 0, Buffer[0], Ptr, Read);
						Ptr += Read;
						MaxSize -= Read;
						Written[0] += Read;
						if (MaxSize > 0)
						cond = false;
						else
							cond = true;
					}
					while (!TSBBoolean.or(Last, cond));
					return;
				}
				else
				{
					// Without a handler, the read reports end of input with zero bytes. In load
					// this turns into an invalid-packet exception.
					TSBBoolean.assign(true).fpcDeepCopy(Last);
					return;
				}
			}
			else
			{
				if (((TSBPGPReadEvent)FOnRead).method.code == null)
				{
					TSBBoolean.assign(true).fpcDeepCopy(Last);
				}
				else
				{
					// Async mode reads straight into the caller's array. The handler may replace
					// that array, so the reference is written back, and it may return fewer than
					// MaxSize bytes.
					TSBPGPReadEvent event = (TSBPGPReadEvent)FOnRead;
					TObject userData = FReadUserData;
					byte[][] ref = new byte[1][];
					system.fpc_initialize_array_dynarr(ref, 0);
					byte[][] ref1 = ref;
					ref1[0] = Buffer[0];
					int[] countRef = new int[1];
					countRef[0] = Written[0];
					event.invoke(this, userData, ref1, MaxSize, countRef, Last);
					Buffer[0] = ref1[0];
					Written[0] = countRef[0];
				}
				return;
			}
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref, 0);
			byte[][] ref1 = ref;
			ref1[0] = TmpBuf;
			SBUtils.releaseArray(ref1);
			TmpBuf = ref1[0];
		}
	}

	/**
	 * Without a handler the bytes are dropped and no error is raised.
	 */
	protected final void doWrite(byte[] Buffer, int Index, int Size)
	{
		if (((TSBPGPWriteEvent)FOnWrite).method.code != null)
			((TSBPGPWriteEvent)FOnWrite).invoke(this, FWriteUserData, Buffer, Index, Size);
	}

	/**
	 * The three event holders are created here, so later code can test method.code without null
	 * checks.
	 */
	public TElPGPEntity()
	{
		TElPGPEntity entity = this;
		entity.FOnRead = new TSBPGPReadEvent();
		entity.FOnWrite = new TSBPGPWriteEvent();
		entity.FOnFinish = new TNotifyEvent();
		FOldPacket = false;
		FWriteFlags = 0;
		FAsyncMode = false;
		FPacketType = 0;
		FForceUndefLenProcessing = false;
	}

	/**
	 * Releases both buffers and drops the stream and user-data references before the base class
	 * teardown.
	 */
	@Override
	public void Destroy()
	{
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref, 0);
		byte[][] ref1 = ref;
		ref1[0] = FBuffer;
		SBUtils.releaseArray(ref1);
		FBuffer = ref1[0];
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2, 0);
		byte[][] ref3 = ref2;
		ref3[0] = FInternalBuffer;
		SBUtils.releaseArray(ref3);
		FInternalBuffer = ref3[0];
		FStream = null;
		FReadUserData = null;
		FWriteUserData = null;
		super.Destroy();
	}

	/**
	 * Transfers only the old-format flag, tag, size and both buffers (through SBUtils.cloneArray).
	 * Handlers, write flags and async state stay as they were.
	 */
	public void assign(TObject Source)
	{
		if (!(Source instanceof TElPGPEntity))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		else
		{
			FOldPacket = ((TElPGPEntity)Source).FOldPacket;
			FPacketType = (byte)(((TElPGPEntity)Source).FPacketType & 0xff);
			FPacketSize = ((TElPGPEntity)Source).FPacketSize;
			FInternalBuffer = SBUtils.cloneArray(((TElPGPEntity)Source).FInternalBuffer);
			FBuffer = SBUtils.cloneArray(((TElPGPEntity)Source).FBuffer);
		}
	}

	/**
	 * Delegates to Dest.assign, so an override of assign on the destination's class is the one
	 * that runs.
	 */
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPEntity))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		else
			((TElPGPEntity)Dest).assign(this);
	}

	/**
	 * Parses one packet. In blocking mode the whole header and body are read before returning; in
	 * async mode only the parser state is primed.
	 */
	public final void load(TObject AReadUserData, TObject AWriteUserData)
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		byte[] TempBuf = new byte[0];
		int Size = 0;
		int Written = 0;
		boolean LastChunk = false;
		short Tp = 0;
		short SizeFlag = 0;
		try
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref, 0);
			byte[][] ref1 = ref;
			ref1[0] = TempBuf;
			SBUtils.setLength(ref1, 4);
			TempBuf = ref1[0];
			// Without a read handler it returns before FLoading or the user data are set.
			if (((TSBPGPReadEvent)FOnRead).method.code == null)
				return;
			FLoading = true;
			FReadUserData = AReadUserData;
			FWriteUserData = AWriteUserData;
			// A fresh empty FBuffer keeps the body of a previous load from being appended to.
			FBuffer = new byte[0];
			beforeLoad();
			// Async setup: one header byte is needed in the first state, and FInternalBuffer is
			// cleared to collect it. dataAvailable does the rest.
			if (FAsyncMode)
			{
				FLoadState = TSBPGPLoadState.lsHeader;
				FBytesNeeded = 1;
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2, 0);
				byte[][] ref3 = ref2;
				ref3[0] = FInternalBuffer;
				SBUtils.setLength(ref3, 0);
				FInternalBuffer = ref3[0];
				return;
			}
			else
			{
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2, 0);
				byte[][] ref3 = ref2;
				ref3[0] = Buffer;
				// The 64 KiB Buffer is header scratch at indices 0..5 and also the body read
				// buffer. TempBuf's four bytes hold the longest length field.
				SBUtils.setLength(ref3, 65536);
				Buffer = ref3[0];
				Written = 0;
				TSBBoolean.assign(false).fpcDeepCopy(Last);
				byte[][] ref4 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref4, 0);
				byte[][] ref5 = ref4;
				ref5[0] = TempBuf;
				int[] countRef = new int[1];
				countRef[0] = Written;
				doRead(ref5, 1, countRef, Last);
				TempBuf = ref5[0];
				Written = countRef[0];
				Buffer[0] = (byte)(TempBuf[0] & 0xff);
				boolean cond;
				if (Written >= 1)
				cond = false;
				else
					cond = true;
				// Getting no byte, or end of input signalled on the header byte itself, raises an
				// invalid-packet exception.
				if (TSBBoolean.or(cond, Last))
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
				// Bit 7 of the header byte must be set.
				if (((Buffer[0] & 0xff & 0x80 & 0xff) == 0))
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
				// Bits 7 and 6 both set (0xC0) mark the new format. For example, 0x99 gives 0x80,
				// so it is old format with tag (0x99 & 0x3F) >>> 2 = 6 and size flag 0x99 & 3 = 1.
				if (((Buffer[0] & 0xff & 0xc0 & 0xff) != 192))
				{
					FOldPacket = true;
					Tp = (short)((Buffer[0] & 0xff & ~0xc0) >>> 2 & 0xff);
					if (!isValidType((byte)Tp))
					throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
					FPacketType = (byte)Tp;
					// Size flag 0 means one length octet, 1 means two, 2 means four, and 3 means
					// no length octets; the last is marked Size = -1 and the body is read until
					// end of input.
					SizeFlag = (short)((short)((short)(Buffer[0] & 0xff) & 3) & 0xff);
					if (SizeFlag != 0)
					{
						if (SizeFlag != 1)
						{
							if (SizeFlag != 2)
							Size = -1;
							else
							{
								Written = 0;
								byte[][] ref6 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref6, 0);
								byte[][] ref7 = ref6;
								ref7[0] = TempBuf;
								int[] countRef1 = new int[1];
								countRef1[0] = Written;
								doRead(ref7, 4, countRef1, Last);
								TempBuf = ref7[0];
								Written = countRef1[0];
								Buffer[1] = (byte)(TempBuf[0] & 0xff);
								Buffer[2] = (byte)(TempBuf[1] & 0xff);
								Buffer[3] = (byte)(TempBuf[2] & 0xff);
								Buffer[4] = (byte)(TempBuf[3] & 0xff);
								boolean cond1;
								if (Written >= 4)
								cond1 = false;
								else
									cond1 = true;
								if (TSBBoolean.or(cond1, Last))
								throw new EElPGPInvalidPacketException("Invalid PGP packet");
								// Big-endian four-octet length; for example, 00 01 00 00 gives
								// 65536.
								int shift1 = (Buffer[2] & 0xff) << 16;
								int shift2 = (Buffer[1] & 0xff) << 24 | shift1;
								int shift3 = (Buffer[3] & 0xff) << 8 | shift2;
								Size = Buffer[4] & 0xff | shift3;
							}
						}
						else
						{
							Written = 0;
							byte[][] ref6 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref6, 0);
							byte[][] ref7 = ref6;
							ref7[0] = TempBuf;
							int[] countRef1 = new int[1];
							countRef1[0] = Written;
							doRead(ref7, 2, countRef1, Last);
							TempBuf = ref7[0];
							Written = countRef1[0];
							Buffer[1] = (byte)(TempBuf[0] & 0xff);
							Buffer[2] = (byte)(TempBuf[1] & 0xff);
							boolean cond1;
							if (Written >= 2)
							cond1 = false;
							else
								cond1 = true;
							if (TSBBoolean.or(cond1, Last))
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
							// Big-endian two-octet length; for example, 0x01 0x2C gives 300.
							int shift1 = (Buffer[1] & 0xff) << 8;
							Size = Buffer[2] & 0xff | shift1;
						}
					}
					else
					{
						Written = 0;
						byte[][] ref6 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref6, 0);
						byte[][] ref7 = ref6;
						ref7[0] = TempBuf;
						int[] countRef1 = new int[1];
						countRef1[0] = Written;
						doRead(ref7, 1, countRef1, Last);
						TempBuf = ref7[0];
						Written = countRef1[0];
						Buffer[1] = (byte)(TempBuf[0] & 0xff);
						boolean cond1;
						if (Written >= 1)
						cond1 = false;
						else
							cond1 = true;
						if (TSBBoolean.or(cond1, Last))
						throw new EElPGPInvalidPacketException("Invalid PGP packet");
						Size = Buffer[1] & 0xff;
					}
					// Definite length: the body is read in pieces of at most 64 KiB until Size
					// reaches zero.
					if (Size != -1)
					{
						do 
						{
							{
								// The previous pass trimmed Buffer to the bytes it received, so it
								// is expanded back before the next read.
								if ((Buffer != null ? Buffer.length : 0) != 65536)
								{
									byte[][] ref6 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref6, 0);
									byte[][] ref7 = ref6;
									ref7[0] = Buffer;
									SBUtils.setLength(ref7, 65536);
									Buffer = ref7[0];
								}
								byte[][] ref8 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref8, 0);
								byte[][] ref9 = ref8;
								ref9[0] = Buffer;
								int chunkMax1 = (int)SBUtils.min(Size, 65536L);
								int[] countRef2 = new int[1];
								countRef2[0] = Written;
								doRead(ref9, chunkMax1, countRef2, Last);
								Buffer = ref9[0];
								Written = countRef2[0];
								byte[][] ref10 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref10, 0);
								byte[][] ref11 = ref10;
								ref11[0] = Buffer;
								// Trimming to Written makes loadBodyChunk append exactly the bytes
								// received.
								SBUtils.setLength(ref11, Written);
								Buffer = ref11[0];
								// When this read finishes the body, Last is forced true so that
								// loadBodyChunk calls bodyLoaded even if the handler did not
								// report end of input.
								if (Size == Written)
								TSBBoolean.assign(true).fpcDeepCopy(Last);
								loadBodyChunk(Buffer, TSBBoolean.assign(Last));
								Size -= Written;
								boolean cond1;
								if (Size > 0)
								cond1 = false;
								else
									cond1 = true;
								// The loop repeats while bytes remain and input has not ended.
								if (!TSBBoolean.or(Last, cond1))
								continue;
								boolean cond2;
								if (Size <= 0)
								cond2 = false;
								else
									cond2 = true;
								// End of input with bytes still owed means the body is truncated.
								if (TSBBoolean.and(Last, cond2))
								throw new EElPGPInvalidPacketException("Unexpected end of packet");
								break;
							}
						}
						while (true);
					}
					else
					{
						// Indeterminate length: every read, including the one that raises Last, is
						// appended, and bodyLoaded fires on that last one.
						do 
						{
							{
								if ((Buffer != null ? Buffer.length : 0) != 65536)
								{
									byte[][] ref6 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref6, 0);
									byte[][] ref7 = ref6;
									ref7[0] = Buffer;
									SBUtils.setLength(ref7, 65536);
									Buffer = ref7[0];
								}
								byte[][] ref8 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref8, 0);
								byte[][] ref9 = ref8;
								ref9[0] = Buffer;
								int chunkMax1 = 65536;
								int[] countRef2 = new int[1];
								countRef2[0] = Written;
								doRead(ref9, chunkMax1, countRef2, Last);
								Buffer = ref9[0];
								Written = countRef2[0];
								byte[][] ref10 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref10, 0);
								byte[][] ref11 = ref10;
								ref11[0] = Buffer;
								SBUtils.setLength(ref11, Written);
								Buffer = ref11[0];
								loadBodyChunk(Buffer, TSBBoolean.assign(Last));
							}
						}
						while (!TSBBoolean.assign(Last));
					}
				}
				else
				{
					// New format: the tag is the low six bits, and the body comes as one or more
					// chunks, each preceded by a length field.
					FOldPacket = false;
					Tp = (short)((short)((short)(Buffer[0] & 0xff) & 0x3f) & 0xff);
					if (!isValidType((byte)Tp))
					throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
					FPacketType = (byte)Tp;
					LastChunk = false;
					// Each pass reads one length field and its chunk. LastChunk becomes true after
					// any length field that is not a partial chunk.
					while (!LastChunk)
					{
						Written = 0;
						byte[][] ref12 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref12, 0);
						byte[][] ref13 = ref12;
						ref13[0] = TempBuf;
						int[] countRef3 = new int[1];
						countRef3[0] = Written;
						doRead(ref13, 1, countRef3, Last);
						TempBuf = ref13[0];
						Written = countRef3[0];
						Buffer[1] = (byte)(TempBuf[0] & 0xff);
						boolean cond2;
						if (Written >= 1)
						cond2 = false;
						else
							cond2 = true;
						if (TSBBoolean.or(cond2, Last))
						throw new EElPGPInvalidPacketException("Invalid PGP packet");
						// Octet ranges: below 192 is a one-octet length; 192..223 starts a
						// two-octet length; 224..254 is a partial chunk; 255 is followed by four
						// length octets.
						if (((Buffer[1] & 0xff) >= 192))
						{
							int i1 = Buffer[1] & 0xff;
							if (!(((i1 >= 192 & i1 < 224))))
							{
								if (((Buffer[1] & 0xff) != 255))
								{
									// A partial chunk has length 1 << (octet & 0x1F). For example,
									// 0xED gives 1 << 13 = 8192, the form save emits.
									Size = 1 << (short)((short)(Buffer[1] & 0xff) & 0x1f);
									LastChunk = false;
								}
								else
								{
									// The four-octet length goes into Buffer[2..5] because
									// Buffer[1] still holds the 255 marker.
									Written = 0;
									byte[][] ref14 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref14, 0);
									byte[][] ref15 = ref14;
									ref15[0] = TempBuf;
									int[] countRef4 = new int[1];
									countRef4[0] = Written;
									doRead(ref15, 4, countRef4, Last);
									TempBuf = ref15[0];
									Written = countRef4[0];
									Buffer[2] = (byte)(TempBuf[0] & 0xff);
									Buffer[3] = (byte)(TempBuf[1] & 0xff);
									Buffer[4] = (byte)(TempBuf[2] & 0xff);
									Buffer[5] = (byte)(TempBuf[3] & 0xff);
									boolean cond3;
									if (Written >= 4)
									cond3 = false;
									else
										cond3 = true;
									if (TSBBoolean.or(cond3, Last))
									throw new EElPGPInvalidPacketException("Invalid PGP packet");
									int shift1 = (Buffer[3] & 0xff) << 16;
									int shift2 = (Buffer[2] & 0xff) << 24 | shift1;
									int shift3 = (Buffer[4] & 0xff) << 8 | shift2;
									Size = Buffer[5] & 0xff | shift3;
									LastChunk = true;
								}
							}
							else
							{
								Written = 0;
								byte[][] ref14 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref14, 0);
								byte[][] ref15 = ref14;
								ref15[0] = TempBuf;
								int[] countRef4 = new int[1];
								countRef4[0] = Written;
								doRead(ref15, 1, countRef4, Last);
								TempBuf = ref15[0];
								Written = countRef4[0];
								Buffer[2] = (byte)(TempBuf[0] & 0xff);
								boolean cond3;
								if (Written >= 1)
								cond3 = false;
								else
									cond3 = true;
								if (TSBBoolean.or(cond3, Last))
								throw new EElPGPInvalidPacketException("Invalid PGP packet");
								// For example, octets 0xC3 0x28 give ((195 - 192) << 8) + 40 + 192
								// = 1000.
								int shift1 = ((Buffer[1] & 0xff) - 192) << 8;
								Size = (Buffer[2] & 0xff) + shift1 + 192;
								LastChunk = true;
							}
						}
						else
						{
							Size = Buffer[1] & 0xff;
							LastChunk = true;
						}
						do 
						{
							{
								if ((Buffer != null ? Buffer.length : 0) != 65536)
								{
									byte[][] ref16 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref16, 0);
									byte[][] ref17 = ref16;
									ref17[0] = Buffer;
									SBUtils.setLength(ref17, 65536);
									Buffer = ref17[0];
								}
								byte[][] ref18 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref18, 0);
								byte[][] ref19 = ref18;
								ref19[0] = Buffer;
								int chunkMax1 = (int)SBUtils.min(Size, 65536L);
								int[] countRef5 = new int[1];
								countRef5[0] = Written;
								doRead(ref19, chunkMax1, countRef5, Last);
								Buffer = ref19[0];
								Written = countRef5[0];
								byte[][] ref20 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref20, 0);
								byte[][] ref21 = ref20;
								ref21[0] = Buffer;
								SBUtils.setLength(ref21, Written);
								Buffer = ref21[0];
								// bodyLoaded fires only on the read that consumes the rest of the
								// final, non-partial chunk. Partial chunks and earlier pieces pass
								// false.
								loadBodyChunk(Buffer, LastChunk && Written == Size);
								Size -= Written;
								boolean cond4;
								if (Size > 0)
								cond4 = false;
								else
									cond4 = true;
								if (!TSBBoolean.or(Last, cond4))
								continue;
								boolean cond5;
								if (Size <= 0)
								cond5 = false;
								else
									cond5 = true;
								if (TSBBoolean.and(Last, cond5))
								throw new EElPGPInvalidPacketException("Unexpected end of packet");
								break;
							}
						}
						while (true);
					}
				}
			}
		}
		finally
		{
			byte[][] ref22 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref22, 0);
			byte[][] ref23 = ref22;
			ref23[0] = Buffer;
			SBUtils.releaseArray(ref23);
			Buffer = ref23[0];
			byte[][] ref24 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref24, 0);
			byte[][] ref25 = ref24;
			ref25[0] = TempBuf;
			SBUtils.releaseArray(ref25);
			TempBuf = ref25[0];
		}
	}

	/**
	 * Writes an optional prefix and then the packet in one of three layouts: new format with one
	 * length, new format with 8192-byte partial chunks for tags 8, 9 and 11, or old format.
	 */
	public void save(TObject AReadUserData, TObject AWriteUserData)
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buf = new byte[0];
		byte[] TmpBuf = new byte[0];
		int Size = 0;
		int PartSize = 0;
		int BufSize = 0;
		int SizeFlag = 0;
		int BodySize = 0;
		try
		{
			FLoading = false;
			FWriteUserData = AWriteUserData;
			FLoadState = TSBPGPLoadState.lsChunk;
			beforeSave();
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref, 0);
			byte[][] ref1 = ref;
			ref1[0] = TmpBuf;
			SBUtils.setLength(ref1, 16384);
			TmpBuf = ref1[0];
			byte[][] ref2 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref2, 0);
			byte[][] ref3 = ref2;
			ref3[0] = FBuffer;
			SBUtils.setLength(ref3, 0);
			FBuffer = ref3[0];
			byte[][] ref4 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref4, 0);
			byte[][] ref5 = ref4;
			ref5[0] = Buf;
			// Six bytes fit the largest header: a tag octet plus 0xFF and four length octets.
			SBUtils.setLength(ref5, 6);
			Buf = ref5[0];
			Size = 0;
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			// Extra fixed-size header for certain packet types, written before the packet itself
			if ((getWriteFlags() & 3 ^ 0x80000000) > -2147483647)
			{
				// This runs only when write-flag bit 1 is set, since ((flags & 3) ^ 0x80000000) >
				// -2147483647 is an unsigned test that is true for 2 and 3. Tags 5, 6, 7 and 14
				// get 0x99 plus two length octets. Tag 2 gets 0x88 plus four (unless flag bit 0 or
				// 3 is set). Tag 13 gets 0xB4 and tag 17 gets 0xD1, each plus four. Other tags get
				// no prefix.
				BodySize = FInternalBuffer != null ? FInternalBuffer.length : 0;
				int type = FPacketType & 0xff;
				if (type >= 2)
				{
					int type1 = type;
					int type2 = (type - 2) & 0xff;
					if (type1 != 2)
					{
						int type3 = type2;
						int type4 = (type2 - 3) & 0xff;
						if (type3 >= 3)
						{
							int type5 = type4;
							int type6 = (type4 - 2) & 0xff;
							if (type5 > 2)
							{
								int type7 = type6;
								int type8 = (type6 - 6) & 0xff;
								if (type7 == 6)
								{
									Buf[0] = (byte)(0xb4 & 0xff);
									Buf[1] = (byte)(BodySize >>> 24 & 0xff);
									Buf[2] = (byte)(BodySize >>> 16 & 0xff);
									Buf[3] = (byte)(BodySize >>> 8 & 0xff);
									Buf[4] = (byte)(BodySize & 0xff);
									doWrite(Buf, 0, 5);
								}
								else
								{
									int type9 = type8;
									int type10 = (type8 - 1) & 0xff;
									if (type9 != 1)
									{
										int type11 = type10;
										int type12 = (type10 - 3) & 0xff;
										if (type11 == 3)
										{
											Buf[0] = (byte)(0xd1 & 0xff);
											Buf[1] = (byte)(BodySize >>> 24 & 0xff);
											Buf[2] = (byte)(BodySize >>> 16 & 0xff);
											Buf[3] = (byte)(BodySize >>> 8 & 0xff);
											Buf[4] = (byte)(BodySize & 0xff);
											doWrite(Buf, 0, 5);
										}
									}
									else
									{
										Buf[0] = (byte)(0x99 & 0xff);
										Buf[1] = (byte)(BodySize >>> 8 & 0xff);
										Buf[2] = (byte)(BodySize & 0xff);
										doWrite(Buf, 0, 3);
									}
								}
							}
							else
							{
								Buf[0] = (byte)(0x99 & 0xff);
								Buf[1] = (byte)(BodySize >>> 8 & 0xff);
								Buf[2] = (byte)(BodySize & 0xff);
								doWrite(Buf, 0, 3);
							}
						}
					}
					else if (((FWriteFlags & 9) == 0))
					{
						Buf[0] = (byte)(0x88 & 0xff);
						Buf[1] = (byte)(BodySize >>> 24 & 0xff);
						Buf[2] = (byte)(BodySize >>> 16 & 0xff);
						Buf[3] = (byte)(BodySize >>> 8 & 0xff);
						Buf[4] = (byte)(BodySize & 0xff);
						doWrite(Buf, 0, 5);
					}
				}
			}
			// The new format is also used for old packets whose tag is 16 or more, because four
			// tag bits cannot carry those tags.
			if (!this.FOldPacket || (FPacketType & 0xff) >= 16)
			{
				int typeOffset = (FPacketType & 0xff) - 8;
				// Packet types 8, 9 and 11 are written with partial body lengths
				if ((typeOffset ^ 0x80000000) >= -2147483646 && typeOffset != 3)
				{
					// Whole-body path: the body is drained into FBuffer in 16 KiB steps so its
					// total length is known before the single header is written.
					TSBBoolean.assign(false).fpcDeepCopy(Last);
					byte[][] ref6 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref6, 0);
					byte[][] ref7 = ref6;
					ref7[0] = TmpBuf;
					SBUtils.setLength(ref7, 16384);
					TmpBuf = ref7[0];
					do 
					{
						{
							byte[][] ref12 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref12, 0);
							byte[][] ref13 = ref12;
							ref13[0] = TmpBuf;
							int chunk = saveBodyChunk(ref13, 16384, Last);
							TmpBuf = ref13[0];
							PartSize = chunk;
							byte[][] ref14 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref14, 0);
							byte[][] ref15 = ref14;
							ref15[0] = FBuffer;
							SBUtils.setLength(ref15, PartSize + (FBuffer != null ? FBuffer.length : 0));
							FBuffer = ref15[0];
							// Each drained part is appended at the end of the grown FBuffer, after
							// the bytes gathered so far.
							SBUtils.sbMove(TmpBuf, 0, FBuffer, (FBuffer != null ? FBuffer.length : 0) - PartSize, PartSize);
							Size += PartSize;
						}
					}
					while (!TSBBoolean.assign(Last));
					// With flag bit 0 set, only the body is written.
					if ((getWriteFlags() & 1) == 0)
					{
						Buf[0] = (byte)(((FPacketType & 0xff) | 0xc0) & 0xff);
						// Length encoding: below 192 takes one octet; 192..8383 takes two; 8384
						// and above takes 0xFF plus four big-endian octets.
						if (Size >= 192)
						{
							if (Size >= 8384)
							{
								Buf[1] = -1;
								Buf[2] = (byte)(Size >>> 24 & 0xff);
								Buf[3] = (byte)(Size >>> 16 & 0xff);
								Buf[4] = (byte)(Size >>> 8 & 0xff);
								Buf[5] = (byte)(Size & 0xff);
								BufSize = 6;
							}
							else
							{
								// For example, Size 1000 gives 808, which is written as (3 | 0xC0)
								// = 0xC3 and then 808 & 0xFF = 0x28.
								Buf[1] = (byte)((((Size - 192 >>> 8 & 0xff) | 0xc0) & 0xff));
								Buf[2] = (byte)(Size - 192 & 0xff);
								BufSize = 3;
							}
						}
						else
						{
							Buf[1] = (byte)(Size & 0xff);
							BufSize = 2;
						}
						doWrite(Buf, 0, BufSize);
					}
					doWrite(FBuffer, 0, Size);
					return;
				}
				// Partial path for tags 8, 9 and 11: FBuffer is reused as a fixed 8192-byte window
				// for each chunk.
				byte[][] ref8 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref8, 0);
				byte[][] ref9 = ref8;
				ref9[0] = FBuffer;
				SBUtils.setLength(ref9, 8192);
				FBuffer = ref9[0];
				do 
				{
					{
						byte[][] ref10 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref10, 0);
						byte[][] ref11 = ref10;
						ref11[0] = FBuffer;
						// saveBodyChunk returns exactly 8192 until the remainder fits, so every
						// non-final chunk is full size.
						int chunk = saveBodyChunk(ref11, 8192, Last);
						FBuffer = ref11[0];
						Size = chunk;
						// The final chunk, possibly 0 bytes, gets a definite length so the reader
						// knows the body ends there.
						if (!TSBBoolean.not(Last))
						{
							Buf[0] = (byte)(((FPacketType & 0xff) | 0xc0) & 0xff);
							if (Size >= 192)
							{
								if (Size >= 8384)
								{
									Buf[1] = -1;
									Buf[2] = (byte)(Size >>> 24 & 0xff);
									Buf[3] = (byte)(Size >>> 16 & 0xff);
									Buf[4] = (byte)(Size >>> 8 & 0xff);
									Buf[5] = (byte)(Size & 0xff);
									BufSize = 6;
								}
								else
								{
									Buf[1] = (byte)((((Size - 192 >>> 8 & 0xff) | 0xc0) & 0xff));
									Buf[2] = (byte)(Size - 192 & 0xff);
									BufSize = 3;
								}
							}
							else
							{
								Buf[1] = (byte)(Size & 0xff);
								BufSize = 2;
							}
							doWrite(Buf, 0, BufSize);
							doWrite(FBuffer, 0, Size);
						}
						else
						{
							Buf[0] = (byte)(((FPacketType & 0xff) | 0xc0) & 0xff);
							// -19 is 0xED, which load decodes as 1 << (0xED & 0x1F) = 8192,
							// matching the bytes written after it. Write-flag bit 0 is not
							// consulted in this path.
							Buf[1] = -19;
							doWrite(Buf, 0, 2);
							doWrite(FBuffer, 0, 8192);
						}
					}
				}
				while (!TSBBoolean.assign(Last));
				return;
			}
			// Old-format path: the whole body is collected first, because the length-of-length
			// bits in the header byte depend on the total size.
			do 
			{
				{
					byte[][] ref12 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref12, 0);
					byte[][] ref13 = ref12;
					ref13[0] = TmpBuf;
					int chunk = saveBodyChunk(ref13, 16384, Last);
					TmpBuf = ref13[0];
					PartSize = chunk;
					byte[][] ref14 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref14, 0);
					byte[][] ref15 = ref14;
					ref15[0] = FBuffer;
					SBUtils.setLength(ref15, PartSize + (FBuffer != null ? FBuffer.length : 0));
					FBuffer = ref15[0];
					SBUtils.sbMove(TmpBuf, 0, FBuffer, (FBuffer != null ? FBuffer.length : 0) - PartSize, PartSize);
				}
			}
			while (!TSBBoolean.assign(Last));
			Size = FBuffer != null ? FBuffer.length : 0;
			if ((getWriteFlags() & 1) == 0)
			{
				// Minimal length field size for old-format headers: 2 = at least two octets, 1 = default
				SizeFlag = -1;
				// Tags 2, 5 and 6 set SizeFlag 2, which forces at least two length octets; tags 12
				// and 13 set 1. Only values of 2 or more change the choice below, so 1 and -1
				// behave the same.
				int type1 = FPacketType & 0xff;
				if (type1 >= 2)
				{
					int type2 = type1;
					int type3 = (type1 - 2) & 0xff;
					if (type2 != 2)
					{
						int type4 = type3;
						int type5 = (type3 - 3) & 0xff;
						if (type4 >= 3)
						{
							int type6 = type5;
							int type7 = (type5 - 1) & 0xff;
							if (type6 > 1)
							{
								int type8 = type7;
								int type9 = (type7 - 6) & 0xff;
								if (type8 >= 6)
								{
									int type10 = type9;
									int type11 = (type9 - 1) & 0xff;
									if (type10 <= 1)
										SizeFlag = 1;
								}
							}
							else
								SizeFlag = 2;
						}
					}
					else
						SizeFlag = 2;
				}
				// For example, tag 6 with Size 100 gives header (6 << 2) | 0x80 = 0x98. Because
				// SizeFlag is 2 this becomes 0x99, followed by 0x00 0x64.
				Buf[0] = (byte)((((FPacketType & 0xff) << 2) | 0x80) & 0xff);
				if (Size >= 256 || SizeFlag >= 2)
				{
					// Sizes of 65536 and up use four big-endian octets with header bits 2; the
					// two-octet form uses bits 1.
					if (Size >= 65536 || SizeFlag >= 4)
					{
						BufSize = 5;
						Buf[0] = (byte)(((Buf[0] & 0xff) | 2) & 0xff);
						Buf[1] = (byte)(Size >>> 24 & 0xff);
						Buf[2] = (byte)(Size >>> 16 & 0xff);
						Buf[3] = (byte)(Size >>> 8 & 0xff);
						Buf[4] = (byte)(Size & 0xff);
					}
					else
					{
						BufSize = 3;
						Buf[0] = (byte)(((Buf[0] & 0xff) | 1) & 0xff);
						Buf[1] = (byte)(Size >>> 8 & 0xff);
						Buf[2] = (byte)(Size & 0xff);
					}
				}
				else
				{
					BufSize = 2;
					Buf[1] = (byte)(Size & 0xff);
				}
				doWrite(Buf, 0, BufSize);
			}
			// The body is written even when the header was suppressed, and FBuffer is then
			// emptied.
			doWrite(FBuffer, 0, Size);
			byte[][] ref16 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref16, 0);
			byte[][] ref17 = ref16;
			ref17[0] = FBuffer;
			SBUtils.setLength(ref17, 0);
			FBuffer = ref17[0];
			return;
		}
		finally
		{
			byte[][] ref18 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref18, 0);
			byte[][] ref19 = ref18;
			ref19[0] = Buf;
			SBUtils.releaseArray(ref19);
			Buf = ref19[0];
			byte[][] ref20 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref20, 0);
			byte[][] ref21 = ref20;
			ref21[0] = TmpBuf;
			SBUtils.releaseArray(ref21);
			TmpBuf = ref21[0];
		}
	}

	/**
	 * Advances the async parser by one step and does nothing unless async mode is on. The caller
	 * must keep calling it as data arrives, until the state reaches ordinal 6 and OnFinish fires.
	 */
	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		byte[] TmpBuf = new byte[0];
		int OldSize = 0;
		int Written = 0;
		short Tp = 0;
		if (FAsyncMode)
		{
			try
			{
				Written = 0;
				TSBBoolean.assign(false).fpcDeepCopy(Last);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref, 0);
				byte[][] ref1 = ref;
				ref1[0] = Buffer;
				SBUtils.setLength(ref1, 65536);
				Buffer = ref1[0];
				// Work happens when bytes are still owed (the unsigned test means FBytesNeeded !=
				// 0) and the state is not ordinal 6, or in ordinals 4 and 5 even when nothing is
				// owed, so that a zero-length last chunk can finish.
				if (((FBytesNeeded ^ 0x80000000) > Integer.MIN_VALUE & FLoadState.fpcOrdinal() != 6) || (FLoadState.fpcOrdinal() == 4) || (FLoadState.fpcOrdinal() == 5))
				{
					int fpcOrdinal = FLoadState.fpcOrdinal();
					if (fpcOrdinal != 3 && fpcOrdinal != 5)
					{
						if (FLoadState.fpcOrdinal() != 4)
						{
							// Header and length octets (ordinals 0, 1 and 2) are appended to
							// FInternalBuffer. FBytesNeeded drops by the count received, so a
							// short read resumes on the next call.
							OldSize = FInternalBuffer != null ? FInternalBuffer.length : 0;
							byte[][] ref2 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref2, 0);
							byte[][] ref3 = ref2;
							ref3[0] = TmpBuf;
							SBUtils.setLength(ref3, FBytesNeeded);
							TmpBuf = ref3[0];
							byte[][] ref4 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref4, 0);
							byte[][] ref5 = ref4;
							ref5[0] = TmpBuf;
							int chunkMax = FBytesNeeded;
							int[] countRef = new int[1];
							countRef[0] = Written;
							doRead(ref5, chunkMax, countRef, Last);
							TmpBuf = ref5[0];
							Written = countRef[0];
							byte[][] ref6 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref6, 0);
							byte[][] ref7 = ref6;
							ref7[0] = FInternalBuffer;
							SBUtils.setLength(ref7, OldSize + Written);
							FInternalBuffer = ref7[0];
							FBytesNeeded -= Written;
							SBUtils.sbMove(TmpBuf, 0, FInternalBuffer, OldSize, Written);
						}
						else
						{
							// Ordinal 4 reads up to 64 KiB per call with no length and finishes
							// when the handler raises Last.
							TSBBoolean.assign(false).fpcDeepCopy(Last);
							byte[][] ref8 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref8, 0);
							byte[][] ref9 = ref8;
							ref9[0] = Buffer;
							int[] countRef1 = new int[1];
							countRef1[0] = Written;
							doRead(ref9, 65536, countRef1, Last);
							Buffer = ref9[0];
							Written = countRef1[0];
							byte[][] ref10 = new byte[1][];
							system.fpc_initialize_array_dynarr(ref10, 0);
							byte[][] ref11 = ref10;
							ref11[0] = Buffer;
							SBUtils.setLength(ref11, Written);
							Buffer = ref11[0];
							loadBodyChunk(Buffer, false);
							if (TSBBoolean.assign(Last))
							{
								bodyLoaded();
								FLoadState = TSBPGPLoadState.lsFinished;
								if (((TNotifyEvent)FOnFinish).method.code != null)
									((TNotifyEvent)FOnFinish).invoke(this);
							}
						}
					}
					else
					{
						// Ordinals 3 and 5 read body bytes, capped at the smaller of FBytesNeeded
						// (taken as unsigned) and 64 KiB.
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						byte[][] ref12 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref12, 0);
						byte[][] ref13 = ref12;
						ref13[0] = Buffer;
						int chunkMax1 = (int)SBUtils.min(FBytesNeeded & 0xffffffffL, 65536L);
						int[] countRef2 = new int[1];
						countRef2[0] = Written;
						doRead(ref13, chunkMax1, countRef2, Last);
						Buffer = ref13[0];
						Written = countRef2[0];
						byte[][] ref14 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref14, 0);
						byte[][] ref15 = ref14;
						ref15[0] = Buffer;
						SBUtils.setLength(ref15, Written);
						Buffer = ref15[0];
						loadBodyChunk(Buffer, false);
						FBytesNeeded -= Written;
					}
					boolean cond;
					if ((FBytesNeeded ^ 0x80000000) <= Integer.MIN_VALUE)
					cond = false;
					else
						cond = true;
					// End of input while bytes are still owed means the packet is truncated.
					if (TSBBoolean.and(cond, Last))
					throw new EElPGPInvalidPacketException("Unexpected end of packet");
					if ((FBytesNeeded == 0))
					{
						// State changes happen only once the current need is fully met. Ordinal 0
						// parses the header byte, 1 an old-format length, 2 a new-format length, 3
						// ends a partial chunk and 5 ends the packet; 4 and 6 change nothing here.
						int fpcOrdinal1 = FLoadState.fpcOrdinal();
						if ((fpcOrdinal1 >= 0))
						{
							if (fpcOrdinal1 != 0)
							{
								int type = fpcOrdinal1;
								int type1 = (fpcOrdinal1 - 1);
								if (type != 1)
								{
									int type2 = type1;
									int type3 = (type1 - 1);
									if (type2 != 1)
									{
										int type4 = type3;
										int type5 = (type3 - 1);
										if (type4 != 1)
										{
											int type6 = type5;
											int type7 = (type5 - 2);
											if (type6 == 2)
											{
												bodyLoaded();
												FLoadState = TSBPGPLoadState.lsFinished;
												if (((TNotifyEvent)FOnFinish).method.code != null)
													((TNotifyEvent)FOnFinish).invoke(this);
											}
										}
										else
										{
											// After a partial chunk, another new-format length
											// octet follows.
											FLoadState = TSBPGPLoadState.lsNewPacketLen;
											FBytesNeeded = 1;
										}
									}
									else if (((FInternalBuffer[0] & 0xff) >= 192))
									{
										int type8 = FInternalBuffer[0] & 0xff;
										// Two-octet length: if only the first octet has arrived,
										// FBytesNeeded becomes 1 and the state stays, so the next
										// call fetches the second.
										if (type8 >= 192 && type8 < 224)
										{
											if (((FInternalBuffer != null ? FInternalBuffer.length : 0) >= 2))
											{
												FBytesNeeded = (((FInternalBuffer[0] & 0xff) - 192) << 8) + (FInternalBuffer[1] & 0xff) + 192;
												if (!FForceUndefLenProcessing)
													FLoadState = TSBPGPLoadState.lsLastChunk;
												else
													FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
												byte[][] ref16 = new byte[1][];
												system.fpc_initialize_array_dynarr(ref16, 0);
												byte[][] ref17 = ref16;
												ref17[0] = FInternalBuffer;
												SBUtils.setLength(ref17, 0);
												FInternalBuffer = ref17[0];
											}
											else
												FBytesNeeded = 2 - (FInternalBuffer != null ? FInternalBuffer.length : 0);
										}
										else if (((FInternalBuffer[0] & 0xff) != 255))
										{
											// A partial chunk clears the buffer and goes to the
											// chunk state, which later returns here for the next
											// length.
											FBytesNeeded = 1 << (short)((short)(FInternalBuffer[0] & 0xff) & 0x1f);
											FLoadState = TSBPGPLoadState.lsChunk;
											byte[][] ref18 = new byte[1][];
											system.fpc_initialize_array_dynarr(ref18, 0);
											byte[][] ref19 = ref18;
											ref19[0] = FInternalBuffer;
											SBUtils.setLength(ref19, 0);
											FInternalBuffer = ref19[0];
										}
										else if (((FInternalBuffer != null ? FInternalBuffer.length : 0) >= 5))
										{
											// 255 plus four big-endian octets. The buffer must
											// hold five bytes first; otherwise the shortfall, 5 -
											// length, is requested.
											FBytesNeeded = ((FInternalBuffer[2] & 0xff) << 16) + ((FInternalBuffer[1] & 0xff) << 24) + ((FInternalBuffer[3] & 0xff) << 8) + (FInternalBuffer[4] & 0xff);
											if (!FForceUndefLenProcessing)
												FLoadState = TSBPGPLoadState.lsLastChunk;
											else
												FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
											byte[][] ref20 = new byte[1][];
											system.fpc_initialize_array_dynarr(ref20, 0);
											byte[][] ref21 = ref20;
											ref21[0] = FInternalBuffer;
											SBUtils.setLength(ref21, 0);
											FInternalBuffer = ref21[0];
										}
										else
											FBytesNeeded = 5 - (FInternalBuffer != null ? FInternalBuffer.length : 0);
									}
									else
									{
										if (!FForceUndefLenProcessing)
											FLoadState = TSBPGPLoadState.lsLastChunk;
										else
											FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
										// A single octet below 192 is the whole length of the
										// final chunk.
										FBytesNeeded = FInternalBuffer[0] & 0xff;
										byte[][] ref22 = new byte[1][];
										system.fpc_initialize_array_dynarr(ref22, 0);
										byte[][] ref23 = ref22;
										ref23[0] = FInternalBuffer;
										SBUtils.setLength(ref23, 0);
										FInternalBuffer = ref23[0];
									}
								}
								else
								{
									// The header's size flag fixed FBytesNeeded at 1, 2 or 4, so
									// the buffer length tells which big-endian form to decode.
									if ((((FInternalBuffer != null ? FInternalBuffer.length : 0) != 1) & ((FInternalBuffer != null ? FInternalBuffer.length : 0) != 2)))
									{
										if (((FInternalBuffer != null ? FInternalBuffer.length : 0) == 4))
											FBytesNeeded = ((FInternalBuffer[1] & 0xff) << 16) + ((FInternalBuffer[0] & 0xff) << 24) + ((FInternalBuffer[2] & 0xff) << 8) + (FInternalBuffer[3] & 0xff);
									}
									else if (((FInternalBuffer != null ? FInternalBuffer.length : 0) == 2))
										FBytesNeeded = ((FInternalBuffer[0] & 0xff) << 8) + (FInternalBuffer[1] & 0xff);
									else
										FBytesNeeded = FInternalBuffer[0] & 0xff;
									if (!FForceUndefLenProcessing)
										FLoadState = TSBPGPLoadState.lsLastChunk;
									else
										FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
									// A zero length completes the packet within this same call.
									if (!((FBytesNeeded != 0)))
									{
										bodyLoaded();
										FLoadState = TSBPGPLoadState.lsFinished;
										if (((TNotifyEvent)FOnFinish).method.code != null)
											((TNotifyEvent)FOnFinish).invoke(this);
									}
								}
							}
							else
							{
								// Same header checks as the blocking parser in load.
								if (((FInternalBuffer[0] & 0xff & 0x80 & 0xff) == 0))
								throw new EElPGPInvalidPacketException("Invalid PGP packet");
								if (((FInternalBuffer[0] & 0xff & 0xc0 & 0xff) != 192))
								{
									FOldPacket = true;
									Tp = (short)((FInternalBuffer[0] & 0xff & ~0xc0) >>> 2 & 0xff);
									if (!isValidType((byte)Tp))
									throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
									FPacketType = (byte)Tp;
									FLoadState = TSBPGPLoadState.lsOldPacketLen;
									// Size flags 0, 1 and 2 need 1, 2 and 4 length octets. Flag 3
									// needs none: FBytesNeeded becomes 0 and the state is
									// lsUndefSizeChunk.
									short sizeFlag = (short)((short)((short)(FInternalBuffer[0] & 0xff) & 3) & 0xff);
									if (sizeFlag >= 0)
									{
										if (sizeFlag != 0)
										{
											short flag1 = sizeFlag;
											short flag2 = (short)((short)(sizeFlag) - 1);
											if (flag1 != 1)
											{
												short flag3 = flag2;
												short flag4 = (short)((short)(flag2) - 1);
												if (flag3 != 1)
												{
													short flag5 = flag4;
													short flag6 = (short)((short)(flag4) - 1);
													if (flag5 == 1)
													{
														FBytesNeeded = 0;
														FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
													}
												}
												else
													FBytesNeeded = 4;
											}
											else
												FBytesNeeded = 2;
										}
										else
											FBytesNeeded = 1;
									}
								}
								else
								{
									FOldPacket = false;
									Tp = (short)((short)((short)(FInternalBuffer[0] & 0xff) & 0x3f) & 0xff);
									if (!isValidType((byte)Tp))
									throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
									FPacketType = (byte)Tp;
									FLoadState = TSBPGPLoadState.lsNewPacketLen;
									FBytesNeeded = 1;
								}
								// The header byte is consumed, so the buffer is cleared to collect
								// length octets.
								byte[][] ref24 = new byte[1][];
								system.fpc_initialize_array_dynarr(ref24, 0);
								byte[][] ref25 = ref24;
								ref25[0] = FInternalBuffer;
								SBUtils.setLength(ref25, 0);
								FInternalBuffer = ref25[0];
							}
						}
					}
				}
			}
			finally
			{
				byte[][] ref26 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref26, 0);
				byte[][] ref27 = ref26;
				ref27[0] = Buffer;
				SBUtils.releaseArray(ref27);
				Buffer = ref27[0];
				byte[][] ref28 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref28, 0);
				byte[][] ref29 = ref28;
				ref29[0] = TmpBuf;
				SBUtils.releaseArray(ref29);
				TmpBuf = ref29[0];
			}
		}
	}

	/**
	 * Installs a read handler bound to TElPGPStreamIO's read method for one load, and puts the
	 * previous handler back even when load throws.
	 */
	public void loadFromStream(TElStream Stream)
	{
		try
		{
			TSBPGPReadEvent FOldReadHandler = new TSBPGPReadEvent();
			TElPGPStreamIO StreamIO = null;
			((FpcBaseProcVarType)FOnRead).fpcDeepCopy(FOldReadHandler);
			StreamIO = new TElPGPStreamIO(Stream);
			// These parameter types must match the read event's invoke signature for the method
			// lookup by name.
			Class[] argTypes = new Class[6];
			Class[] argTypes1 = argTypes;
			argTypes1[0] = TObject.class;
			argTypes1[1] = TObject.class;
			argTypes1[2] = Class.forName("[[B");
			argTypes1[3] = Integer.TYPE;
			argTypes1[4] = Class.forName("[I");
			argTypes1[5] = TSBBoolean.class;
			((TSBPGPReadEvent)new TSBPGPReadEvent(StreamIO, "read", argTypes)).fpcDeepCopy(FOnRead);
			try
			{
				// Stream is passed as the read user data, and write user data is null.
				load(Stream, null);
			}
			finally
			{
				((FpcBaseProcVarType)FOldReadHandler).fpcDeepCopy(FOnRead);
				Object[] streamRef = new Object[1];
				streamRef[0] = StreamIO;
				SBUtils.freeAndNil(streamRef);
				StreamIO = (TElPGPStreamIO)streamRef[0];
			}
		}
		catch (Throwable undeclared)
		{
			// Checked exceptions such as the one from Class.forName propagate unchanged through
			// rethrow.
			throw rethrow(undeclared);
		}
	}

	/**
	 * Mirror of loadFromStream for save. The write handler is bound to a TElPGPStreamIO built from
	 * Stream.
	 */
	public void saveToStream(TElStream Stream)
	{
		try
		{
			TSBPGPWriteEvent FOldWriteHandler = new TSBPGPWriteEvent();
			TElPGPStreamIO StreamIO = null;
			StreamIO = new TElPGPStreamIO(Stream);
			((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(FOldWriteHandler);
			Class[] argTypes = new Class[5];
			Class[] argTypes1 = argTypes;
			argTypes1[0] = TObject.class;
			argTypes1[1] = TObject.class;
			argTypes1[2] = Class.forName("[B");
			argTypes1[3] = Integer.TYPE;
			argTypes1[4] = Integer.TYPE;
			((TSBPGPWriteEvent)new TSBPGPWriteEvent(StreamIO, "write", argTypes)).fpcDeepCopy(FOnWrite);
			try
			{
				// save ignores its first argument and stores null as write user data, so the
				// handler works only through the bound StreamIO.
				save(Stream, null);
			}
			finally
			{
				((FpcBaseProcVarType)FOldWriteHandler).fpcDeepCopy(FOnWrite);
				Object[] streamRef = new Object[1];
				streamRef[0] = StreamIO;
				SBUtils.freeAndNil(streamRef);
				StreamIO = (TElPGPStreamIO)streamRef[0];
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}

	public int getWriteFlags()
	{
		int result = 0;
		result = FWriteFlags;
		return result;
	}

	public void setWriteFlags(int value)
	{
		FWriteFlags = value;
	}

	public boolean getAsyncMode()
	{
		boolean result = false;
		result = FAsyncMode;
		return result;
	}

	public void setAsyncMode(boolean value)
	{
		FAsyncMode = value;
	}

	public byte getPacketType()
	{
		short result = 0;
		result = (short)(FPacketType & 0xff);
		return (byte)result;
	}

	/**
	 * During async loading, the bytes the current parser state still needs.
	 */
	public int getBytesLeft()
	{
		int result = 0;
		result = FBytesNeeded;
		return result;
	}

	public boolean getOldPacket()
	{
		boolean result = false;
		result = FOldPacket;
		return result;
	}

	public void setOldPacket(boolean value)
	{
		FOldPacket = value;
	}

	public boolean getForceUndefLenProcessing()
	{
		boolean result = false;
		result = FForceUndefLenProcessing;
		return result;
	}

	public void setForceUndefLenProcessing(boolean value)
	{
		FForceUndefLenProcessing = value;
	}

	/**
	 * Returns a copy of the handler, so changing it does not change the installed handler.
	 * setOnRead copies into the existing holder.
	 */
	public TSBPGPReadEvent getOnRead()
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
		return result;
	}

	public void setOnRead(TSBPGPReadEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnRead);
	}

	public TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
		return result;
	}

	public void setOnWrite(TSBPGPWriteEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnWrite);
	}

	public TNotifyEvent getOnFinish()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)FOnFinish).fpcDeepCopy(result);
		return result;
	}

	public void setOnFinish(TNotifyEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnFinish);
	}

	/**
	 * Constructs a plain TElPGPEntity; clazz is not read here.
	 */
	public static TElPGPEntity create__fpcvirtualclassmethod__(Class<? extends TElPGPEntity> clazz)
	{
		TElPGPEntity result = null;
		result = new TElPGPEntity();
		return result;
	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on clazz through CreateProcVar and calls
	 * it.
	 */
	public static TElPGPEntity create(Class<? extends TElPGPEntity> clazz)
	{
		CreateProcVar pv = new CreateProcVar();
		TElPGPEntity result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		((CreateProcVar)new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Throws any Throwable without declaring it. The RuntimeException return type lets callers
	 * write throw rethrow(...); the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Procedure-variable wrapper used by create to call a no-argument factory method and cast the
	 * result.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElPGPEntity invoke()
		{
			TElPGPEntity result = null;
			Object[] args = new Object[0];
			result = (TElPGPEntity)invokeObjectFunc(args);
			return result;
		}
	}
}
