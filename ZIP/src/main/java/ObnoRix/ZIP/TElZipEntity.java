/*
 * Base for ZIP records that are read piece by piece and written through callbacks. load clears the
 * spool and keeps the user data, and a subclass then sets FBytesNeeded. Each dataAvailable call
 * pulls the missing bytes from the read callback until FDataInSpool reaches that target. Writing
 * goes from save through doWrite to the write callback. saveToStream and saveToBuffer swap in an
 * internal sink for one save and restore the previous handler afterwards.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipEntity extends TObject
{

	public int getBodySize()
	{
		int result = 0;
		result = 0;
		return result;
	}
	/**
	 * Returns the spool array itself, shared with the entity, holding whatever was last read or
	 * left by save.
	 */
	public byte[] getBody()
	{
		byte[] result = null;
		result = FInputSpool;
		return result;
	}
	protected void bodyLoaded()
	{
		FLoaded = true;
	}
	/**
	 * Sink used by saveToStream; it relies on FWorkStream, which is set only during that call.
	 */
	protected final void entityStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		FWorkStream.write(Buffer, Index, Size);
	}
	/**
	 * Sink used by saveToBuffer; it appends each chunk. A 22-byte buffer receiving 5 bytes grows
	 * to 27, with the chunk copied from offset 22.
	 */
	protected final void entityBufferWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		int OldSize = 0;
		OldSize = (FWorkBuffer == null?0:FWorkBuffer.length );
		byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FWorkBuffer;
		SBUtils.setLength(spoolHolder1, OldSize + Size);
		FWorkBuffer = spoolHolder[0];
		SBUtils.sbMove(Buffer, Index, FWorkBuffer, OldSize, Size);
	}
	/**
	 * With no handler set, the bytes are dropped without error.
	 */
	protected final void doWrite(byte[] Buffer, int Index, int Size)
	{
		if (FOnWrite.method.code != null) {
			FOnWrite.invoke(this, FData, Buffer, Index, Size);
		};
	}
	public final int getSignature() {
		return FSignature;
	}
	
	public final void setSignature(int value) {
	
		FSignature = value;
	}
	

	protected TSBZipReadEvent FOnRead = new TSBZipReadEvent();
	protected TSBZipWriteEvent FOnWrite = new TSBZipWriteEvent();
	protected int FSignature;
	protected boolean FSkipSignature;
	protected boolean FLoaded;
	protected byte[] FInputSpool;
	/**
	 * Bytes received so far. FBytesNeeded is the target, and the two are compared as unsigned
	 * values.
	 */
	protected int FDataInSpool;
	protected int FBytesNeeded;
	protected boolean FZip64Used;
	protected TObject FData;
	protected long FPosition;
	protected TElStream FWorkStream;
	protected byte[] FWorkBuffer;
	
	
	public TElZipEntity()
	{
		FSignature = 0;
		((TSBZipReadEvent)new TSBZipReadEvent()).fpcDeepCopy(FOnRead);
		((TSBZipWriteEvent)new TSBZipWriteEvent()).fpcDeepCopy(FOnWrite);
		FSkipSignature = false;
		FLoaded = false;
		byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBUtils.setLength(spoolHolder1, 0);
		FInputSpool = spoolHolder[0];
		FDataInSpool = 0;
		FData = null;
		FZip64Used = false;
		FPosition = 0;
		FWorkStream = null;
	}
	
	public void Destroy()
	{
		byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBUtils.releaseArray(spoolHolder1);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FWorkBuffer;
		SBUtils.releaseArray(spoolHolder1);
		FWorkBuffer = spoolHolder[0];
		FData = null;
		FWorkStream = null;
		super.Destroy();
	}
	
	/**
	 * Only a null Source fails the check, since the parameter is already typed TElZipEntity.
	 * Handlers and FData end up shared with the source and the spool is cloned. The work stream
	 * and buffer are not copied, so the copy resumes reading where the source stood.
	 */
	public void assign(TElZipEntity Source)
	{
		if (!((Source instanceof TElZipEntity))) {
			throw new EElZipError("Invalid type cast");
		};
		FSignature = Source.getSignature();
		((FpcBaseProcVarType)Source.getOnRead()).fpcDeepCopy(FOnRead);
		((FpcBaseProcVarType)Source.getOnWrite()).fpcDeepCopy(FOnWrite);
		FSkipSignature = Source.getSkipSignature();
		FLoaded = Source.getLoaded();
		FInputSpool = SBUtils.cloneArray(Source.FInputSpool);
		FDataInSpool = Source.FDataInSpool;
		FBytesNeeded = Source.FBytesNeeded;
		FZip64Used = Source.FZip64Used;
		FData = Source.FData;
		FPosition = Source.FPosition;
	}
	
	public void assignTo(TElZipEntity Dest)
	{
		if (!((Dest instanceof TElZipEntity))) {
			throw new EElZipError("Invalid type cast");
		};
		Dest.assign(this);
	}
	
	/**
	 * UserData stored here is what both callbacks receive on every read and write.
	 */
	public void load(TObject UserData)
	{
		byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBUtils.setLength(spoolHolder1, 0);
		FInputSpool = spoolHolder[0];
		FDataInSpool = 0;
		FLoaded = false;
		FBytesNeeded = 0;
		FData = UserData;
	}
	
	public void save(TObject UserData)
	{
		
	}
	
	/**
	 * The old write handler is restored in finally, so it survives a failing save. The sink is
	 * bound by method name through reflection; Class.forName can throw a checked exception, which
	 * rethrow passes on.
	 */
	public void saveToStream(TElStream Stream, TObject UserData)
	{
		try {
			TSBZipWriteEvent OldOnWrite = new TSBZipWriteEvent();
			((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(OldOnWrite);
			((TSBZipWriteEvent)new TSBZipWriteEvent(this, "entityStreamWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class})).fpcDeepCopy(FOnWrite);
			FWorkStream = Stream;
			try {
				save(UserData);
			} finally {
				((FpcBaseProcVarType)OldOnWrite).fpcDeepCopy(FOnWrite);
				FWorkStream = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	/**
	 * The work buffer is emptied first so the result holds only this save's output, and save gets
	 * null user data. Cloning and emptying happen in finally, so even a failed save leaves the
	 * buffer empty.
	 */
	public byte[] saveToBuffer()
	{
		try {
			byte[] result;
			TSBZipWriteEvent OldOnWrite = new TSBZipWriteEvent();
			result = new byte[0];
			((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(OldOnWrite);
			((TSBZipWriteEvent)new TSBZipWriteEvent(this, "entityBufferWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class, int.class })).fpcDeepCopy(FOnWrite);
			byte[][] spoolHolder1 = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder1, 0);byte[][] spoolHolder = spoolHolder1;spoolHolder1[0] = FWorkBuffer;
			SBUtils.setLength(spoolHolder, 0);
			FWorkBuffer = spoolHolder1[0];
			try {
				save(null);
			} finally {
				((FpcBaseProcVarType)OldOnWrite).fpcDeepCopy(FOnWrite);
				result = SBUtils.cloneArray(FWorkBuffer);
				byte[][] spoolHolder2 = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder2, 0);byte[][] spoolHolder3 = spoolHolder2;spoolHolder2[0] = FWorkBuffer;
				SBUtils.setLength(spoolHolder3, 0);
				FWorkBuffer = spoolHolder2[0];
			}
			return result;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	
	/**
	 * Asks for exactly the missing bytes at offset FDataInSpool, first growing the spool to
	 * FBytesNeeded if it is shorter; it is never shrunk. The holders let the callback replace the
	 * array and report how many bytes it read, and a negative count is ignored. Needing 18 with 10
	 * present, a 5-byte read leaves 15: if Last is set the error is thrown, otherwise the call
	 * returns to wait for more.
	 */
	public void dataAvailable()
	{
		int Read = 0;
		TSBBoolean Last = new TSBBoolean();
		Read = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		if (Integer.compareUnsigned(FDataInSpool, FBytesNeeded) < 0)
		{
			if (Integer.compareUnsigned((FInputSpool == null)?0:FInputSpool.length, FBytesNeeded) < 0)
			{
				byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
				SBUtils.setLength(spoolHolder1, FBytesNeeded);
				FInputSpool = spoolHolder[0];
			};
			byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
			int[] readHolder = new int[1];
			readHolder[0] = Read;
			FOnRead.invoke(this, FData, spoolHolder1, FDataInSpool, FBytesNeeded-FDataInSpool, readHolder, Last);
			FInputSpool = spoolHolder[0];
			Read = readHolder[0];
			if (Read > (0))
			FDataInSpool += Read;
		};
		if (!TSBBoolean.and(Integer.compareUnsigned(FDataInSpool, FBytesNeeded) < 0, Last)) {
			return; };
		throw new EElZipError("Unexpected end of data");
	}
	
	/**
	 * Returns a separate event object filled from the stored handler rather than the field itself.
	 */
	public TSBZipReadEvent getOnRead() {
		TSBZipReadEvent result = new TSBZipReadEvent();
		((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRead(TSBZipReadEvent Value) {
	
		((FpcBaseProcVarType)Value).fpcDeepCopy(FOnRead);
	}
	
	public TSBZipWriteEvent getOnWrite() {
		TSBZipWriteEvent result = new TSBZipWriteEvent();
		((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnWrite(TSBZipWriteEvent Value) {
	
		((FpcBaseProcVarType)Value).fpcDeepCopy(FOnWrite);
	}
	
	public boolean getLoaded() {
		return FLoaded;
	}
	
	public boolean getSkipSignature() {
		return FSkipSignature;
	}
	
	public void setSkipSignature(boolean Value) {
	
		FSkipSignature = Value;
	}
	
	public boolean getZip64Used() {
		return FZip64Used;
	}
	
	public void setZip64Used(boolean Value) {
	
		FZip64Used = Value;
	}
	
	public long getPosition() {
		return FPosition;
	}
	
	public void setPosition(long Value) {
	
		FPosition = Value;
	}

	// passes checked exceptions on unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
