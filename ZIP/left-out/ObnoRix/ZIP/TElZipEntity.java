/*
 * Base ZIP record that gathers its input and writes its output through caller-supplied event
 * handlers. Reading is pull-based: load resets the spool and stores the user data, and then each
 * dataAvailable call asks OnRead to top the spool up toward FBytesNeeded bytes. Writing goes
 * through doWrite to OnWrite. saveToStream and saveToBuffer temporarily swap OnWrite for one of
 * the entity's own writers, call save, and restore the previous handler afterwards. Handlers are
 * held by value: getters, setters and assign copy them with fpcDeepCopy rather than sharing the
 * objects.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipEntity extends TObject
{
	protected TSBZipReadEvent FOnRead;
	protected TSBZipWriteEvent FOnWrite;
	protected int FSignature;
	protected boolean FSkipSignature;
	protected boolean FLoaded;
	/**
	 * Bytes read so far for the current record; FDataInSpool counts the valid ones and
	 * FBytesNeeded is the target dataAvailable fills toward.
	 */
	protected byte[] FInputSpool;
	protected int FDataInSpool;
	protected int FBytesNeeded;
	protected boolean FZip64Used;
	/**
	 * Caller data stored by load and passed unchanged to every read and write handler.
	 */
	protected TObject FData;
	protected long FPosition;
	/**
	 * Targets for the redirected writers, set only for the duration of saveToStream or
	 * saveToBuffer respectively.
	 */
	protected TElStream FWorkStream;
	protected byte[] FWorkBuffer;

	public int getBodySize()
	{
		int result;
		result = 0;
		result = 0;
		return result;
	}

	public byte[] getBody()
	{
		byte[] result;
		result = new byte[0];
		// Returns the spool array itself, which can be longer than the FDataInSpool bytes actually
		// filled.
		result = FInputSpool;
		return result;
	}

	protected void bodyLoaded()
	{
		FLoaded = true;
	}

	protected final void entityStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		FWorkStream.write(Buffer, Index, Size);
	}

	protected final void entityBufferWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		int OldSize;
		OldSize = 0;
		if (FWorkBuffer != null)
		{
			// Appends by reallocating: a 10-byte buffer receiving 5 bytes becomes 15 bytes, with
			// the new data copied to offset 10.
			OldSize = FWorkBuffer.length;
		}
		FWorkBuffer = (byte[])system.fpc_setlength_dynarr_generic(FWorkBuffer, new byte[OldSize+Size], false, true);
		SBUtils.sbMove(Buffer, Index, FWorkBuffer, OldSize, Size);
	}

	protected final void doWrite(byte[] Buffer, int Index, int Size)
	{
		// With no handler assigned, the data is silently dropped.
		if (FOnWrite.method.code != null)
		{
			FOnWrite.invoke(this, FData, Buffer, Index, Size);
		}
	}

	public final int getSignature()
	{
		int result;
		result = 0;
		result = FSignature;
		return result;
	}

	public final void setSignature(int value)
	{
		 FSignature = value;
	}

	public TElZipEntity()
	{
		FOnRead = new TSBZipReadEvent();
		FOnWrite = new TSBZipWriteEvent();
		FSignature = 0;
		// Copies default-constructed events over both handlers, so a new entity starts with
		// neither assigned.
		new TSBZipReadEvent().fpcDeepCopy(FOnRead);
		new TSBZipWriteEvent().fpcDeepCopy(FOnWrite);
		FSkipSignature = false;
		FLoaded = false;
		FInputSpool = new byte[0];
		FDataInSpool = 0;
		FData = null;
		FZip64Used = false;
		FPosition = 0L;
		FWorkStream = null;
	}

	/**
	 * Releases both byte arrays and drops the references to the user data and work stream before
	 * the base destructor runs.
	 */
	public void Destroy()
	{
		{  byte[][] FInputSpool_RefArg = new byte[1][];
		system.fpc_initialize_array_dynarr(FInputSpool_RefArg, 0);
		FInputSpool_RefArg[0] = FInputSpool;
		SBUtils.releaseArray(FInputSpool_RefArg);
		FInputSpool = FInputSpool_RefArg[0];
		}
		{  byte[][] FWorkBuffer_RefArg = new byte[1][];
		system.fpc_initialize_array_dynarr(FWorkBuffer_RefArg, 0);
		FWorkBuffer_RefArg[0] = FWorkBuffer;
		SBUtils.releaseArray(FWorkBuffer_RefArg);
		FWorkBuffer = FWorkBuffer_RefArg[0];
		}
		FData = null;
		FWorkStream = null;
		super.Destroy();
	}

	public void assign(TElZipEntity Source)
	{
		// Source is declared as TElZipEntity, so this check rejects only a null argument.
		if (!(Source instanceof TElZipEntity))
		{
			throw new EElZipError("Invalid type cast");
		}
		FSignature = Source.getSignature();
		Source.getOnRead().fpcDeepCopy(FOnRead);
		Source.getOnWrite().fpcDeepCopy(FOnWrite);
		FSkipSignature = Source.getSkipSignature();
		FLoaded = Source.getLoaded();
		// The spool goes through cloneArray while FData below is shared by reference; FWorkStream
		// and FWorkBuffer are left untouched.
		FInputSpool = SBUtils.cloneArray(Source.FInputSpool);
		FDataInSpool = Source.FDataInSpool;
		FBytesNeeded = Source.FBytesNeeded;
		FZip64Used = Source.FZip64Used;
		FData = Source.FData;
		FPosition = Source.FPosition;
	}

	public void assignTo(TElZipEntity Dest)
	{
		if (!(Dest instanceof TElZipEntity))
		{
			throw new EElZipError("Invalid type cast");
		}
		Dest.assign(this);
	}

	/**
	 * Starts a new read: the spool is emptied and FBytesNeeded is reset to 0, so dataAvailable
	 * requests nothing until something raises it.
	 */
	public void load(TObject UserData)
	{
		FInputSpool = new byte[0];
		FDataInSpool = 0;
		FLoaded = false;
		FBytesNeeded = 0;
		FData = UserData;
	}

	/**
	 * Empty here; with this body, saveToStream writes nothing and saveToBuffer returns an empty
	 * array.
	 */
	public void save(TObject UserData)
	{
	}

	public void saveToStream(TElStream Stream, TObject UserData)
	{
		TSBZipWriteEvent OldOnWrite;
		OldOnWrite = new TSBZipWriteEvent();
		// The current handler is kept so the finally block can restore it even when save throws.
		FOnWrite.fpcDeepCopy(OldOnWrite);
		new TSBZipWriteEvent(this, "entityStreamWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }).fpcDeepCopy(FOnWrite);
		FWorkStream = Stream;
		try
		{
			save(UserData);
		}
		finally
		{
			OldOnWrite.fpcDeepCopy(FOnWrite);
			FWorkStream = null;
		}
	}

	public byte[] saveToBuffer()
	{
		TSBZipWriteEvent OldOnWrite;
		byte[] result;
		OldOnWrite = new TSBZipWriteEvent();
		result = new byte[0];
		FOnWrite.fpcDeepCopy(OldOnWrite);
		new TSBZipWriteEvent(this, "entityBufferWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }).fpcDeepCopy(FOnWrite);
		FWorkBuffer = new byte[0];
		try
		{
			save(null);
		}
		finally
		{
			OldOnWrite.fpcDeepCopy(FOnWrite);
			// The collected bytes are copied out and the work buffer emptied, so nothing carries
			// over into the next call.
			result = SBUtils.cloneArray(FWorkBuffer);
			FWorkBuffer = new byte[0];
		}
		return result;
	}

	public void dataAvailable()
	{
		TSBBoolean Last;
		int Read;
		Read = 0;
		Last = new TSBBoolean();
		Read = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		// spool sizes are compared as unsigned values
		if (Integer.compareUnsigned(FDataInSpool, FBytesNeeded) < 0)
		{
			// Grows the spool to FBytesNeeded when it is shorter, so the read below has room at
			// the fill offset.
			if (Integer.compareUnsigned(FInputSpool != null ? FInputSpool.length : 0, FBytesNeeded) < 0)
			{
				FInputSpool = (byte[])system.fpc_setlength_dynarr_generic(FInputSpool, new byte[FBytesNeeded], false, true);
			}
			{  byte[][] FInputSpool_RefArg = new byte[1][];
			system.fpc_initialize_array_dynarr(FInputSpool_RefArg, 0);
			FInputSpool_RefArg[0] = FInputSpool;
			{{   int[] Read_RefArg = new int[1];
			   Read_RefArg[0] = Read;
			// Asks only for the missing bytes at the current fill offset. With 30 needed and 10
			// held, it requests 20 at offset 10; a handler returning 8 leaves 18 held, and a later
			// call requests the remaining 12.
			FOnRead.invoke(this, FData, FInputSpool_RefArg, FDataInSpool, FBytesNeeded - FDataInSpool, Read_RefArg, Last);
			FInputSpool = FInputSpool_RefArg[0];
			Read = Read_RefArg[0];
			}
			if (Read > 0)
			{
				FDataInSpool += Read;
			}
			}}
		}
		// Being still short after the handler has flagged the data as last means the input ended
		// inside the record.
		if (TSBBoolean.and(Integer.compareUnsigned(FDataInSpool, FBytesNeeded) < 0, Last))
		{
			throw new EElZipError("Unexpected end of data");
		}
	}

	public TSBZipReadEvent getOnRead()
	{
		TSBZipReadEvent result;
		result = new TSBZipReadEvent();
		// Returns a copy, so changing the result does not alter the entity's handler.
		FOnRead.fpcDeepCopy(result);
		return result;
	}

	public void setOnRead(TSBZipReadEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnRead);
	}

	public TSBZipWriteEvent getOnWrite()
	{
		TSBZipWriteEvent result;
		result = new TSBZipWriteEvent();
		FOnWrite.fpcDeepCopy(result);
		return result;
	}

	public void setOnWrite(TSBZipWriteEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnWrite);
	}

	public boolean getLoaded()
	{
		boolean result;
		result = false;
		result = FLoaded;
		return result;
	}

	public boolean getSkipSignature()
	{
		boolean result;
		result = false;
		result = FSkipSignature;
		return result;
	}

	public void setSkipSignature(boolean __fpc_newval__)
	{
		FSkipSignature =  __fpc_newval__;
	}

	public boolean getZip64Used()
	{
		boolean result;
		result = false;
		result = FZip64Used;
		return result;
	}

	public void setZip64Used(boolean __fpc_newval__)
	{
		FZip64Used =  __fpc_newval__;
	}

	public long getPosition()
	{
		long result;
		result = 0L;
		result = FPosition;
		return result;
	}

	public void setPosition(long __fpc_newval__)
	{
		FPosition =  __fpc_newval__;
	}
}
