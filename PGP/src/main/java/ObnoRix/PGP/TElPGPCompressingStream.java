/*
 * Compresses data read from the input and wraps the result in a compressed-data packet. Each
 * dataAvailable call reads up to 65536 bytes and runs them through zlib (algorithm 1) or bzip2
 * (algorithm 3) into the internal buffer FBuffer. The inner TElPGPCompressed entity is then pumped
 * until it has drained FBuffer through onEntityRead. Its encoded output comes back through
 * onEntityWrite to this stream's output. initialize must run before any block is processed,
 * because it prepares the compressor state and hooks the entity's callbacks. When the input
 * reports its last chunk, the compressor is finalized and onEntityFinish marks the stream
 * finished.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBBzip2OutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;

public class TElPGPCompressingStream extends TElPGPStream {

	protected TZlibContext strm;
	protected TBzip2Context bz_strm;
	/**
	 * Only values 1..9 are accepted by the setter; the default is 9.
	 */
	int FCompressionLevel;

	/**
	 * Output callback for the bzip2 routines; every chunk they produce is appended to the internal
	 * buffer, and true is returned after the append.
	 */
	final boolean bzip2Output(byte[] Buffer, int StartIndex, int Size, TObject Param) {
		boolean result;
		result = false;
		writeToInternalBuffer(Buffer, StartIndex, Size);
		result = true;
		return result;
	}

	
	public final void  setCompressionLevel(int Value) {
		int level;
		level = Value;
		// Out-of-range values such as 0 or 10 are silently ignored, leaving the previous level in
		// place.
		if (level >= 1 && level <= 9)
			FCompressionLevel = Value;
	}

	/**
	 * Default 1 selects zlib and 3 selects bzip2; initialize maps 2 to 1, and any other value
	 * makes initialize and processBlock throw.
	 */
	int FAlgorithm;
	protected TElPGPCompressed FCompressed;
	
	protected void  initialize()
	{
		final String SInvalidCompressionAlgorithm = "Unknown compression algorithm: [%d]";
		// algorithm 2 is handled by the zlib (1) path
		if (FAlgorithm == 2)
			FAlgorithm = 1;
		if (FAlgorithm == 1)
			SBZlib.initializeCompressionEx(strm, FCompressionLevel );
		else if (FAlgorithm == 3)
			SBBzip2.initializeCompression(bz_strm, FCompressionLevel, 0, 30);
		else
			throw new EElPGPCompressionStreamException(SInvalidCompressionAlgorithm);
		FCompressed.setOldPacket(FUseOldPackets);
		FCompressed.setAsyncMode( true );
		// The entity's callbacks are bound by method name through reflection, so renaming
		// onEntityRead, onEntityWrite, onEntityFinish or onEntityTempStream breaks this wiring.
		FCompressed.setOnRead(new 
						TSBPGPReadEvent(this, "onEntityRead", new Class[]{ TObject.class, TObject.class, byte[][].class, 
																	 int.class, int[].class, TSBBoolean.class}));
		FCompressed.setOnWrite(new 
						   TSBPGPWriteEvent(this, "onEntityWrite", new Class[]{ TObject.class, TObject.class, byte[].class, 
																		int.class, int.class}));
		FCompressed.setOnFinish(new 
						  TNotifyEvent(this, "onEntityFinish", new Class[]{ TObject.class }));
		FCompressed.setOnTemporaryStream(new 
						  TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[]{ TObject.class, 
																		TElPGPCreateStreamEventParams.class }));
		FCompressed.setOldPacket(getUseOldPackets());
		FCompressed.setWriteFixedLength(getUseOldPackets());
		FCompressed.setAlgorithm((byte)(FAlgorithm & 0xFF));
		// Starts the entity's save in async mode with no streams; from then on, data is pulled
		// through onEntityRead as dataAvailable is called on the entity.
		FCompressed.save(null, null);
	}
	
	
	protected void  processBlock(byte[] Buffer, int Index, int Size)
	{
		final String SInvalidCompressionAlgorithm = "Unknown compression algorithm: [%d]";
		if (FAlgorithm == 1)
			processBlockZIP(Buffer, Index, Size);
		else if (FAlgorithm == 3)
			processBlockBZIP2(Buffer, Index, Size);
		else
			throw new EElPGPCompressionStreamException(SInvalidCompressionAlgorithm);
	}

	protected final void processBlockZIP(byte[] Buffer, int Index, int Size) {
		byte[] TmpBuf;
		int OutSize;
		TmpBuf = new byte[0];
		try {
			if (Size > 0) {
				// The output capacity is the input size plus 33280 bytes of headroom; a 65536-byte
				// block gets 98816 bytes. The temp buffer only grows and is reused across calls.
				OutSize = Size + 32768 + 512;
				// sizes are compared as unsigned values
				if (Integer.compareUnsigned(FTempBufferSize, OutSize) < 0) {
					byte[][] holder = new byte[][] { FTempBuffer };
					SBUtils.setLength(holder, OutSize);
					FTempBuffer = holder[0];
					FTempBufferSize = OutSize;
				}
				try {
					TmpBuf = SBStrUtils.sbCopy(Buffer, Index, Size);
					byte[][] outHolder = new byte[][] { FTempBuffer };
					int[] outSize = new int[] { OutSize };
					SBZlib.compressEx(strm, TmpBuf, Size, outHolder, outSize, false);
					FTempBuffer = outHolder[0];
					// OutSize now holds the number of compressed bytes actually produced, which
					// may be zero while zlib holds data back.
					OutSize = outSize[0];
				} catch (Exception E) {
					if (!SBUtils.defaultExceptionHandler(E))
						throw new EElPGPCompressionStreamException(E.getMessage());
					else
						throw E;
				}
				writeToInternalBuffer(FTempBuffer, 0, OutSize);
				// Pumps the entity until onEntityRead has consumed everything buffered, so
				// compressed data never piles up between blocks.
				while ((FBuffer != null ? FBuffer.length : 0) > 0) {
					FCompressed.dataAvailable();
				}
			}
		}
		finally {
			byte[][] holder = new byte[][] { TmpBuf };
			SBUtils.releaseArray(holder);
			TmpBuf = holder[0];
		}
	}

	protected final void  processBlockBZIP2(byte[] Buffer, int Index, int Size)
	{
		if (Size > 0)
		{
			try
			{
				SBBzip2.compress(bz_strm, Buffer, Index, Size, new 
									TSBBzip2OutputFunc(this, "bzip2Output", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
			}
			catch (Exception E)
			{
				// Exceptions not taken by the default handler are rewrapped as a compression
				// exception carrying the original message; the rest are rethrown unchanged.
				if (!SBUtils.defaultExceptionHandler(E))
					throw new EElPGPCompressionStreamException(E.getMessage());
				else
					throw E;
			}
			while ((FBuffer != null ? FBuffer.length : 0) > 0)
			{
				FCompressed.dataAvailable();
			}
		}
	}
	
	protected void  nFinalize() {
		
	}
	
	public TElPGPCompressingStream()  {
		super();
		strm = new TZlibContext();
		bz_strm = new TBzip2Context();
		FCompressed = new TElPGPCompressed();
		FCompressionLevel = 9;
		FAlgorithm = 1;
	}
	
	public void  Destroy() {
		Object[] holder = new Object[] { FCompressed };
		SBUtils.freeAndNil(holder);
		FCompressed = (TElPGPCompressed)holder[0];
		super.Destroy();
	}
	
	public void  dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		int Written, OutSize;
		byte[] Buffer;
		Buffer=new byte[0];
		try
		{
		Written = 0;
		OutSize = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		byte[][] holder = new byte[][] { Buffer };
		SBUtils.setLength(holder, 65536);
		Buffer = holder[0];
		holder = new byte[][] { Buffer };
		Written = readFromInput(holder, 65536, Last);
		Buffer = holder[0];
		// Cleared before the block is drained, so onEntityRead never reports the last chunk for
		// intermediate data.
		FLastChunk = false;
		processBlock(Buffer, 0, Written);
		// Finalization runs once: after onEntityFinish sets FState to 255, a later call with Last
		// still true skips it.
		if (TSBBoolean.and(Last, FState != 255))
		{
			if (FAlgorithm == 1)
			{
				// The zlib trailer is flushed into the reused 65536-byte read buffer, and OutSize
				// comes back as the number of bytes written.
				OutSize = 65536;
				try
				{
					byte[][] outHolder = new byte[][] { Buffer };
					int[] outSize = new int[] { OutSize };
					SBZlib.finalizeCompressionEx(strm, outHolder, outSize);
					Buffer = outHolder[0];
					OutSize = outSize[0];
				}
				catch (Exception E)
				{
					if (!SBUtils.defaultExceptionHandler(E))
						throw new EElPGPCompressionStreamException(E.getMessage());
					else
						throw E;
				}
				writeToInternalBuffer(Buffer, 0, OutSize);
			}
			else if (FAlgorithm == 3) 
			{
				try
				{
					SBBzip2.finalizeCompression(bz_strm, new 
												   TSBBzip2OutputFunc(this, "bzip2Output", new Class[] { byte[].class, int.class, int.class, TObject.class }), null);
				}
				catch (Exception E)
				{
					if (!SBUtils.defaultExceptionHandler(E))
						throw new EElPGPCompressionStreamException(E.getMessage());
					else
						throw E;
				}
			}
			// Set before the final drain, so the onEntityRead call that empties FBuffer reports
			// Last as true and lets the entity finish.
			FLastChunk = true;
			while ((FBuffer != null ? FBuffer.length : 0) > 0)
			{
				FCompressed.dataAvailable();
			}
		}
		}
		finally
		{
			byte[][] holder = new byte[][] { Buffer };
			SBUtils.releaseArray(holder);
			Buffer = holder[0];
		}
	}
	
	protected final void onEntityRead( TObject  Sender,  TObject  UserData, byte[][] Buffer, int MaxSize,
								   int[] Written, TSBBoolean Last) {
		// Copies at most MaxSize bytes and shifts the rest down. With 100 buffered bytes and
		// MaxSize 64, Written is 64, 36 bytes remain and Last is false.
		Written[0] = SBUtils.min(FBuffer != null ? FBuffer.length : 0, MaxSize);
		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		byte[][] holder = new byte[][] { FBuffer };
		SBUtils.setLength(holder, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer = holder[0];
		if ((FBuffer != null ? FBuffer.length : 0) != 0)
			TSBBoolean.assign(false).fpcDeepCopy(Last);
		else
			TSBBoolean.assign(FLastChunk).fpcDeepCopy(Last);
	}
	
	protected final void onEntityWrite( TObject  Sender,  TObject  UserData, byte[] Buffer, int Index, int Size) {
		writeToOutput(Buffer, Index, Size);
	}
	
	protected final void onEntityFinish(TObject Sender) {
		// Value 255 marks the stream finished. Listeners are notified first, and then any
		// downstream stream is pumped.
		FState = 255;
		if (FOnFinish.method.code != null)
			FOnFinish.invoke(this);
		if (FPassTo != null)
			FPassTo.dataAvailable();
	}
	
	public int getAlgorithm() {
		int result;
		result = FAlgorithm;
		return result;
	}
	
	public void  setAlgorithm(int value) {
		FAlgorithm = value;
	}
	
	public int getCompressionLevel() {
		int result;
		result = FCompressionLevel;
		return result;
	}

}
