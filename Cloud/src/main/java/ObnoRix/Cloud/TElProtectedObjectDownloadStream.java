/*
 * Accepts bytes through write, copies them and passes them to an internal
 * TElProtectedObjectReader, which decodes them into the destination stream given at construction.
 * The reader's notifications (metadata, external metadata object name, trailer, header processed,
 * body begin, block and end, output stream needed) arrive at private handler methods. Each handler
 * forwards to the matching user event only when that event has a handler assigned, and passes this
 * stream as the sender. Position, length and seek all report the count of bytes written so far,
 * and reading always fails. Destroy frees the reader, and also frees the destination when that was
 * requested at construction.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.TObject;

public class TElProtectedObjectDownloadStream extends TElStream
{
	 
	
    /**
     * Handed to the reader as its output, returned by getDestStream, and freed in Destroy only
     * when FReleaseDestStream is true.
     */
    TElStream FDestStream ;
    TElProtectedObjectReader FReader ;
    long FRead ;
    /**
     * Total of the Count values passed to write; position, length and seek return this value.
     */
    long FWritten ;
    boolean FReleaseDestStream ;
    /**
     * Both constructors allocate every event slot empty, so the handlers only test method.code and
     * never test the slot itself for null.
     */
    TNotifyEvent FOnObjectReadBegin ;
    TNotifyEvent FOnObjectReadEnd ;
    TSBProtectedObjectReadEvent FOnObjectRead ;
    TSBProtectedObjectMetadataReceivedEvent FOnMetadataReceived ;
    TSBProtectedObjectMetadataObjectNameReceivedEvent FOnMetadataObjectNameReceived ;
    TSBProtectedObjectMetadataReceivedEvent FOnTrailerReceived ;
    TNotifyEvent FOnHeaderProcessed ;
    TSBProtectedObjectOutputStreamNeededEvent FOnOutputStreamNeeded ;
	
	/**
	 * Sender (the reader) is ignored; subscribers get this stream plus the reader's current
	 * metadata.
	 */
	final void handleReaderMDReceived(TObject Sender)
	{
	 
		
		if (FOnMetadataReceived.method.code != null)
			FOnMetadataReceived.invoke(this, FReader.getMetadata());
	}
	
	final void handleReaderMDObjectNameReceived(TObject Sender)
	{
	 
		
		if (FOnMetadataObjectNameReceived.method.code != null)
			FOnMetadataObjectNameReceived.invoke(this, FReader.getExternalMetadataObjectName());
	}
	
	/**
	 * The reader's callbacks are bound by method name and parameter types, so each string and
	 * Class array must keep matching a handler signature below; if they don't match, binding fails
	 * inside this try block.
	 */
	public TElProtectedObjectDownloadStream(TElStream DestStream, boolean ReleaseDestStream)
	{
		 
		
		try
		{
			FOnObjectReadBegin = new TNotifyEvent();
			FOnObjectReadEnd = new TNotifyEvent();
			FOnObjectRead = new TSBProtectedObjectReadEvent();
			FOnMetadataReceived = new TSBProtectedObjectMetadataReceivedEvent();
			FOnMetadataObjectNameReceived = new TSBProtectedObjectMetadataObjectNameReceivedEvent();
			FOnTrailerReceived = new TSBProtectedObjectMetadataReceivedEvent();
			FOnHeaderProcessed = new TNotifyEvent();
			FOnOutputStreamNeeded = new TSBProtectedObjectOutputStreamNeededEvent();
			
			
			FDestStream = DestStream;
			FRead = 0;
			FWritten = 0;
			FReleaseDestStream = ReleaseDestStream;
			FReader = new TElProtectedObjectReader(DestStream);
			FReader.setOnMetadataReceived(new TNotifyEvent(this, "handleReaderMDReceived", new Class[] {TObject.class}));
			FReader.setOnMetadataObjectNameReceived(new TNotifyEvent(this, "handleReaderMDObjectNameReceived", new Class[] {TObject.class}));
			FReader.setOnTrailerReceived(new TNotifyEvent(this, "handleReaderTrailerReceived", new Class[] {TObject.class}));
			FReader.setOnHeaderProcessed(new TNotifyEvent(this, "handleReaderHeaderProcessed", new Class[] {TObject.class}));
			FReader.setOnObjectBodyBegin(new TNotifyEvent(this, "handleReaderObjectBodyBegin", new Class[] {TObject.class}));
			FReader.setOnObjectBodyEnd(new TNotifyEvent(this, "handleReaderObjectBodyEnd", new Class[] {TObject.class}));
			// "[B" is the class name of byte[], so this list matches
			// handleReaderObjectBodyBlock(TObject, byte[], int, int).
			FReader.setOnObjectBodyBlock(new TSBProtectedObjectBodyBlockEvent(this, "handleReaderObjectBodyBlock", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
			// The array class name denotes TElStream[], matching handleReaderOutputStreamNeeded.
			FReader.setOnOutputStreamNeeded(new TSBProtectedObjectOutputStreamNeededEvent(this, "handleReaderOutputStreamNeeded", new Class[] {TObject.class, Class.forName("[LObnoRix.Base.TElStream;")}));
			FTag = null;
		}
		catch (Throwable thrown)
		{
			// Any Throwable, including checked ones such as ClassNotFoundException from
			// Class.forName, propagates unwrapped.
			throw rethrow(thrown);
		}
	}
	
	final void handleReaderTrailerReceived(TObject Sender)
	{
	 
		
		if (FOnTrailerReceived.method.code != null)
			FOnTrailerReceived.invoke(this, FReader.getTrailer());
	}
	
	final void handleReaderHeaderProcessed(TObject Sender)
	{
	 
		
		if (FOnHeaderProcessed.method.code != null)
			FOnHeaderProcessed.invoke(this);
	}
	
	final void handleReaderObjectBodyBegin(TObject Sender)
	{
	 
		
		if (FOnObjectReadBegin.method.code != null)
			FOnObjectReadBegin.invoke(this);
	}
	
	final void handleReaderObjectBodyEnd(TObject Sender)
	{
	 
		
		if (FOnObjectReadEnd.method.code != null)
			FOnObjectReadEnd.invoke(this);
	}
	
	final void handleReaderObjectBodyBlock(TObject Sender, byte[] Buffer, int StartIndex, int Size)
	{
	 
		
		if (FOnObjectRead.method.code != null)
			FOnObjectRead.invoke(this, Buffer, StartIndex, Size);
	}
	
	/**
	 * The stream travels in a one-element array so a handler can replace it; copying the handler's
	 * choice back into Stream[0] passes it to the reader. With no handler, Stream[0] is left as
	 * the reader supplied it.
	 */
	final void handleReaderOutputStreamNeeded(TObject Sender, TElStream[] Stream)
	{
	 
		
		if (FOnOutputStreamNeeded.method.code != null)
		{
			TElStream[] streams = new TElStream[] {Stream[0]};
			FOnOutputStreamNeeded.invoke(this, streams);
			Stream[0] = streams[0];
		}
	}
	
	@Override
	public void Destroy()
	{
		 
		
		// freeAndNil takes a one-element array, so the element is read back to store its post-call
		// value in the field; flushCachedData relies on FReader becoming null here.
		Object[] readerRef = new Object[] {FReader};
		SBUtils.freeAndNil(readerRef);
		FReader = (TElProtectedObjectReader) readerRef[0];
		if (FReleaseDestStream)
		{
			Object[] destRef = new Object[] {FDestStream};
			SBUtils.freeAndNil(destRef);
			FDestStream = (TElStream) destRef[0];
		}
		
		// Runs last, after the owned objects are released.
		super.Destroy();
	}
	
	/**
	 * Does nothing once FReader is null, as after Destroy or the no-argument constructor.
	 */
	public final void flushCachedData()
	{
		 
		
		if (FReader != null)
			FReader.flushCachedData();
	}
	
	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result = 0;
		 
		
		throw new EElProtectedObjectDownloadStreamError("Stream not readable");
	}
	
	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		 
		
		// The reader receives a fresh array starting at index 0; for example, write(buf, 10, 5)
		// passes a 5-byte copy of buf[10..14]. FWritten grows only after the reader returns, so a
		// throwing write leaves the count unchanged.
		FReader.write(SBUtils.cloneArray(Buffer, Offset, Count), 0, Count);
		FWritten += Count;
	}
	
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;
		 
		
		// Only a zero offset from the end or current origin reports FWritten; every other request
		// returns 0 and moves nothing. After 100 bytes, seek(0, end) gives 100 but seek(5,
		// current) gives 0.
		result = 0;
		// ordinal 2 is the end origin, ordinal 1 the current position
		if ((Origin.fpcOrdinal() == 2) && ((Offset) == (0)))
			result = FWritten;
		else if ((Origin.fpcOrdinal() == 1) && ((Offset) == (0)))
			result = FWritten;
		
		return result;
	}
	
	public long getPosition()
	{
		long result = 0;
		 
		
		// Equals the bytes written, because the stream only ever moves forward.
		result = FWritten;
		return result;
	}
	
	/**
	 * Requests to move are ignored; the position stays FWritten.
	 */
	public void setPosition(long Pos)
	{
		 
		
	}
	
	public long getLength()
	{
		long result = 0;
		 
		
		// Same as getPosition: the bytes written so far.
		result = FWritten;
		return result;
	}
	
	/**
	 * Ignored; the length always follows FWritten.
	 */
	public void setLength(long NewSize)
	{
		 
		
	}
	
	public TElStream getDestStream()
	{
		TElStream result = null;
		 
		
		result = FDestStream;
		return result;
	}
	
	TObject FTag;
	public TObject getTag() { return FTag; }
	public void setTag(TObject Value) { FTag = Value; }
	
	/**
	 * Returns the internal reader itself; Destroy frees it, so callers must not keep using it
	 * afterwards.
	 */
	public TElProtectedObjectReader getReader()
	{
		TElProtectedObjectReader result = null;
		 
		
		result = FReader;
		return result;
	}
	
	/**
	 * Getters return a copy of the slot, and setters copy into the existing slot instead of
	 * replacing it. Passing null to a setter throws NullPointerException.
	 */
	public TNotifyEvent getOnHeaderProcessed() { TNotifyEvent result = new TNotifyEvent(); FOnHeaderProcessed.fpcDeepCopy(result); return result; }
	public void setOnHeaderProcessed(TNotifyEvent Value) {  Value.fpcDeepCopy(FOnHeaderProcessed); }
	
	public TNotifyEvent getOnObjectReadBegin() { TNotifyEvent result = new TNotifyEvent(); FOnObjectReadBegin.fpcDeepCopy(result); return result; }
	public void setOnObjectReadBegin(TNotifyEvent Value) {  Value.fpcDeepCopy(FOnObjectReadBegin); }
	
	public TNotifyEvent getOnObjectReadEnd() { TNotifyEvent result = new TNotifyEvent(); FOnObjectReadEnd.fpcDeepCopy(result); return result; }
	public void setOnObjectReadEnd(TNotifyEvent Value) {  Value.fpcDeepCopy(FOnObjectReadEnd); }
	
	public TSBProtectedObjectReadEvent getOnObjectRead() { TSBProtectedObjectReadEvent result = new TSBProtectedObjectReadEvent(); FOnObjectRead.fpcDeepCopy(result); return result; }
	public void setOnObjectRead(TSBProtectedObjectReadEvent Value) {  Value.fpcDeepCopy(FOnObjectRead); }
	
	public TSBProtectedObjectMetadataReceivedEvent getOnMetadataReceived() { TSBProtectedObjectMetadataReceivedEvent result = new TSBProtectedObjectMetadataReceivedEvent(); FOnMetadataReceived.fpcDeepCopy(result); return result; }
	public void setOnMetadataReceived(TSBProtectedObjectMetadataReceivedEvent Value) {  Value.fpcDeepCopy(FOnMetadataReceived); }
	
	public TSBProtectedObjectMetadataObjectNameReceivedEvent getOnMetadataObjectNameReceived() { TSBProtectedObjectMetadataObjectNameReceivedEvent result = new TSBProtectedObjectMetadataObjectNameReceivedEvent(); FOnMetadataObjectNameReceived.fpcDeepCopy(result); return result; }
	public void setOnMetadataObjectNameReceived(TSBProtectedObjectMetadataObjectNameReceivedEvent Value) {  Value.fpcDeepCopy(FOnMetadataObjectNameReceived); }
	
	public TSBProtectedObjectMetadataReceivedEvent getOnTrailerReceived() { TSBProtectedObjectMetadataReceivedEvent result = new TSBProtectedObjectMetadataReceivedEvent(); FOnTrailerReceived.fpcDeepCopy(result); return result; }
	public void setOnTrailerReceived(TSBProtectedObjectMetadataReceivedEvent Value) {  Value.fpcDeepCopy(FOnTrailerReceived); }
	
	public TSBProtectedObjectOutputStreamNeededEvent getOnOutputStreamNeeded() { TSBProtectedObjectOutputStreamNeededEvent result = new TSBProtectedObjectOutputStreamNeededEvent(); FOnOutputStreamNeeded.fpcDeepCopy(result); return result; }
	public void setOnOutputStreamNeeded(TSBProtectedObjectOutputStreamNeededEvent Value) {  Value.fpcDeepCopy(FOnOutputStreamNeeded); }
	
	/**
	 * Only the event slots are allocated; FReader and FDestStream stay null, so write, which calls
	 * FReader without a check, needs the two-argument constructor.
	 */
	public TElProtectedObjectDownloadStream()
	{
		 
		
		FOnObjectReadBegin = new TNotifyEvent();
		FOnObjectReadEnd = new TNotifyEvent();
		FOnObjectRead = new TSBProtectedObjectReadEvent();
		FOnMetadataReceived = new TSBProtectedObjectMetadataReceivedEvent();
		FOnMetadataObjectNameReceived = new TSBProtectedObjectMetadataObjectNameReceivedEvent();
		FOnTrailerReceived = new TSBProtectedObjectMetadataReceivedEvent();
		FOnHeaderProcessed = new TNotifyEvent();
		FOnOutputStreamNeeded = new TSBProtectedObjectOutputStreamNeededEvent();
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked throwable leave without a throws clause; the method
		// never returns normally, so callers write "throw rethrow(...)" to satisfy definite-return
		// checks.
		throw (T) thrown;
	}
}
