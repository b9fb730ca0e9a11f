package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Keeps all parse progress in fields so that parsing can stop whenever a record is incomplete and
 * resume on the next dataAvailable call; the read callbacks and the state branches share these
 * fields.
 */
public class TElZipProcessor extends TObject
{
	/**
	 * Reader that every record and every readUInt32 call pulls bytes through; process binds it to
	 * onStreamRead, and it is switched to onCentralDirectoryRead while a compressed or encrypted
	 * directory is read.
	 */
	protected TSBZipReadEvent FOnRead = new TSBZipReadEvent();
	/**
	 * Holds the stream reader while FOnRead points at onCentralDirectoryRead;
	 * onCentralDirectoryRead reads raw bytes through it, and it is copied back into FOnRead once
	 * all central headers are loaded.
	 */
	protected TSBZipReadEvent FOriginalOnRead = new TSBZipReadEvent();
	/**
	 * Filled from FOnRead by process and processLocalHeader; onEventRead forwards its requests
	 * here.
	 */
	protected TSBZipReadEvent FExternalReadEvent = new TSBZipReadEvent();
	/**
	 * Notification events are fired by the do* methods, each only when its method.code is set.
	 */
	protected TSBZipLocalFileHeaderLoadedEvent FOnLocalFileHeaderLoaded = new TSBZipLocalFileHeaderLoadedEvent();
	protected TSBZipCentralFileHeaderLoadedEvent FOnCentralFileHeaderLoaded = new TSBZipCentralFileHeaderLoadedEvent();
	protected TSBZipDataDescriptorLoadedEvent FOnDataDescriptorLoaded = new TSBZipDataDescriptorLoadedEvent();
	protected TSBZipFileDataEvent FOnFileData = new TSBZipFileDataEvent();
	protected TNotifyEvent FOnFileHeadersLoaded = new TNotifyEvent();
	protected TNotifyEvent FOnCentralDirectoryFound = new TNotifyEvent();
	protected TNotifyEvent FOnCentralDirectoryProcessed = new TNotifyEvent();
	/**
	 * Transforms raw central directory bytes into readable ones; onCentralDirectoryRead cannot
	 * work without it and raises EElZipError.
	 */
	protected TSBZipCentralDirectoryProcessEvent FOnProcessCentralDirectory = new TSBZipCentralDirectoryProcessEvent();
	/**
	 * Decides through its TryContinue flag whether a damaged archive is parsed further or aborted.
	 */
	protected TSBZipArchiveErrorEvent FOnArchiveError = new TSBZipArchiveErrorEvent();

	protected TElStream FInputStream;
	/**
	 * Bytes buffered from the reader: a window over the stream tail during the end-record search
	 * and the signature scan, otherwise the partial bytes of a 4-byte signature.
	 */
	protected byte[] FInputSpool;
	/**
	 * Read cursor into FInputSpool for onSpoolRead.
	 */
	protected int FInputSpoolPosition;
	/**
	 * During the signature scan, the distance from the stream end to the earliest central header
	 * found so far, -1 when none; converted to an absolute offset once the scan stops.
	 */
	protected long FLastCentralHeaderPosition;
	/**
	 * Queue of processed central directory bytes waiting to be handed out by
	 * onCentralDirectoryRead.
	 */
	protected byte[] FCentralDirSpool;
	/**
	 * Number of bytes at the end of the search window whose start offsets have already been
	 * checked for the end record signature.
	 */
	protected int FProcessedTailData;
	/**
	 * Bytes at the stream end already scanned for central headers and discarded from FInputSpool.
	 */
	protected int FDroppedTailData;
	/**
	 * Raw central directory bytes fed to the processing handler so far, checked against the
	 * compressed size in the Zip64 end record.
	 */
	protected long FProcessedCentralDirData;
	protected boolean FProcessed;
	/**
	 * Set by the readers when a positive request delivered nothing; readUInt32 turns a short
	 * signature into an error once it is set.
	 */
	protected boolean FEndOfData;
	/**
	 * Only checked by process, where it forbids central-directory mode.
	 */
	protected boolean FOnePass;
	/**
	 * Chooses in process between the central-directory path and the sequential local-header path.
	 */
	protected boolean FUseCentralDirectory;
	protected boolean FCentralDirectoryAvailable;
	protected boolean FAsyncMode;
	/**
	 * One of the SBZipEntities.ZIP_STATE_* values; selects the branch dataAvailable runs.
	 */
	protected int FProcessingState;
	protected TElZipEndOfCentralDirectory FEndOfCentralDir;
	protected TElZip64EndOfCentralDirectory FZip64EndOfCentralDir;
	protected TElZipArchiveExtraData FArchiveExtraData;
	protected TElZipLocalFileHeader FCurrentLocalHeader;
	protected TElZipCentralFileHeader FCurrentCentralHeader;
	protected TElZipCentralDirectorySignature FCentralDirectorySignature;
	protected TElZipEntity FCurrentEntity;
	protected int FCurrentEntitySignature;
	/**
	 * True once the current state's signature has been consumed and its record created, so later
	 * calls keep feeding that record instead of reading another signature.
	 */
	protected boolean FSignatureRead;
	/**
	 * Central headers fully loaded so far, compared with the expected entry count.
	 */
	protected long FFileEntriesFound;
	/**
	 * Central header signatures counted by the backward signature scan.
	 */
	protected long FCentralDirectoryEntriesFound;
	/**
	 * Set when the end record was built by the signature scan, whose directory size is unknown; it
	 * turns off the check for a trailing directory signature.
	 */
	protected boolean FNoCentralDirectorySize;
	/**
	 * Chooses whether the getCentralDirectory* getters read the classic or the Zip64 end record.
	 */
	protected boolean FZip64Format;

	/**
	 * Reads straight from FInputStream into Buffer[0]; Buffer is a one-element holder so the
	 * callee can replace the array. FEndOfData is recomputed on every call: zero bytes for a
	 * positive request sets it, any other result clears it.
	 */
	protected final int readFromStream(byte[][] Buffer, int Index, int Size) {
		int result = 0;
		
		result = FInputStream.read(Buffer[0], Index, Size);
		if ((result == 0) && (Size > 0)) FEndOfData = true; else FEndOfData = false;
		return result;
	}

	/**
	 * Pulls up to Size bytes through FOnRead into a temporary buffer and grows FInputSpool by the
	 * count actually delivered. With ToBegin the new bytes go in front of the old ones, which the
	 * backward tail scans need because each read covers the region just before what the spool
	 * holds; otherwise they are appended. Example: a 3-byte spool and 4096 bytes read with ToBegin
	 * gives a 4099-byte spool with the old bytes at 4096..4098 and the new ones at 0..4095.
	 */
	protected final int readDataToSpool(int Size, boolean ToBegin) {
		TSBBoolean Last = new TSBBoolean();
		byte[] Buf = new byte[0];
		int result = 0;
		int Written = 0;
		
		Written = 0;
		// The Last flag reported by the reader is never looked at here; only the byte count
		// decides FEndOfData and the result.
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		final byte[][] bufRef = new byte[1][];
		system.fpc_initialize_array_dynarr(bufRef, 0);
		bufRef[0] = Buf;
		SBUtils.setLength(bufRef, Size);
		Buf = bufRef[0];
		TSBZipReadEvent event = FOnRead;
		final byte[][] bufRef2 = new byte[1][];
		system.fpc_initialize_array_dynarr(bufRef2, 0);
		bufRef2[0] = Buf;
		final int[] writtenRef = new int[] { Written };
		event.invoke(this, null, bufRef2, 0, Size, writtenRef, Last);
		Buf = bufRef2[0];
		Written = writtenRef[0];
		result = Written;
		if ((result == 0) && (Size > 0)) FEndOfData = true; else FEndOfData = false;
		// When nothing arrived the spool is left as it was.
		if (result > 0) {
			Size = FInputSpool != null ? FInputSpool.length : 0;
			final byte[][] spoolRef = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolRef, 0);
			spoolRef[0] = FInputSpool;
			SBUtils.setLength(spoolRef, Size + result);
			FInputSpool = spoolRef[0];
			if (!ToBegin) {
				SBUtils.sbMove(Buf, 0, FInputSpool, Size, result);
			} else {
				// Existing bytes are shifted right by result first so that the prepended block
				// does not overwrite them.
				SBUtils.sbMove(FInputSpool, 0, FInputSpool, result, Size);
				SBUtils.sbMove(Buf, 0, FInputSpool, 0, result);
			}
		}
		final byte[][] releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = Buf;
		SBUtils.releaseArray(releaseRef);
		Buf = releaseRef[0];
		return result;
	}

	/**
	 * Switches to the backward scan for central header signatures, used when an end record or
	 * Zip64 record is damaged and the error handler chose to continue. The scan counters are reset
	 * but FInputSpool is kept, and the seek branch treats its bytes as the ones nearest the stream
	 * end.
	 */
	protected final void seekForCentralDirectory() {
		FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY_SEEK;
		FLastCentralHeaderPosition = -1;
		FProcessedTailData = 0;
		FDroppedTailData = 0;
		FCentralDirectoryEntriesFound = 0;
	}

	/**
	 * Read callback for FInputStream: the request is clipped to the bytes left before the stream
	 * end, so a record never reads past it. A read that exactly fills the request still reports
	 * Last false; the end only shows on the next, empty request.
	 */
	protected final void onStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, TSBBoolean Last) {
		int ToRead = 0;
		
		if (FInputStream != null) {
			ToRead = NeededSize;
			if (ToRead > (FInputStream.getLength() - FInputStream.getPosition())) ToRead = (int) (FInputStream.getLength() - FInputStream.getPosition());
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			// A request past the end returns zero bytes and sets Last, as a real read that
			// returns nothing does, so the reader of a truncated archive stops.
			if (ToRead <= 0) {
				Written[0] = 0;
				TSBBoolean.assign(FInputStream.getPosition() >= FInputStream.getLength()).fpcDeepCopy(Last);
			} else {
				final byte[][] bufRef = new byte[1][];
				system.fpc_initialize_array_dynarr(bufRef, 0);
				bufRef[0] = Buffer[0];
				Written[0] = readFromStream(bufRef, Index, ToRead);
				Buffer[0] = bufRef[0];
				if (Written[0] == 0) TSBBoolean.assign(true).fpcDeepCopy(Last);
			}
		} else {
			// Without a stream nothing can be read, and Last stops the caller.
			Written[0] = 0;
			TSBBoolean.assign(true).fpcDeepCopy(Last);
		}
	}

	/**
	 * Read callback that serves the end of central directory record from the tail window in
	 * FInputSpool, starting at FInputSpoolPosition and advancing it. Last becomes true as soon as
	 * the cursor reaches the spool end, even in the call that delivered the final bytes. Example:
	 * 1024-byte spool, cursor 1000, request 30: 24 bytes copied, cursor 1024, Last true.
	 */
	protected final void onSpoolRead(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, TSBBoolean Last) {
		int ToRead = 0;
		
		ToRead = (FInputSpool != null ? FInputSpool.length : 0) - FInputSpoolPosition;
		if (NeededSize < ToRead) ToRead = NeededSize;
		if (ToRead <= 0) {
			Written[0] = 0;
		} else {
			SBUtils.sbMove(FInputSpool, FInputSpoolPosition, Buffer[0], Index, ToRead);
			Written[0] = ToRead;
			FInputSpoolPosition += ToRead;
		}
		TSBBoolean.assign(((FInputSpool != null ? FInputSpool.length : 0) > FInputSpoolPosition) ? false : true).fpcDeepCopy(Last);
	}

	/**
	 * Read callback that forwards all arguments to FExternalReadEvent. A final read sets
	 * FEndOfData, and nothing here clears it again; with no handler bound it reports an empty,
	 * final read.
	 */
	protected final void onEventRead(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, TSBBoolean Last) {
		if (FExternalReadEvent.method.code != null) {
			TSBZipReadEvent event = FExternalReadEvent;
			final byte[][] bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			bufRef[0] = Buffer[0];
			final int[] writtenRef = new int[] { Written[0] };
			event.invoke(Sender, UserData, bufRef, Index, NeededSize, writtenRef, Last);
			Buffer[0] = bufRef[0];
			Written[0] = writtenRef[0];
			if (TSBBoolean.assign(Last)) FEndOfData = true;
		} else {
			Written[0] = 0;
			TSBBoolean.assign(true).fpcDeepCopy(Last);
		}
	}

	/**
	 * Read callback for a compressed or encrypted central directory: raw bytes come through
	 * FOriginalOnRead, are passed to the OnProcessCentralDirectory handler, and its output is
	 * queued in FCentralDirSpool, from whose front requests are served. The amount of raw input is
	 * bounded by the compressed size in the Zip64 end record and counted in
	 * FProcessedCentralDirData.
	 */
	protected final void onCentralDirectoryRead(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, TSBBoolean Last) {
		TSBBoolean L = new TSBBoolean();
		byte[] RawBuf = new byte[0];
		byte[] ProcessedBuf = new byte[0];
		int ToRead = 0;
		int Wr = 0;
		int Sz = 0;
		
		if (FOnProcessCentralDirectory.method.code != null) {
			ToRead = 0;
			Wr = 0;
			Sz = 0;
			TSBBoolean.assign(false).fpcDeepCopy(L);
			// Only the second assignment counts: L starts true, so when the queue already covers
			// the request and nothing is read, Last depends only on the queue running empty.
			TSBBoolean.assign(true).fpcDeepCopy(L);
			while (true)
			{
				// Reading stops once the queue can fill the whole request or all raw bytes have
				// been consumed.
				if ((FCentralDirSpool != null ? FCentralDirSpool.length : 0) >= NeededSize) break;
				// Unsigned 64-bit comparison: flipping the sign bit of both operands makes signed
				// ordering match unsigned ordering.
				if (((FZip64EndOfCentralDir.getCompressedSize() ^ 0x8000000000000000L) <= (FProcessedCentralDirData ^ 0x8000000000000000L))) break;
				// Raw chunks are at most 65536 bytes; with 70000 raw bytes left, the reads are
				// 65536 and then 4464.
				ToRead = (int) SBUtils.min(65536L, (int) (FZip64EndOfCentralDir.getCompressedSize() - FProcessedCentralDirData));
				final byte[][] rawRef = new byte[1][];
				system.fpc_initialize_array_dynarr(rawRef, 0);
				rawRef[0] = RawBuf;
				SBUtils.setLength(rawRef, ToRead);
				RawBuf = rawRef[0];
				TSBZipReadEvent event = FOriginalOnRead;
				final byte[][] rawRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(rawRef2, 0);
				rawRef2[0] = RawBuf;
				final int[] writtenRef = new int[] { Wr };
				// The underlying reader updates L, so from here on L tells whether the raw source
				// is exhausted.
				event.invoke(this, null, rawRef2, 0, ToRead, writtenRef, L);
				RawBuf = rawRef2[0];
				Wr = writtenRef[0];
				if (Wr > 0)
				{
					// The output buffer gets room for the input size plus 65536 bytes, and the
					// handler replaces ToRead with the number of bytes it actually produced.
					ToRead = Wr + 65536;
					final byte[][] processedRef = new byte[1][];
					system.fpc_initialize_array_dynarr(processedRef, 0);
					processedRef[0] = ProcessedBuf;
					SBUtils.setLength(processedRef, ToRead);
					ProcessedBuf = processedRef[0];
					TSBZipCentralDirectoryProcessEvent event2 = FOnProcessCentralDirectory;
					final byte[][] processedRef2 = new byte[1][];
					system.fpc_initialize_array_dynarr(processedRef2, 0);
					processedRef2[0] = ProcessedBuf;
					final int[] toReadRef = new int[] { ToRead };
					event2.invoke(this, RawBuf, 0, Wr, processedRef2, 0, toReadRef);
					ProcessedBuf = processedRef2[0];
					ToRead = toReadRef[0];
					if (ToRead > 0) {
						Sz = FCentralDirSpool != null ? FCentralDirSpool.length : 0;
						final byte[][] spoolRef = new byte[1][];
						system.fpc_initialize_array_dynarr(spoolRef, 0);
						spoolRef[0] = FCentralDirSpool;
						SBUtils.setLength(spoolRef, Sz + ToRead);
						FCentralDirSpool = spoolRef[0];
						SBUtils.sbMove(ProcessedBuf, 0, FCentralDirSpool, Sz, ToRead);
					}
				}
				FProcessedCentralDirData += Wr;
				boolean OrExpressionResult = FZip64EndOfCentralDir.getCompressedSize() == FProcessedCentralDirData;
				// Keep reading while the raw source has data and the compressed size is not
				// reached; only after that is the handler drained.
				if (!(TSBBoolean.or(L, OrExpressionResult))) continue;
				ToRead = 65536;
				final byte[][] processedRef3 = new byte[1][];
				system.fpc_initialize_array_dynarr(processedRef3, 0);
				processedRef3[0] = ProcessedBuf;
				SBUtils.setLength(processedRef3, ToRead);
				ProcessedBuf = processedRef3[0];
				// flush whatever output the processor still holds
				do {
					TSBZipCentralDirectoryProcessEvent event3 = FOnProcessCentralDirectory;
					final byte[][] processedRef4 = new byte[1][];
					system.fpc_initialize_array_dynarr(processedRef4, 0);
					processedRef4[0] = ProcessedBuf;
					final int[] toReadRef2 = new int[] { ToRead };
					// Each drain call passes zero input bytes, and the loop ends at the first call
					// that yields no output, so the handler has to return 0 at some point for the
					// loop to end.
					event3.invoke(this, RawBuf, 0, 0, processedRef4, 0, toReadRef2);
					ProcessedBuf = processedRef4[0];
					ToRead = toReadRef2[0];
					if (ToRead > 0) {
						Sz = FCentralDirSpool != null ? FCentralDirSpool.length : 0;
						final byte[][] spoolRef2 = new byte[1][];
						system.fpc_initialize_array_dynarr(spoolRef2, 0);
						spoolRef2[0] = FCentralDirSpool;
						SBUtils.setLength(spoolRef2, Sz + ToRead);
						FCentralDirSpool = spoolRef2[0];
						SBUtils.sbMove(ProcessedBuf, 0, FCentralDirSpool, Sz, ToRead);
					}
				} while (!(ToRead == 0));
			}
			// Hand out the front of the queue and move the rest down. Example: request 46 with 100
			// bytes queued: 46 copied, 54 kept at the front, Last false.
			ToRead = SBUtils.min(NeededSize, FCentralDirSpool != null ? FCentralDirSpool.length : 0);
			Written[0] = ToRead;
			if (ToRead > 0) {
				SBUtils.sbMove(FCentralDirSpool, 0, Buffer[0], Index, ToRead);
				SBUtils.sbMove(FCentralDirSpool, ToRead, FCentralDirSpool, 0, (FCentralDirSpool != null ? FCentralDirSpool.length : 0) - ToRead);
				final byte[][] spoolRef4 = new byte[1][];
				system.fpc_initialize_array_dynarr(spoolRef4, 0);
				spoolRef4[0] = FCentralDirSpool;
				SBUtils.setLength(spoolRef4, (FCentralDirSpool != null ? FCentralDirSpool.length : 0) - ToRead);
				FCentralDirSpool = spoolRef4[0];
			}
			// Last is reported only when the raw source is done and the queue is empty.
			TSBBoolean.assign(TSBBoolean.and(L, 0 == (FCentralDirSpool != null ? FCentralDirSpool.length : 0))).fpcDeepCopy(Last);
			final byte[][] rawRef2 = new byte[1][];
			system.fpc_initialize_array_dynarr(rawRef2, 0);
			rawRef2[0] = RawBuf;
			final byte[][] processedRef7 = new byte[1][];
			system.fpc_initialize_array_dynarr(processedRef7, 0);
			processedRef7[0] = ProcessedBuf;
			SBUtils.releaseArrays(rawRef2, processedRef7);
			RawBuf = rawRef2[0];
			ProcessedBuf = processedRef7[0];
		} else {
			throw new EElZipError("Central directory processing failed");
		}
	}

	/**
	 * Reads the 4-byte signature that opens each ZIP record through FOnRead, keeping partial bytes
	 * in FInputSpool across calls. It returns false while fewer than 4 bytes are available and the
	 * source has not ended, so the calling state branch returns and retries on the next
	 * dataAvailable; at the end of data a short signature raises EElZipError instead. With no
	 * reader bound it returns false without reading.
	 */
	protected final boolean readUInt32(int[] Res) {
		boolean result = false;
		int Size;
		
		result = false;
		if (FOnRead.method.code != null) {
			Size = FInputSpool != null ? FInputSpool.length : 0;
			// Only the missing bytes are requested; with 2 bytes already spooled, 2 more are read.
			if (Size < 4) readDataToSpool(4 - Size, false);
			Size = FInputSpool != null ? FInputSpool.length : 0;
			if (Size < 4) {
				if (FEndOfData) throw new EElZipError("Unexpected end of data");
			} else {
				// The signature is decoded from offset 0 and the entire spool is then cleared, so
				// any byte beyond the first four is dropped.
				Res[0] = SBZipUtils.bufferToUINT32(FInputSpool, 0);
				final byte[][] spoolRef = new byte[1][];
				system.fpc_initialize_array_dynarr(spoolRef, 0);
				spoolRef[0] = FInputSpool;
				SBUtils.setLength(spoolRef, 0);
				FInputSpool = spoolRef[0];
				result = true;
			}
		}
		return result;
	}
	
    /**
     * True only for a loaded Zip64 end record with structure version 2 and a nonzero encryption
     * algorithm; without a loaded Zip64 record the directory counts as plain.
     */
    public final boolean getCentralDirectoryEncrypted() {
        boolean result = false;
        if ((FZip64EndOfCentralDir != null) && (((TElZipEntity) FZip64EndOfCentralDir).getLoaded()))
        {
        	if ((FZip64EndOfCentralDir.getStructureVersion() == 2) && (FZip64EndOfCentralDir.getEncryptionAlgorithm()) != 0)
        		result = true;
        	else
        		result = false;
        }
        else
        	result = false;
        return result;
    }
    
    /**
     * Same test as getCentralDirectoryEncrypted, on the compression method instead of the
     * encryption algorithm.
     */
    public final boolean getCentralDirectoryCompressed() {
        boolean result = false;
        if ((FZip64EndOfCentralDir != null) && (((TElZipEntity) FZip64EndOfCentralDir).getLoaded()))
        {
        	if ((FZip64EndOfCentralDir.getStructureVersion() == 2) && (FZip64EndOfCentralDir.getCompressionMethod()) != 0)
        		result = true;
        	else
        		result = false;
        }
        else
        	result = false;
        return result;
    }
    
    /**
     * In classic format the 32-bit count is widened as unsigned, so a stored -1 reads as
     * 4294967295; in Zip64 format the Zip64 record is used. Returns -1 when the record for the
     * current format is missing, as when FZip64Format is already true but the Zip64 record is not
     * yet created.
     */
    public final long getCentralDirectoryEntriesCount() {
        long result = 0;
        if ((!FZip64Format) && (FEndOfCentralDir != null))
        	result = (FEndOfCentralDir.getEntriesCount() & 0x00000000FFFFFFFFL);
        else if ((FZip64Format) && (FZip64EndOfCentralDir != null))
        	result = FZip64EndOfCentralDir.getEntriesCount();
        else
        	result = -1;
        return result;
    }
    
    /**
     * Same selection as getCentralDirectoryEntriesCount: the unsigned 32-bit classic offset, the
     * Zip64 offset in Zip64 format, -1 when the record is missing.
     */
    public final long getCentralDirectoryPosition() {
        long result = 0;
        if ((!FZip64Format) && (FEndOfCentralDir != null))
        	result = (FEndOfCentralDir.getCentralDirOffset() & 0x00000000FFFFFFFFL);
        else if ((FZip64Format) && (FZip64EndOfCentralDir != null))
        	result = FZip64EndOfCentralDir.getCentralDirOffset();
        else
        	result = -1;
        return result;
    }
    
    /**
     * A scan-built end record stores 0 here, which is why FNoCentralDirectorySize switches off the
     * size check in the central directory branch.
     */
    public final long getCentralDirectorySize() {
        long result = 0;
        if ((!FZip64Format) && (FEndOfCentralDir != null))
        	result = (FEndOfCentralDir.getCentralDirSize() & 0x00000000FFFFFFFFL);
        else if ((FZip64Format) && (FZip64EndOfCentralDir != null))
        	result = FZip64EndOfCentralDir.getCentralDirSize();
        else
        	result = -1;
        return result;
    }

	protected final void doLocalFileHeaderLoaded(TElZipLocalFileHeader Header) {
		if (FOnLocalFileHeaderLoaded.method.code != null) FOnLocalFileHeaderLoaded.invoke(this, Header);
	}

	protected final void doDataDescriptorLoaded(TElZipLocalFileHeader Header) {
		if (FOnDataDescriptorLoaded.method.code != null) FOnDataDescriptorLoaded.invoke(this, Header);
	}

	protected final void doCentralFileHeaderLoaded(TElZipCentralFileHeader Header) {
		if (FOnCentralFileHeaderLoaded.method.code != null) FOnCentralFileHeaderLoaded.invoke(this, Header);
	}

	/**
	 * With a handler bound, the handler has to consume the entry's data itself, because the next
	 * signature is read from wherever the stream is left; without one, the compressed size is
	 * skipped as an unsigned 32-bit value.
	 */
	protected final void doFileData(TElZipLocalFileHeader Header) {
		if (FOnFileData.method.code == null) {
			// no handler: skip over the file data
			FInputStream.seek(Header.getCompressedSize() & 0x00000000FFFFFFFFL, TSBSeekOrigin.soFromCurrent);
		} else {
			FOnFileData.invoke(this, Header);
		}
	}

	protected final void doFileHeadersLoaded() {
		if (FOnFileHeadersLoaded.method.code != null) FOnFileHeadersLoaded.invoke(this);
	}

	protected final void doCentralDirectoryFound() {
		if (FOnCentralDirectoryFound.method.code != null) FOnCentralDirectoryFound.invoke(this);
	}

	protected final void doCentralDirectoryProcessed() {
		if (FOnCentralDirectoryProcessed.method.code != null) FOnCentralDirectoryProcessed.invoke(this);
	}

	/**
	 * TryContinue is set to true before the handler runs, so with no handler every recoverable
	 * error is passed over, and a handler aborts by clearing it; the callers then raise an
	 * exception.
	 */
	protected final void doArchiveError(int ErrorCode, String ErrorMessage, TSBBoolean TryContinue) {
		if (FOnArchiveError.method.code == null) {
			TSBBoolean.assign(true).fpcDeepCopy(TryContinue);
		} else {
			TSBBoolean.assign(true).fpcDeepCopy(TryContinue);
			FOnArchiveError.invoke(this, ErrorCode, ErrorMessage, TryContinue);
		}
	}

	/**
	 * Starts in central-directory mode, not one-pass, with state unknown; process binds the stream
	 * and the reader and sets the first real state.
	 */
	public TElZipProcessor() {
		{
			((TSBZipReadEvent) new TSBZipReadEvent()).fpcDeepCopy(FOnRead);
			((TSBZipReadEvent) new TSBZipReadEvent()).fpcDeepCopy(FOriginalOnRead);
			((TSBZipLocalFileHeaderLoadedEvent) new TSBZipLocalFileHeaderLoadedEvent()).fpcDeepCopy(FOnLocalFileHeaderLoaded);
			((TSBZipCentralFileHeaderLoadedEvent) new TSBZipCentralFileHeaderLoadedEvent()).fpcDeepCopy(FOnCentralFileHeaderLoaded);
			((TSBZipFileDataEvent) new TSBZipFileDataEvent()).fpcDeepCopy(FOnFileData);

			FEndOfData = false;
			FInputStream = null;
			FOnePass = false;
			FUseCentralDirectory = true;
			FCentralDirectoryAvailable = false;
			FProcessingState = SBZipEntities.ZIP_STATE_UNKNOWN;
			FProcessedTailData = 0;
			FEndOfCentralDir = null;
			FZip64EndOfCentralDir = null;
			FArchiveExtraData = null;
			FCurrentLocalHeader = null;
			FCurrentCentralHeader = null;
			FCurrentEntity = null;
			((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnFileHeadersLoaded);
			((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnCentralDirectoryProcessed);
			FProcessed = false;
			FZip64Format = false;
			FCentralDirSpool = SBUtils.emptyArray();
			FProcessedCentralDirData = 0;
			FCentralDirectorySignature = null;

		}
	}

	/**
	 * Frees the records this processor creates and keeps (both end records, the archive extra data
	 * and the directory signature) and releases both spools; the input stream and any current
	 * header are only dereferenced here, not freed.
	 */
	@Override
	public void Destroy() {
		if (FEndOfCentralDir != null) {
			final Object[] objs = new Object[] { FEndOfCentralDir };
			SBUtils.freeAndNil(objs);
			FEndOfCentralDir = (TElZipEndOfCentralDirectory) objs[0];
		}
		if (FZip64EndOfCentralDir != null) {
			final Object[] objs2 = new Object[] { FZip64EndOfCentralDir };
			SBUtils.freeAndNil(objs2);
			FZip64EndOfCentralDir = (TElZip64EndOfCentralDirectory) objs2[0];
		}
		if (FArchiveExtraData != null) {
			final Object[] objs3 = new Object[] { FArchiveExtraData };
			SBUtils.freeAndNil(objs3);
			FArchiveExtraData = (TElZipArchiveExtraData) objs3[0];
		}
		if (FCentralDirectorySignature != null) {
			final Object[] objs4 = new Object[] { FCentralDirectorySignature };
			SBUtils.freeAndNil(objs4);
			FCentralDirectorySignature = (TElZipCentralDirectorySignature) objs4[0];
		}
		FInputStream = null;
		FCurrentLocalHeader = null;
		FCurrentCentralHeader = null;
		FCurrentEntity = null;
		final byte[][] spoolRef = new byte[1][];
		system.fpc_initialize_array_dynarr(spoolRef, 0);
		spoolRef[0] = FInputSpool;
		SBUtils.releaseArray(spoolRef);
		FInputSpool = spoolRef[0];
		final byte[][] releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = FCentralDirSpool;
		SBUtils.releaseArray(releaseRef);
		FCentralDirSpool = releaseRef[0];
		super.Destroy();
	}

	public final void process(TElStream Stream) {
		try {
			FInputStream = Stream;
			(new TSBZipReadEvent(this, "onStreamRead", new Class<?>[]{
	        		Class.forName("org.freepascal.rtl.TObject"), 
	        		Class.forName("org.freepascal.rtl.TObject"), 
	        		Class.forName("[[B"), 
	        		int.class, 
	        		int.class, 
	        		Class.forName("[I"), 
	        		Class.forName("ObnoRix.Base.TSBBoolean")})).fpcDeepCopy(FOnRead); 
			FOnRead.fpcDeepCopy(FExternalReadEvent);
			// Central-directory mode needs to seek to the stream end, so it is refused in one-pass
			// mode; without it, parsing starts with a local header at the current stream position.
			if (!FUseCentralDirectory) FProcessingState = SBZipEntities.ZIP_STATE_LOCAL_FILE_HEADER; else {
				if (FOnePass) throw new EElZipError("Operation not supported in one-pass mode");
				FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY_SEARCH;
				FProcessedTailData = 0;
				FInputSpoolPosition = 0;
			}
			// All per-run state is reset, so nothing from an earlier stream carries over.
			FFileEntriesFound = 0;
			FCurrentEntity = null;
			FCurrentEntitySignature = 0;
			FCurrentLocalHeader = null;
			FCentralDirectoryAvailable = false;
			FSignatureRead = false;
			FEndOfData = false;
			final byte[][] spoolRef = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolRef, 0);
			spoolRef[0] = FInputSpool;
			SBUtils.setLength(spoolRef, 0);
			FInputSpool = spoolRef[0];
			FInputSpoolPosition = 0;
			FProcessed = false;
			FZip64Format = false;
			// Runs only the first step; getProcessed tells when further dataAvailable calls are no
			// longer needed.
			dataAvailable();
		} catch (Throwable thrown) {
			// Any throwable, including the checked ClassNotFoundException that Class.forName can
			// raise, propagates unwrapped through rethrow.
			throw rethrow(thrown);
		}
	}

    /**
     * Reads one local file header at the stream's current position into the caller's Header[0] and
     * returns true once it is loaded, with its data offset set to where the header ends. Returns
     * false when the signature is not a local header or fewer than 4 bytes could be buffered. An
     * exception is rethrown when SBUtils.defaultExceptionHandler returns true, otherwise swallowed
     * with the result left false.
     */
    public final boolean processLocalHeader(TElStream Stream, TElZipLocalFileHeader[] Header)
    {
      try {
        boolean result = false;
        result = false;
        FInputStream = Stream;
        (new TSBZipReadEvent(this, "onStreamRead", new Class<?>[]{
        		Class.forName("org.freepascal.rtl.TObject"), 
        		Class.forName("org.freepascal.rtl.TObject"), 
        		Class.forName("[[B"), 
        		int.class, 
        		int.class, 
        		Class.forName("[I"), 
        		Class.forName("ObnoRix.Base.TSBBoolean")})).fpcDeepCopy(FOnRead); 
		FOnRead.fpcDeepCopy(FExternalReadEvent);
        FCurrentLocalHeader = Header[0];
        final int[] sigRef = new int[] { FCurrentEntitySignature };
		boolean condition = readUInt32(sigRef);
        FCurrentEntitySignature = sigRef[0];
        // The signature bytes are already consumed, so the header is placed 4 bytes back from the
        // current position.
        if ((condition) && (FCurrentEntitySignature == SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER))
        {
            ((TElZipEntity) FCurrentLocalHeader).setPosition(FInputStream.getPosition() - 4);
            ((TElZipEntity) FCurrentLocalHeader).setOnRead(FOnRead);
            FCurrentLocalHeader.load(null);
            
            try {
            	boolean cond;
    			
                // Unlike dataAvailable this loops until the header is loaded, so the whole header
                // has to be readable in one call.
                do
                {
                	cond = ((TElZipEntity) FCurrentLocalHeader).getLoaded();
    				if (!(cond))
    					FCurrentLocalHeader.dataAvailable();
                } while (!(cond));
                
                FCurrentLocalHeader.setDataOffset(FInputStream.getPosition());
                result = true;
            } catch(Exception E) {
            	if (SBUtils.defaultExceptionHandler(E)) throw E;
			}
            
            // The header stays with the caller; only this reference is dropped.
            FCurrentLocalHeader = null;
        }
        return result;
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    /**
     * Runs the branch for FProcessingState once. A branch that lacks bytes returns early and
     * resumes from the same state and FSignatureRead on the next call, and a branch that changes
     * state does not run the new state in the same call. Once FProcessed is set, calls do nothing.
     */
    public final void dataAvailable()
    {
      try {
		int Size = 0;
        int i = 0;
        int Sig = 0;
        TElZip64EndOfCentralDirectoryLocator Zip64Locator = null;
        TSBBoolean Cont = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Cont);

        if (!FProcessed)
        {
            // Searches for the end of central directory record in a window over the stream tail
            // that grows by 1024 bytes per call.
            if (FProcessingState == SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY_SEARCH)
            {
                // Streams shorter than 22 bytes are rejected as fatal before anything is read.
                if (FInputStream.getLength() < 22) throw new EElZipFatalError("Invalid input block size");
                // Example: 5000-byte stream and empty spool: Size 1024, bytes 3976..4999 are read;
                // on the next call Size 2048, the stream seeks to 2952 and bytes 2952..3975 are
                // prepended.
                Size = (FInputSpool != null ? FInputSpool.length : 0) + 1024;
                if (Size > FInputStream.getLength()) Size = (int) FInputStream.getLength();
                if ((FInputSpool != null ? FInputSpool.length : 0) < Size)
                {
                    FInputStream.seek(-Size, TSBSeekOrigin.soFromEnd);
                    readDataToSpool(Size - (FInputSpool != null ? FInputSpool.length : 0), true);
                }
                Size = (FInputSpool != null ? FInputSpool.length : 0);
                // The scan runs backwards so that the signature nearest the end is found first,
                // and FProcessedTailData skips offsets already checked. After a failed 1024-byte
                // pass it is 1021, so with a 2048-byte spool this pass checks start offsets 1023
                // down to 0, the top three of which straddle the old boundary.
                for (i = (Size - FProcessedTailData) - 1; i >= 3; i--)
                {
                    Sig = SBZipUtils.bufferToUINT32(FInputSpool, i - 3);
                    if ((SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIR == Sig))
                    {
                        // The signature occupies i-3..i, so onSpoolRead serves the record body
                        // from i+1.
                        FInputSpoolPosition = i + 1;
                		FEndOfCentralDir = new TElZipEndOfCentralDirectory();
						FEndOfCentralDir.setOnRead(new TSBZipReadEvent(this, "onSpoolRead", new Class<?>[]{
		                		Class.forName("org.freepascal.rtl.TObject"), 
		                		Class.forName("org.freepascal.rtl.TObject"), 
		                		Class.forName("[[B"), 
		                		int.class, 
		                		int.class, 
		                		Class.forName("[I"), 
		                		Class.forName("ObnoRix.Base.TSBBoolean")}));
						try {
							FEndOfCentralDir.load(null);
							do
							{
								FEndOfCentralDir.dataAvailable();
							} while (!FEndOfCentralDir.getLoaded());
						} catch(Exception E) {
							// When defaultExceptionHandler returns true the exception is rethrown
							// unchanged; otherwise the damaged record is dropped and the error
							// handler chooses between aborting and the signature scan.
							if (SBUtils.defaultExceptionHandler(E)) throw E;
							final Object[] objs = new Object[] { FEndOfCentralDir };
							SBUtils.freeAndNil(objs);
							FEndOfCentralDir = (TElZipEndOfCentralDirectory) objs[0];
							doArchiveError(SBZipEntities.ZIP_ERROR_CDIR_LOCATOR_CORRUPTED, "Central directory locator corrupted or not found", Cont);
							if (!(TSBBoolean.assign(Cont))) throw E;
							seekForCentralDirectory();
							return;
						}
						// The position is derived from the stream length and the record's body
						// size, not from the offset where the signature was found.
						FEndOfCentralDir.setPosition(FInputStream.getLength() - (FEndOfCentralDir.getBodySize() & 0x00000000FFFFFFFFL));
						FCentralDirectoryAvailable = true;
						FNoCentralDirectorySize = false;
						// An offset of -1 or an entry count of 65535 marks values held in Zip64
						// records, the same markers the signature scan writes for Zip64.
						if ((FEndOfCentralDir.getCentralDirOffset() == -1) || (FEndOfCentralDir.getEntriesCount() == 65535))
						{
							// the Zip64 locator precedes the end of central directory record by 20 bytes
							if ((FEndOfCentralDir.getPosition() ^ 0x8000000000000000L) >= (20L ^ 0x8000000000000000L)) 
							{
								// readUInt32 reads through FOnRead, still bound to onStreamRead
								// here, and only reads when the spool is short, so the spool is
								// emptied first to make it read fresh bytes at the new position.
								final byte[][] spoolRef = new byte[1][];
								system.fpc_initialize_array_dynarr(spoolRef, 0);
								spoolRef[0] = FInputSpool;
								SBUtils.setLength(spoolRef, 0);
								FInputSpool = spoolRef[0];
								FInputSpoolPosition = 0;
								FInputStream.setPosition(FEndOfCentralDir.getPosition() - 20);
								final int[] sigRef = new int[] { FCurrentEntitySignature };
								readUInt32(sigRef);
								FCurrentEntitySignature = sigRef[0];
								if (FCurrentEntitySignature == SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR)
								{
									// The locator reads through its own onStreamRead binding and
									// is freed once its offset has been applied.
									Zip64Locator = new TElZip64EndOfCentralDirectoryLocator();
									((TElZipEntity) Zip64Locator).setOnRead(new TSBZipReadEvent(this, "onStreamRead", new Class<?>[]{
					                		Class.forName("org.freepascal.rtl.TObject"), 
					                		Class.forName("org.freepascal.rtl.TObject"), 
					                		Class.forName("[[B"), 
					                		int.class, 
					                		int.class, 
					                		Class.forName("[I"), 
					                		Class.forName("ObnoRix.Base.TSBBoolean")}));
									try {
										Zip64Locator.load(null);
										do
	    								{
											Zip64Locator.dataAvailable();
	    								} while (!((TElZipEntity) Zip64Locator).getLoaded());
										// The locator's offset points the stream at the Zip64 end
										// record, which the next state reads.
										FInputStream.setPosition(Zip64Locator.getOffset());
	    								final Object[] objs = new Object[] { Zip64Locator };
	    								SBUtils.freeAndNil(objs);
	    								Zip64Locator = (TElZip64EndOfCentralDirectoryLocator) objs[0];
									} catch (Exception E) {
										if (SBUtils.defaultExceptionHandler(E)) throw E;
										doArchiveError(SBZipEntities.ZIP_ERROR_ZIP64_LOCATOR_CORRUPTED, "Zip64 end of central directory locator record corrupted or not found", Cont);
										if (!(TSBBoolean.assign(Cont))) throw new EElZipFatalError("Unexpected packet signature");
										seekForCentralDirectory();
										return;
									}
									// doCentralDirectoryFound is not fired yet; the Zip64 state
									// fires it once the Zip64 record is loaded.
									FProcessingState = SBZipEntities.ZIP_STATE_ZIP64_END_OF_CENTRAL_DIR;
									FZip64Format = true;
									return;
								} else {
									doArchiveError(SBZipEntities.ZIP_ERROR_ZIP64_LOCATOR_CORRUPTED, "Zip64 end of central directory locator record corrupted or not found", Cont);
									if (!(TSBBoolean.assign(Cont))) throw new EElZipFatalError("Unexpected packet signature");
									seekForCentralDirectory();
									return;
								}
							} else throw new EElZipError("Invalid ZIP packet");
                        }
                        doCentralDirectoryFound();
                        FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY;
                        FZip64Format = false;
                        // The classic offset is widened as unsigned before seeking, and the spool
                        // is cleared so the next readUInt32 reads from the new position.
                        FInputStream.setPosition((FEndOfCentralDir.getCentralDirOffset()) & 0x00000000FFFFFFFFL);
                        final byte[][] spoolRef2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(spoolRef2, 0);
                        spoolRef2[0] = FInputSpool;
                        SBUtils.setLength(spoolRef2, 0);
                        FInputSpool = spoolRef2[0];
                        FInputSpoolPosition = 0;
                        return;
                    }
                }
                // Checked offsets are counted from the window end, so after the next prepend the
                // scan resumes just below them, including the starts that straddle the old
                // boundary.
                FProcessedTailData = (FInputSpool != null ? FInputSpool.length : 0) - 3;
                // Gives up once the window exceeds 4096 bytes, after windows of 1024, 2048, 3072,
                // 4096 and 5120 bytes, or once it covers the whole stream; otherwise the next call
                // widens it.
                if ((Size > 4096) || (Size >= FInputStream.getLength()))
                {
                    doArchiveError(SBZipEntities.ZIP_ERROR_CDIR_LOCATOR_CORRUPTED, "Central directory locator corrupted or not found", Cont);
                    if (!(TSBBoolean.assign(Cont))) throw new EElZipFatalError("Central directory locator corrupted or not found");
                    seekForCentralDirectory();
                }
                
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY_SEEK)
            {
                // Backward scan for central header signatures in blocks of 4096 new bytes,
                // counting every hit and tracking the earliest one. The first 3 bytes of each
                // block are kept, so a signature split across two blocks is still seen.
                Size = (FInputSpool != null ? FInputSpool.length : 0) + 4096;
                if ((Size + FDroppedTailData) > FInputStream.getLength()) Size = (int) (FInputStream.getLength() - FDroppedTailData);
                if ((FInputSpool != null ? FInputSpool.length : 0) < Size)
                {
                    FInputStream.seek(-Size - FDroppedTailData, TSBSeekOrigin.soFromEnd);
                    readDataToSpool(Size - (FInputSpool != null ? FInputSpool.length : 0), true);
                }
                Size = (FInputSpool != null ? FInputSpool.length : 0);
                for (i = Size - 1; i >= 3; i--)
                {
                    Sig = SBZipUtils.bufferToUINT32(FInputSpool, i - 3);
                    if ((SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER == Sig))
                    {
                        // Distance from the stream end to the signature start. Example: dropped 0,
                        // Size 4096, hit at i 4000 (start 3997): 4096-4000+3 = 99. Because i
                        // descends, the last hit recorded is the earliest header.
                        FLastCentralHeaderPosition = (FDroppedTailData + Size) - i + 3;
                        FCentralDirectoryEntriesFound++;
                    }
                }
                // The scan stops once it has covered more than 65541 bytes beyond the earliest
                // header without another hit, or has reached the stream start. With no header
                // found the position is -1, so the scan ends once more than 65540 bytes are
                // covered.
                if ((FLastCentralHeaderPosition + 4 + 65535 + 2 < (FDroppedTailData + Size - 3)) 
                	|| ((FDroppedTailData + Size) >= FInputStream.getLength()))
                {
                    if (FCentralDirectoryEntriesFound > 0)
                    {
                        // The distance from the end becomes an absolute offset from the stream
                        // start.
                        FLastCentralHeaderPosition = FInputStream.getLength() - FLastCentralHeaderPosition;
                        // Counts of 65535 or more, or offsets of 4294967295 or more, do not fit
                        // the classic fields, so Zip64 format is used; 70000 headers, for example,
                        // switch to Zip64.
                        if (FCentralDirectoryEntriesFound < 65535 && FLastCentralHeaderPosition < 4294967295L)
                            FZip64Format = false;
                        else
                            FZip64Format = true;
                    	FEndOfCentralDir = new TElZipEndOfCentralDirectory();
                        // The directory size is unknown, so 0 is stored and the trailing-signature
                        // check in the central directory branch is skipped.
                        FNoCentralDirectorySize = true;
                        if (!FZip64Format)
                        {
                        	FEndOfCentralDir.setEntriesCount((int) FCentralDirectoryEntriesFound);
                            FEndOfCentralDir.setCentralDirOffset((int) FLastCentralHeaderPosition);
                            FEndOfCentralDir.setCentralDirSize(0);
                        } else {
                        	FEndOfCentralDir.setEntriesCount(65535);
                        	FEndOfCentralDir.setCentralDirOffset(-1);
                        	FEndOfCentralDir.setCentralDirSize(-1);
                        	FZip64EndOfCentralDir = new TElZip64EndOfCentralDirectory();
                        	FZip64EndOfCentralDir.setEntriesCount(FCentralDirectoryEntriesFound);
                        	FZip64EndOfCentralDir.setCentralDirOffset(FLastCentralHeaderPosition);
                        	FZip64EndOfCentralDir.setCentralDirSize(0L);
                        }
                        doCentralDirectoryFound();
                        FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY;
                        FInputStream.setPosition(FLastCentralHeaderPosition);
                        final byte[][] spoolRef = new byte[1][];
                        system.fpc_initialize_array_dynarr(spoolRef, 0);
                        spoolRef[0] = FInputSpool;
                        SBUtils.setLength(spoolRef, 0);
                        FInputSpool = spoolRef[0];
                        FInputSpoolPosition = 0;
                        return;
                    }
                    doArchiveError(SBZipEntities.ZIP_ERROR_CDIR_NOT_FOUND, "Central directory not found", Cont);
                    if (!(TSBBoolean.assign(Cont))) throw new EElZipFatalError("Central directory not found");
                    // Last fallback: sequential parsing by local file headers from offset 0,
                    // without a central directory.
                    FCentralDirectoryAvailable = false;
                    final byte[][] spoolRef3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(spoolRef3, 0);
                    spoolRef3[0] = FInputSpool;
                    SBUtils.setLength(spoolRef3, 0);
                    FInputSpool = spoolRef3[0];
                    FInputSpoolPosition = 0;
                    FInputStream.seek(0, TSBSeekOrigin.soFromBeginning);
                    FProcessedTailData = 0;
                    FProcessingState = SBZipEntities.ZIP_STATE_LOCAL_FILE_HEADER;
                    return;
                }
                // The first 3 bytes of the block are kept and the rest counted as dropped; a
                // 4096-byte block adds 4093 to FDroppedTailData, and the next 4096 bytes read are
                // the ones just before the kept 3 bytes.
                i = (FInputSpool != null ? FInputSpool.length : 0) - 3;
                FDroppedTailData = FDroppedTailData + i;
            	final byte[][] spoolRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(spoolRef2, 0);
                spoolRef2[0] = FInputSpool;
                SBUtils.setLength(spoolRef2, 3);
                FInputSpool = spoolRef2[0];
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_ZIP64_END_OF_CENTRAL_DIR)
        	{
            	// The signature is read and the record created only on the first call of this
            	// state; later calls only feed the record.
            	if ((!(FSignatureRead)))
            	{
            	
            		final int[] sigRef = new int[] { FCurrentEntitySignature };
            		if (!(readUInt32(sigRef))) 
            		{
            			FCurrentEntitySignature = sigRef[0];
            			return;
            		}
                	FCurrentEntitySignature = sigRef[0];
            		FSignatureRead = true;
                	
                    if (FCurrentEntitySignature != SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR)
                    {
						doArchiveError(SBZipEntities.ZIP_ERROR_ZIP64_END_OF_CDIR_CORRUPTED, "Zip64 end of central directory record corrupted or not found", Cont);
                    	if (TSBBoolean.assign(Cont))
                    	{
                        	seekForCentralDirectory();
                        	return;
                    	}
                    	throw new EElZipError("Unexpected packet signature");
                    }
                    // The record starts at the signature just consumed, 4 bytes back.
                    FZip64EndOfCentralDir = new TElZip64EndOfCentralDirectory();
                    ((TElZipEntity) FZip64EndOfCentralDir).setPosition(FInputStream.getPosition() - 4);
                    ((TElZipEntity) FZip64EndOfCentralDir).setOnRead(FOnRead);
                    FZip64EndOfCentralDir.load(null);
            	}
            	
				try {
					FZip64EndOfCentralDir.dataAvailable();
				} catch (Exception E1) {
					if (SBUtils.defaultExceptionHandler(E1)) throw E1;
					doArchiveError(SBZipEntities.ZIP_ERROR_ZIP64_END_OF_CDIR_CORRUPTED, "Zip64 end of central directory record corrupted or not found", Cont);
                	if (TSBBoolean.assign(Cont))
                	{
                    	seekForCentralDirectory();
                    	return;
                	}
                	throw E1;
				}
                
                // Nothing else happens until the record is complete; each further call feeds it
                // more bytes.
                if (FZip64EndOfCentralDir.getLoaded())
                {
                    doCentralDirectoryFound();
                    FInputStream.setPosition(FZip64EndOfCentralDir.getCentralDirOffset());
                	FSignatureRead = false;
                	if (this.getCentralDirectoryCompressed() || this.getCentralDirectoryEncrypted())
                	{
                		// keep the original reader; the central directory is read through the processing handler
                		FOnRead.fpcDeepCopy(FOriginalOnRead);
                	
                		(new TSBZipReadEvent(this, "onCentralDirectoryRead", new Class<?>[]{
                        		Class.forName("org.freepascal.rtl.TObject"), 
                        		Class.forName("org.freepascal.rtl.TObject"), 
                        		Class.forName("[[B"), 
                        		int.class, 
                        		int.class, 
                        		Class.forName("[I"), 
                        		Class.forName("ObnoRix.Base.TSBBoolean")})).fpcDeepCopy(FOnRead);
                    	// A compressed or encrypted directory is read with a fresh raw-byte count
                    	// and an empty queue, starting in the archive extra data state because
                    	// that record can come before the first header.
                    	FProcessedCentralDirData = 0;
    					final byte[][] spoolRef = new byte[1][];
    					system.fpc_initialize_array_dynarr(spoolRef, 0);
                        spoolRef[0] = FCentralDirSpool;
                        SBUtils.setLength(spoolRef, 0);
                        FCentralDirSpool = spoolRef[0];
                		FProcessingState = SBZipEntities.ZIP_STATE_ARCHIVE_EXTRA_DATA;
                		return;
                	}
                	FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY;
                }
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_ARCHIVE_EXTRA_DATA)
        	{
            	if ((!(FSignatureRead)))
            	{
            		final int[] sigRef = new int[] { FCurrentEntitySignature };
            		if (!(readUInt32(sigRef))) 
            		{
            			FCurrentEntitySignature = sigRef[0];
            			return;
            		}
                	FCurrentEntitySignature = sigRef[0];
            		FSignatureRead = true;
            		
            		// Without an archive extra data record the first header is created here, and
            		// FSignatureRead stays true so the central directory branch loads it without
            		// reading another signature; position 0 is used because these bytes come from
            		// the processed data, where stream positions do not apply.
            		if (FCurrentEntitySignature == SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER)
            		{
                    	FCurrentCentralHeader = new TElZipCentralFileHeader();
                		((TElZipEntity) FCurrentCentralHeader).setPosition(0);
                		((TElZipEntity) FCurrentCentralHeader).setOnRead(FOnRead);
                		FCurrentCentralHeader.load(null);
                		FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY;
            			return;
            		}
            		if (FCurrentEntitySignature != SBZipUtils.ZIP_SIGNATURE_ARCHIVE_EXTRA_DATA)
            		{
						throw new EElZipError("Unexpected packet signature");
            		}
            		
                    // The archive extra data record is kept until Destroy and is exposed through
                    // getArchiveExtraData.
                    FArchiveExtraData = new TElZipArchiveExtraData();
                    ((TElZipEntity) FArchiveExtraData).setPosition(0);
                    ((TElZipEntity) FArchiveExtraData).setOnRead(FOnRead);
                    FArchiveExtraData.load(null);
            	}
            	
            	FArchiveExtraData.dataAvailable();
            	if (((TElZipEntity) FArchiveExtraData).getLoaded()) 
            	{
            		FSignatureRead = false;
            		FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY;
            		return;
            	}
        	} else if (FProcessingState == SBZipEntities.ZIP_STATE_CENTRAL_DIRECTORY)
            {
                // Headers are loaded until the number loaded equals the entry count from the end
                // records.
                if (getCentralDirectoryEntriesCount() != FFileEntriesFound)
                {
                    if ((!(FSignatureRead)))
                    {
                		final int[] sigRef = new int[] { FCurrentEntitySignature };
                		if (!(readUInt32(sigRef))) 
                		{
                			FCurrentEntitySignature = sigRef[0];
                			return;
                		}
                    	FCurrentEntitySignature = sigRef[0];
                		FSignatureRead = true;
						if (FCurrentEntitySignature != SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER) 
						{
                        		throw new EElZipError("Unexpected packet signature");
						}
	                	FCurrentCentralHeader = new TElZipCentralFileHeader();
	                	// Processed bytes have no stream offset, so position 0 is used; otherwise
	                	// the header starts at the consumed signature.
	                	if ((this.getCentralDirectoryCompressed()) 
	                		|| (this.getCentralDirectoryEncrypted())) 
	                	{
	                		((TElZipEntity) FCurrentCentralHeader).setPosition(0);
	                	} else {
	                		((TElZipEntity) FCurrentCentralHeader).setPosition(FInputStream.getPosition() - 4);
	                	}
                    	((TElZipEntity) FCurrentCentralHeader).setOnRead(FOnRead);
                    	FCurrentCentralHeader.load(null);
                    }
                    
                    FCurrentCentralHeader.dataAvailable();
                    if (((TElZipEntity) FCurrentCentralHeader).getLoaded())
                    {
                        // The header is freed right after the event, so handlers have to take what
                        // they need during the call.
                        doCentralFileHeaderLoaded(FCurrentCentralHeader);
                        
    					final Object[] objs = new Object[] { FCurrentCentralHeader };
						SBUtils.freeAndNil(objs);
    					FCurrentCentralHeader = (TElZipCentralFileHeader) objs[0];
                        FSignatureRead = false;
                        FFileEntriesFound++;
                    }
                } else {
                	// The stream reader is restored once the processed directory is fully read.
                	if (getCentralDirectoryCompressed() || getCentralDirectoryEncrypted())
                    	FOriginalOnRead.fpcDeepCopy(FOnRead);
					doFileHeadersLoaded();
					// When the real directory size is known and the stream is not at offset plus
					// size, the remaining bytes are taken to be a central directory digital
					// signature. Example: offset 1000, size 520, stream at 1500: the signature
					// record is read next.
					if (!FNoCentralDirectorySize)
					{
						long cdSize = getCentralDirectorySize();
						long cdPos = getCentralDirectoryPosition();
						if (cdPos + cdSize != FInputStream.getPosition())
						{
							FProcessingState = SBZipEntities.ZIP_STATE_CENTRAL_DIR_SIGNATURE;
							FSignatureRead = false;
							return;
						}
					}
                    FProcessed = true;
                    doCentralDirectoryProcessed();
                    return;
                }
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_CENTRAL_DIR_SIGNATURE)
        	{
            	// The signature record is read the same way as the other records, and it completes
            	// processing once loaded.
            	if ((!(FSignatureRead)))
            	{
            		final int[] sigRef = new int[] { FCurrentEntitySignature };
            		if (!(readUInt32(sigRef))) 
            		{
            			FCurrentEntitySignature = sigRef[0];
            			return;
            		}
                	FCurrentEntitySignature = sigRef[0];
	                FSignatureRead = true;
            	
                    if (FCurrentEntitySignature != SBZipUtils.ZIP_SIGNATURE_DIGITAL_SIGNATURE)
				    {
					    throw new EElZipError("Unexpected packet signature");
				    }
                    FCentralDirectorySignature = new TElZipCentralDirectorySignature();
                    ((TElZipEntity) FCentralDirectorySignature).setPosition(FInputStream.getPosition());
                    ((TElZipEntity) FCentralDirectorySignature).setOnRead(FOnRead);
                    FCentralDirectorySignature.load(null);
            	}
                
            	FCentralDirectorySignature.dataAvailable();
                if (((TElZipEntity) FCentralDirectorySignature).getLoaded())
                {
                	FProcessed = true;
                    doCentralDirectoryProcessed();
                    return;
                }
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_LOCAL_FILE_HEADER)
        	{
            	// Any signature other than a local header, such as the start of the central
            	// directory, ends the sequential walk as processed.
            	if ((!(FSignatureRead)))
            	{
            		final int[] sigRef = new int[] { FCurrentEntitySignature };
            		if (!(readUInt32(sigRef))) 
            		{
            			FCurrentEntitySignature = sigRef[0];
            			return;
            		}
                	FCurrentEntitySignature = sigRef[0];
            		FSignatureRead = true;
	        		if ((FCurrentEntitySignature != SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER)) 
	                {
	                    doFileHeadersLoaded();
	                    FProcessed = true;
	                    return;
	                }
	            	FCurrentLocalHeader = new TElZipLocalFileHeader();
                    ((TElZipEntity) FCurrentLocalHeader).setPosition(FInputStream.getPosition() - 4);
                    ((TElZipEntity) FCurrentLocalHeader).setOnRead(FOnRead);
                    FCurrentLocalHeader.load(null);
            	}
                
				FCurrentLocalHeader.dataAvailable();
                if (((TElZipEntity) FCurrentLocalHeader).getLoaded())
                {
                    // The entry's data starts where the loaded header ended.
                    FCurrentLocalHeader.setDataOffset(FInputStream.getPosition());
                    doLocalFileHeaderLoaded(FCurrentLocalHeader);
                	// File data is handled on the next call, not in this one.
                	FProcessingState = SBZipEntities.ZIP_STATE_FILE_DATA;
                	FSignatureRead = false;
                } else {
                	return;
                }
            } else if (FProcessingState == SBZipEntities.ZIP_STATE_FILE_DATA)
        	{
            	if (FCurrentLocalHeader == null)
            		throw new EElZipError("Invalid data sequence");
            	doFileData(FCurrentLocalHeader);
            	// Without a data descriptor the entry is finished and its header freed; with one,
            	// the descriptor that follows the data is attached to the header and loaded next.
            	if ((!(FCurrentLocalHeader.getDataDescriptorUsed())))
            	{
            		FProcessingState = SBZipEntities.ZIP_STATE_LOCAL_FILE_HEADER;
            		FSignatureRead = false;
    					final Object[] objs = new Object[] { FCurrentLocalHeader };
						SBUtils.freeAndNil(objs);
    					FCurrentLocalHeader = (TElZipLocalFileHeader) objs[0];
            	} else {
            		FProcessingState = SBZipEntities.ZIP_STATE_DATA_DESCRIPTOR;
                    FCurrentLocalHeader.setDataDescriptor(new TElZipDataDescriptor());
                    ((TElZipEntity) FCurrentLocalHeader.getDataDescriptor()).setOnRead(FOnRead);
                    FCurrentLocalHeader.getDataDescriptor().load(null);
            	}
        	} else if (FProcessingState == SBZipEntities.ZIP_STATE_DATA_DESCRIPTOR)
        	{
            	if (FCurrentLocalHeader == null)
            		throw new EElZipError("Invalid data sequence");
                FCurrentLocalHeader.getDataDescriptor().dataAvailable();
                if (((TElZipEntity) FCurrentLocalHeader.getDataDescriptor()).getLoaded())
                {
                    // Handlers get the header with its descriptor attached, and the header is
                    // freed right after the event.
                    doDataDescriptorLoaded(FCurrentLocalHeader);
                    FProcessingState = SBZipEntities.ZIP_STATE_LOCAL_FILE_HEADER;
                    FSignatureRead = false;
                    final Object[] objs = new Object[] { FCurrentLocalHeader };
					SBUtils.freeAndNil(objs);
                    FCurrentLocalHeader = (TElZipLocalFileHeader) objs[0];
                }
        	}
        }
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    public boolean getProcessed()
    {
        return FProcessed;
    }

    public boolean getEndOfData()
    {
        return FEndOfData;
    }

    public boolean getUseCentralDirectory()
    {
        return FUseCentralDirectory;
    }

    /**
     * Only process reads this flag, so changing it affects the next run and not the current one.
     */
    public void setUseCentralDirectory(boolean Value)
    {
        FUseCentralDirectory = Value;
    }

    public boolean getOnePass()
    {
        return FOnePass;
    }

    public void setOnePass(boolean Value)
    {
        FOnePass = Value;
    }

    /**
     * True after a Zip64 locator was followed, or after the signature scan needed Zip64 values.
     */
    public boolean getZip64Format()
    {
        return FZip64Format;
    }

    public TElZipEndOfCentralDirectory getEndOfCentralDir()
    {
        return FEndOfCentralDir;
    }

    public TElZip64EndOfCentralDirectory getZip64EndOfCentralDir()
    {
        return FZip64EndOfCentralDir;
    }

    public TElZipCentralDirectorySignature getCentralDirectorySignature()
    {
        return FCentralDirectorySignature;
    }

    public TElZipArchiveExtraData getArchiveExtraData()
    {
        return FArchiveExtraData;
    }

    /**
     * Event accessors return a new object filled by fpcDeepCopy from the field, and setters fill
     * the field from Value the same way.
     */
    public TSBZipLocalFileHeaderLoadedEvent getOnLocalFileHeaderLoaded()
    {
        TSBZipLocalFileHeaderLoadedEvent result = new TSBZipLocalFileHeaderLoadedEvent();
        FOnLocalFileHeaderLoaded.fpcDeepCopy(result);
        return result;
    }

    public void setOnLocalFileHeaderLoaded(TSBZipLocalFileHeaderLoadedEvent Value)
    {
        Value.fpcDeepCopy(FOnLocalFileHeaderLoaded);
    }

    public TSBZipDataDescriptorLoadedEvent getOnDataDescriptorLoaded()
    {
        TSBZipDataDescriptorLoadedEvent result = new TSBZipDataDescriptorLoadedEvent();
        FOnDataDescriptorLoaded.fpcDeepCopy(result);
        return result;
    }

    public void setOnDataDescriptorLoaded(TSBZipDataDescriptorLoadedEvent Value)
    {
        Value.fpcDeepCopy(FOnDataDescriptorLoaded);
    }

    public TSBZipCentralFileHeaderLoadedEvent getOnCentralFileHeaderLoaded()
    {
        TSBZipCentralFileHeaderLoadedEvent result = new TSBZipCentralFileHeaderLoadedEvent();
        FOnCentralFileHeaderLoaded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCentralFileHeaderLoaded(TSBZipCentralFileHeaderLoadedEvent Value)
    {
        Value.fpcDeepCopy(FOnCentralFileHeaderLoaded);
    }

    public TSBZipFileDataEvent getOnFileData()
    {
        TSBZipFileDataEvent result = new TSBZipFileDataEvent();
        FOnFileData.fpcDeepCopy(result);
        return result;
    }

    public void setOnFileData(TSBZipFileDataEvent Value)
    {
        Value.fpcDeepCopy(FOnFileData);
    }

    public TNotifyEvent getOnFileHeadersLoaded()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnFileHeadersLoaded.fpcDeepCopy(result);
        return result;
    }

    public void setOnFileHeadersLoaded(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnFileHeadersLoaded);
    }

    public TNotifyEvent getOnCentralDirectoryFound()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnCentralDirectoryFound.fpcDeepCopy(result);
        return result;
    }

    public void setOnCentralDirectoryFound(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnCentralDirectoryFound);
    }

    /**
     * This handler has to be set before reading an archive whose central directory is compressed
     * or encrypted.
     */
    public TSBZipCentralDirectoryProcessEvent getOnProcessCentralDirectory()
    {
        TSBZipCentralDirectoryProcessEvent result = new TSBZipCentralDirectoryProcessEvent();
        FOnProcessCentralDirectory.fpcDeepCopy(result);
        return result;
    }

    public void setOnProcessCentralDirectory(TSBZipCentralDirectoryProcessEvent Value)
    {
        Value.fpcDeepCopy(FOnProcessCentralDirectory);
    }

    public TNotifyEvent getOnCentralDirectoryProcessed()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnCentralDirectoryProcessed.fpcDeepCopy(result);
        return result;
    }

    public void setOnCentralDirectoryProcessed(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnCentralDirectoryProcessed);
    }

    public TSBZipArchiveErrorEvent getOnArchiveError()
    {
        TSBZipArchiveErrorEvent result = new TSBZipArchiveErrorEvent();
        FOnArchiveError.fpcDeepCopy(result);
        return result;
    }

    public void setOnArchiveError(TSBZipArchiveErrorEvent Value)
    {
        Value.fpcDeepCopy(FOnArchiveError);
    }

	/**
	 * Throws any Throwable, checked ones included, without wrapping: the cast to T is erased, so
	 * the compiler treats the throw as unchecked. It never returns; the RuntimeException return
	 * type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
