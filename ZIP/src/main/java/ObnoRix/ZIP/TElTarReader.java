/*
 * Reads a tar archive, which may be wrapped in GZip or BZip2, into a tree of directory entries,
 * and extracts entries to disk, to caller streams or to a byte array. open picks a work stream,
 * decompressing the whole input into memory if needed. A TElTarProcessor then walks the headers,
 * and each loaded header becomes an entry under the root directory through tarFileHeaderLoaded.
 * The extract overloads and extractContents set shared extraction state (target path, masks,
 * overall totals) and recurse through internalExtract. For each file it gets an output stream,
 * seeks the work stream to the entry data and pumps it in buffer-sized chunks through one
 * processing unit. Callers must open before extracting and close or Destroy afterwards; events let
 * them supply streams, cancel, and choose how failures are handled.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElTarFileHeader;
import ObnoRix.Base.TElTarProcessor;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBTarArchiveErrorEvent;
import ObnoRix.Base.TSBTarFileHeaderLoadedEvent;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Relies on the inherited FWorkStream, FDirectory, FOpened, FOwnStream and FIsReadOnly fields;
 * FWorkStream is what entries are read from, while FInputStream is the stream the archive was
 * opened on.
 */
public class TElTarReader extends TElBaseArchive
{
	
	/**
	 * Stream the archive was opened on; close frees it only when FOwnStream is set, which is the
	 * case for the file-name overload of open.
	 */
	protected TElStream FInputStream;	
	/**
	 * File-name part of the extraction mask; non-empty only during extract(Mask, ...), which
	 * resets it to empty in a finally block.
	 */
	protected String FFileMask;
	/**
	 * Directory part of the extraction mask, set and reset together with FFileMask.
	 */
	protected String FDirectoryMask;
	/**
	 * Created anew by each internalOpen and freed by close or when opening fails.
	 */
	protected TElTarProcessor FTarProcessor;
	/**
	 * Bytes of the current entry already handed to the processing unit; reset to 0 by
	 * internalBeginExtraction and compared with the entry size to end the read loop.
	 */
	protected long FProcessed;
	/**
	 * Sum of the sizes of entries fully extracted in the current extract call, added to FProcessed
	 * for the overall progress figure.
	 */
	protected long FOverallProcessed;
	/**
	 * Bytes the current extract call expects to process; it is reduced whenever an entry is
	 * declined, skipped or ignored, so the overall progress can still reach its total.
	 */
	protected long FOverallTotal;
	/**
	 * True when FExtractionStream was created here (a file opened through the adapter) and must be
	 * freed after the entry; false when it came from the entry or an event handler.
	 */
	protected boolean FOwnExtractionStream;
	/**
	 * Holds the units that receive entry data; createExtractionProcessingUnits fills it with
	 * exactly one unit per entry, and clearProcessingUnits frees them.
	 */
	protected ArrayList FProcessingUnits;
	/**
	 * Flat list of entries kept in step with the tree through doEntryAdded and doEntryRemoved, and
	 * cleared together with the directory.
	 */
	protected ArrayList FArchiveEntries;
	/**
	 * Used as the continue decision for archive errors when no OnArchiveError handler is set; true
	 * by default.
	 */
	protected boolean FIgnoreArchiveErrors;
	/**
	 * Set by createExtractionFile when the user chooses ignore or skip; internalExtract resets it
	 * at the start of each entry and uses it to bypass reading.
	 */
	protected boolean FSkipCurrentEntry;
	/**
	 * Read buffer, sized to TAR_BUFFER_SIZE on each internalBeginExtraction.
	 */
	protected byte[] FBuffer;
	/**
	 * Root output directory; every path created on disk must resolve inside it.
	 */
	protected String FExtractionPath;
	protected String FExtractionMask;
	/**
	 * True when the current extract call was given a non-empty output path, so files and
	 * directories are created through the file system adapter rather than handed to events.
	 */
	protected boolean FExtractingToPath;
	/**
	 * Output stream for the entry being extracted; freed after the entry only if
	 * FOwnExtractionStream is set.
	 */
	protected TElStream FExtractionStream;
	protected boolean FCaseSensitiveFilenames;
	/**
	 * When true, entry data is still read and processed, but the unit's output stream is null and
	 * no file, directory or stream is requested.
	 */
	protected boolean FDiscardOutput;
	/**
	 * When both this and FCheckingArchive are set, internalExtract returns at once for every
	 * entry.
	 */
	protected boolean FArchiveCheckFailed;
	protected boolean FCheckingArchive;
	protected String FFilenamesCharset;
	/**
	 * Converts Unicode names to the archive charset; configured by setFilenamesCharset.
	 */
	protected TPlConverter FFilenameToArchiveConverter;
	/**
	 * Converts archive-charset names back to Unicode; configured by setFilenamesCharset.
	 */
	protected TPlConverter FFilenameFromArchiveConverter;
	/**
	 * Ordinal 0 reads the input as plain tar, 1 as GZip, and any other value as BZip2 (see
	 * internalOpen); read only when opening and closing.
	 */
	protected TSBTarCompressMethod FCompressionMethod;
	/**
	 * Disk adapter owned by this reader and freed in Destroy; used whenever no custom adapter is
	 * set.
	 */
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	/**
	 * Optional caller adapter; Destroy only drops the reference.
	 */
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TSBTarProgressEvent FOnProgress;
	protected TSBTarExtractionStreamNeededEvent FOnExtractionStreamNeeded;
	protected TSBTarExtractionStartEvent FOnExtractionStart;
	protected TSBTarExtractionFinishedEvent FOnExtractionFinished;
	protected TSBTarExtractionMakeDirectoryEvent FOnExtractionMakeDirectory;
	protected TSBTarUserActionNeededEvent FOnUserActionNeeded;
	protected TSBTarArchiveErrorEvent FOnArchiveError;
	protected TSBTarUnCompressionTarFromGZipStartEvent FOnUnCompressionTarFromGZipStart;
	protected TSBTarUnCompressionTarFromGZipFinishedEvent FOnUnCompressionTarFromGZipFinished;
	protected TSBTarUnCompressionTarFromBZip2StartEvent FOnUnCompressionTarFromBZip2Start;
	protected TSBTarUnCompressionTarFromBZip2FinishedEvent FOnUnCompressionTarFromBZip2Finished;
	
	/**
	 * Defaults the decision to true before the handler runs, so decompression proceeds unless a
	 * handler turns it off.
	 */
	protected final void doUnCompressionTarFromGZipStart(TSBBoolean DoUnCompress)
	{
		TSBBoolean.assign(true).fpcDeepCopy(DoUnCompress);
		if (this.FOnUnCompressionTarFromGZipStart.method.code != null)
			this.FOnUnCompressionTarFromGZipStart.invoke(this, DoUnCompress);
	}
	
	protected final void doUnCompressionTarFromGZipFinished()
	{
		if (this.FOnUnCompressionTarFromGZipFinished.method.code != null)
			this.FOnUnCompressionTarFromGZipFinished.invoke(this);
	}
	
	/**
	 * Same contract as the GZip variant: the decision starts at true and a handler may clear it.
	 */
	protected final void doUnCompressionTarFromBZip2Start(TSBBoolean DoUnCompress)
	{
		TSBBoolean.assign(true).fpcDeepCopy(DoUnCompress);
		if (this.FOnUnCompressionTarFromBZip2Start.method.code != null)
			this.FOnUnCompressionTarFromBZip2Start.invoke(this, DoUnCompress);
	}
	
	protected final void doUnCompressionTarFromBZip2Finished()
	{
		if (this.FOnUnCompressionTarFromBZip2Finished.method.code != null)
			this.FOnUnCompressionTarFromBZip2Finished.invoke(this);
	}
	
	/**
	 * Forwards decompressor progress to OnProgress with the overall pair set to zero; Cancel is
	 * reset to false only when a handler is attached.
	 */
	protected final void doUnCompressProgress(TObject Sender, long Processed, long Total, TSBBoolean Cancel)
	{
		if (this.FOnProgress.method.code != null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			this.FOnProgress.invoke(this, Processed, Total, 0L, 0L, Cancel);
		}
	}
	
	/**
	 * Decompresses the whole GZip input into a new memory stream that becomes FWorkStream, so the
	 * tar processor and later seeks work on uncompressed bytes. If the start handler declines,
	 * FWorkStream is left null.
	 */
	protected final void unCompressGZip()
	{
		TSBBoolean DoUnCompress = new TSBBoolean();
		TElGZipReader GZipReader = null;
		TSBBoolean.assign(false).fpcDeepCopy(DoUnCompress);
		this.doUnCompressionTarFromGZipStart(DoUnCompress);
		// Double negation: the branch runs when DoUnCompress is true.
		if (!TSBBoolean.not(DoUnCompress))
		{
			GZipReader = new TElGZipReader(null);
			try
			{
				// The progress binding finds doUnCompressProgress by name and these argument
				// types, so renaming that method or changing its parameters breaks the binding.
				Class[] argTypes = new Class[4];
				Class[] argTypesRef = argTypes;
				argTypesRef[0] = TObject.class;
				argTypesRef[1] = long.class;
				argTypesRef[2] = long.class;
				argTypesRef[3] = TSBBoolean.class;
				GZipReader.setOnProgress(new TSBGZipProgressEvent(this, "doUnCompressProgress", argTypes));
				try
				{
					GZipReader.open(this.FInputStream);
					super.FWorkStream = new TElMemoryStream();
					GZipReader.extract(super.FWorkStream);
					GZipReader.close();
				}
				catch(Throwable ee)
				{
					// Dropping the partly filled stream keeps close from treating it as a valid
					// work stream.
					super.FWorkStream = null;
					throw ee;
				}
			}
			finally
			{
				// Runs on success and failure, so the reader is always freed and the finished
				// event always fires, even after an exception.
				Object[] holder = new Object[1];
				holder[0] = GZipReader;
				SBUtils.freeAndNil(holder);
				GZipReader = (TElGZipReader)holder[0];
				this.doUnCompressionTarFromGZipFinished();
			}
		}
		else
			super.FWorkStream = null;
	}
	
	/**
	 * BZip2 counterpart of unCompressGZip with the same flow: start event, full decompression into
	 * a memory FWorkStream, cleanup and finished event in finally.
	 */
	protected final void unCompressBZip2()
	{
		TSBBoolean DoUnCompress = new TSBBoolean();
		TElBZip2Reader BZip2Reader = null;
		TSBBoolean.assign(false).fpcDeepCopy(DoUnCompress);
		this.doUnCompressionTarFromBZip2Start(DoUnCompress);
		if (!TSBBoolean.not(DoUnCompress))
		{
			BZip2Reader = new TElBZip2Reader(null);
			try
			{
				Class[] argTypes = new Class[4];
				Class[] argTypesRef = argTypes;
				argTypesRef[0] = TObject.class;
				argTypesRef[1] = long.class;
				argTypesRef[2] = long.class;
				argTypesRef[3] = TSBBoolean.class;
				// Bound by method name and argument types, as in unCompressGZip.
				BZip2Reader.setOnProgress(new TSBBzip2ProgressEvent(this, "doUnCompressProgress", argTypes));
				try
				{
					BZip2Reader.open(this.FInputStream);
					super.FWorkStream = new TElMemoryStream();
					BZip2Reader.extract(super.FWorkStream);
					BZip2Reader.close();
				}
				catch(Throwable ee)
				{
					super.FWorkStream = null;
					throw ee;
				}
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = BZip2Reader;
				SBUtils.freeAndNil(holder);
				BZip2Reader = (TElBZip2Reader)holder[0];
				this.doUnCompressionTarFromBZip2Finished();
			}
		}
		else
			super.FWorkStream = null;
	}
	
	/**
	 * A null or empty value is ignored and keeps the previous charset. Otherwise both converters
	 * are set, one from unicode to Value and one from Value back to unicode.
	 */
	public final void setFilenamesCharset(String Value)
	{
		int length;
		if (Value == null)
			length = 0;
		else
			length = Value.length();
		if (length > 0)
		{
			this.FFilenamesCharset = Value;
			this.FFilenameToArchiveConverter.setSrcCharsetName("unicode");
			this.FFilenameToArchiveConverter.setDstCharsetName(Value);
			this.FFilenameFromArchiveConverter.setSrcCharsetName(Value);
			this.FFilenameFromArchiveConverter.setDstCharsetName("unicode");
		}
	}
	
	/**
	 * Encodes the name as UTF-16LE bytes, runs them through FFilenameToArchiveConverter into the
	 * archive charset and returns the resulting bytes; a null or empty name gives the empty array.
	 */
	protected final byte[] filenameToBytes(String Filename)
	{
		byte[] result = new byte[0];
		AnsistringClass Buf = null;
		AnsistringClass Dst = null;
		int length;
		if (Filename == null)
			length = 0;
		else
			length = Filename.length();
		if (length != 0)
		{
			Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Filename));
			TPlConverter converter = this.FFilenameToArchiveConverter;
			AnsistringClass[] out = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(out, 0);
			AnsistringClass[] outRef = out;
			converter.convert(Buf, outRef, (short)0);
			Dst = outRef[0];
			result = SBUtils.bytesOfAnsiString(Dst);
			// The holder arrays only let releaseString take its argument by reference; the result
			// bytes were already copied out.
			AnsistringClass[] dstHolder = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(dstHolder, 0);
			AnsistringClass[] dstRef = dstHolder;
			dstRef[0] = Dst;
			SBUtils.releaseString(dstRef);
			Dst = dstRef[0];
			AnsistringClass[] bufHolder = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(bufHolder, 0);
			AnsistringClass[] bufRef = bufHolder;
			bufRef[0] = Buf;
			SBUtils.releaseString(bufRef);
			Buf = bufRef[0];
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}
	
	/**
	 * Reverse of filenameToBytes: the raw archive bytes are converted to Unicode by
	 * FFilenameFromArchiveConverter and the result decoded as UTF-16LE; null or empty input
	 * returns an empty string.
	 */
	protected final String filenameFromBytes(byte[] Filename)
	{
		String result = "";
		AnsistringClass Buf = null;
		AnsistringClass NewBuf = null;
		if ((Filename != null ? Filename.length : 0) != 0)
		{
			TPlConverter converter = this.FFilenameFromArchiveConverter;
			AnsistringClass source = SBUtils.ansiStringOfBytes(Filename);
			AnsistringClass[] out = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(out, 0);
			AnsistringClass[] outRef = out;
			converter.convert(source, outRef, (short)0);
			NewBuf = outRef[0];
			byte[] bytes = SBUtils.bytesOfAnsiString(NewBuf);
			int length;
			if (NewBuf == null)
				length = 0;
			else
				length = NewBuf.length();
			result = SBUtils.getStringUTF16LE(bytes, 0, length);
			AnsistringClass[] newBufHolder = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(newBufHolder, 0);
			AnsistringClass[] newBufRef = newBufHolder;
			newBufRef[0] = NewBuf;
			SBUtils.releaseString(newBufRef);
			NewBuf = newBufRef[0];
			AnsistringClass[] bufHolder = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(bufHolder, 0);
			AnsistringClass[] bufRef = bufHolder;
			bufRef[0] = Buf;
			SBUtils.releaseString(bufRef);
			Buf = bufRef[0];
		}
		else
			result = "";
		return result;
	}
	
	/**
	 * Chooses the work stream by compression ordinal, rebuilds the entry tree from scratch and
	 * parses every header before marking the archive open. On any failure the processor is freed
	 * and the tree cleared before rethrowing, so FOpened stays false.
	 */
	protected final void internalOpen()
	{
		switch (this.FCompressionMethod.fpcOrdinal())
		{
			case 0:
				// Uncompressed archives are read in place, so FWorkStream and FInputStream are the
				// same object; close therefore frees FWorkStream only for compressed archives.
				this.FWorkStream = this.FInputStream;
				break;
			case 1:
				this.unCompressGZip();
				break;
			default :
				this.unCompressBZip2();
				break;
		}
		// Clearing first drops entries from a previous open, so headers are not appended twice.
		this.getDirectory().clear();
		this.FArchiveEntries.clear();
		this.FTarProcessor = new TElTarProcessor();
		TElTarProcessor processor = this.FTarProcessor;
		// The header and error callbacks are bound by method name (tarFileHeaderLoaded,
		// tarArchiveError) with these exact argument types.
		Class[] argTypes = new Class[2];
		Class[] argTypesRef = argTypes;
		argTypesRef[0] = TObject.class;
		argTypesRef[1] = TElTarFileHeader.class;
		processor.setOnTarFileHeaderLoaded(new TSBTarFileHeaderLoadedEvent(this, "tarFileHeaderLoaded", argTypes));
		TElTarProcessor processor1 = this.FTarProcessor;
		Class[] errorArgTypes = new Class[4];
		Class[] errorArgTypesRef = errorArgTypes;
		errorArgTypesRef[0] = TObject.class;
		errorArgTypesRef[1] = int.class;
		errorArgTypesRef[2] = String.class;
		errorArgTypesRef[3] = TSBBoolean.class;
		processor1.setOnArchiveError(new TSBTarArchiveErrorEvent(this, "tarArchiveError", errorArgTypes));
		try
		{
			// process starts parsing, and dataAvailable is called until the processor reports it
			// is done; every header found fires tarFileHeaderLoaded on this thread before FOpened
			// is set.
			this.FTarProcessor.process(super.FWorkStream);
			while (!(this.FTarProcessor.getProcessed()))
				this.FTarProcessor.dataAvailable();
			super.FOpened = true;
		}
		catch(Throwable ee)
		{
			Object[] holder = new Object[1];
			holder[0] = this.FTarProcessor;
			SBUtils.freeAndNil(holder);
			this.FTarProcessor = (TElTarProcessor)holder[0];
			this.getDirectory().clear();
			this.FArchiveEntries.clear();
			throw ee;
		}
	}
	
	/**
	 * Frees every unit before emptying the list, so the list never holds freed objects. The
	 * decrement-then-increment do/while visits indexes 0 through Count-1 and runs zero times when
	 * the list is empty; the other loops in this class use the same pattern.
	 */
	protected final void clearProcessingUnits()
	{
		int e;
		int index = 0;
		e = this.FProcessingUnits.getCount() - 1;
		index = 0;
		if (e >= index)
		{
			index--;
			do
			{
				index++;
				((TElTarProcessingUnit)(this.FProcessingUnits.getItem(index))).Free();
			}
			while (!(e <= index));
		}
		this.FProcessingUnits.clear();
	}
	
	/**
	 * Decodes the header name with the configured charset after truncArray and adds it to the root
	 * directory. The entry is marked as already compressed, so its data is read from FWorkStream
	 * at the header's offset rather than from a separate input stream.
	 */
	protected final void tarFileHeaderLoaded(TObject Sender, TElTarFileHeader Header)
	{
		String FileName = "";
		TElTarArchiveDirectoryEntry Entry = null;
		FileName = this.filenameFromBytes(SBTarUtils.truncArray(Header.getBase().getName()));
		Entry = this.getDirectory().addNewEntry(FileName);
		// A null result from addNewEntry is treated as fatal and aborts the open.
		if (Entry == null)
			throw new EElTarFatalError("Internal error");
		Entry.loadFromTarFileHeader(Header);
		Entry.FAlreadyCompressed = true;
	}
	
	/**
	 * Decides whether parsing goes on after a malformed archive. With no handler, TryContinue
	 * takes FIgnoreArchiveErrors (true by default); otherwise the handler decides, receiving the
	 * processor as Sender.
	 */
	protected final void tarArchiveError(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue)
	{
		if (this.FOnArchiveError.method.code == null)
			TSBBoolean.assign(this.FIgnoreArchiveErrors).fpcDeepCopy(TryContinue);
		else
			this.FOnArchiveError.invoke(Sender, ErrorCode, ErrorMessage, TryContinue);
	}
	
	protected void doEntryAdded(TElTarArchiveDirectoryEntry Entry)
	{
		this.FArchiveEntries.add(Entry);
	}
	
	protected void doEntryRemoved(TElTarArchiveDirectoryEntry Entry)
	{
		this.FArchiveEntries.remove(Entry);
	}
	
	/**
	 * Positions the source of entry data. Entries loaded from the archive start one header after
	 * their local header offset in FWorkStream. For example, with offset 1024 the data starts at
	 * 1024 + HeaderSize; that position must be non-negative and less than the stream length, and
	 * the seek must land exactly there. Other entries rewind their own input stream.
	 */
	protected final void seekToEntryData(TElTarArchiveDirectoryEntry Entry)
	{
		long CurPos = 0;
		long FilePos = 0;
		if (!Entry.FAlreadyCompressed)
		{
			if (Entry.getInputStream() == null)
				throw new EElTarFatalError("Invalid file data");
			Entry.getInputStream().setPosition(0);
		}
		else
		{
			FilePos = (Entry.getLocalHeaderOffset() + SBTarUtils.HeaderSize);
			if ((FilePos < 0) || (super.FWorkStream.getLength() <= FilePos))
				throw new EElTarFatalError("Invalid file data position");
			CurPos = super.FWorkStream.seek(FilePos, TSBSeekOrigin.soFromBeginning);
			if (FilePos != CurPos)
				throw new EElTarFatalError("Invalid gzip header");
		}
	}
	
	/**
	 * Opens the output file for an entry through the current adapter and returns null with
	 * FSkipCurrentEntry set when the user chooses ignore or skip. Because doUserActionNeeded
	 * defaults to abort, with no handler an existing file cancels the operation and a creation
	 * failure ends in a fatal error.
	 */
	protected final TElStream createExtractionFile(TElTarArchiveDirectoryEntry Entry, String Path)
	{
		TSBInteger Action = new TSBInteger();
		TElStream result = null;
		boolean Cancel = false;
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		TSBInteger.assign(0).fpcDeepCopy(Action);
		// Rejects paths that normalize outside FExtractionPath, such as names holding "..", before
		// anything is touched on disk.
		if ((this.FExtractingToPath) && !(this.isWithinExtractionPath(Path)))
			throw new EElTarError("Invalid file path");
		FSAdapter = this.currentFSAdapter();
		if (FSAdapter.fileExists(Path))
		{
			this.doUserActionNeeded(SBArcTar.TAR_EVENT_FILE_ALREADY_EXISTS, "File already exists", Entry, Action);
			if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_ABORT))
				throw new EElTarOperationCancelledError("File already exists");
			if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_IGNORE) || TSBInteger.equal(Action, SBArcTar.TAR_ACTION_SKIP))
			{
				result = null;
				this.FSkipCurrentEntry = true;
				return result;
			}
			// Retry on an existing file falls through to the creation loop below; any unknown
			// action code is fatal.
			if (TSBInteger.not_equal(Action, SBArcTar.TAR_ACTION_RETRY))
				throw new EElTarFatalError("Invalid action requested");
		}
		result = null;
		Cancel = false;
		while (true)
		{
			try
			{
				OutFS = new TElVFSOutputFileStream();
				try
				{
					// The adapter fills OutFS with the stream; the wrapper is freed right away
					// while the stream itself is kept as the result.
					errcode = FSAdapter.getFileStream(Path, 4, TSBFileShareMode.ssmExclusive, OutFS);
					result = OutFS.Stream;
				}
				finally
				{
					Object[] holder = new Object[1];
					holder[0] = OutFS;
					SBUtils.freeAndNil(holder);
					OutFS = (TElVFSOutputFileStream)holder[0];
				}
				if (errcode != 0)
					SBCustomFSAdapter.raiseVFSAdapterError(errcode, Path);
			}
			catch (Exception ee)
			{
				// When defaultExceptionHandler returns true the exception propagates unchanged,
				// without consulting the user.
				if (SBUtils.defaultExceptionHandler(ee))
					throw ee;
				this.doUserActionNeeded(SBArcTar.TAR_EVENT_CANNOT_CREATE_FILE, "Cannot create file", Entry, Action);
				// Abort does not throw here; it sets Cancel so the loop below reaches the fatal
				// "Cannot create file".
				if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_ABORT))
					Cancel = true;
				else
					if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_IGNORE) || TSBInteger.equal(Action, SBArcTar.TAR_ACTION_SKIP))
					{
						result = null;
						this.FSkipCurrentEntry = true;
						break;
					}
					else
						if (TSBInteger.not_equal(Action, SBArcTar.TAR_ACTION_RETRY))
							throw new EElTarFatalError("Invalid action requested");
			}
			// retry until a stream is obtained or the user cancels
			if ((result == null) && !Cancel)
				continue;
			// Reached with a stream, or with no stream after abort; only the latter falls through
			// to the throw.
			if (result != null)
				break;
			throw new EElTarFatalError("Cannot create file");
		}
		return result;
	}
	
	/**
	 * Rebuilds the unit list with exactly one unit writing to FExtractionStream for Entry, then
	 * initializes it; internalUpdateExtraction feeds only index 0.
	 */
	protected void createExtractionProcessingUnits(TElTarArchiveDirectoryEntry Entry)
	{
		int Idx = 0;
		this.clearProcessingUnits();
		this.FProcessingUnits.add(null);
		this.FProcessingUnits.setItem(0, new TElTarProcessingUnit());
		((TElTarProcessingUnit)(this.FProcessingUnits.getItem(0))).setOutputStream(this.FExtractionStream);
		((TElTarProcessingUnit)(this.FProcessingUnits.getItem(0))).setProcessingEntry(Entry);
		Idx = 0;
		int e = this.FProcessingUnits.getCount() - 1;
		if (e >= Idx)
		{
			Idx--;
			do
			{
				Idx++;
				((TElTarProcessingUnit)(this.FProcessingUnits.getItem(Idx))).initializeProcessing();
			}
			while (!(e <= Idx));
		}
	}
	
	/**
	 * Prepares one file entry: obtains its output stream unless discarding, seeks to its data,
	 * sets up the processing unit and resets the counters. If the stream request ended in a skip,
	 * it returns before seeking, and internalExtract checks FSkipCurrentEntry to bypass reading.
	 */
	protected final void internalBeginExtraction(TElTarArchiveDirectoryEntry Entry, boolean Discard)
	{
		if (!Discard)
		{
			TElStream[] streams = new TElStream[1];
			streams[0] = this.FExtractionStream;
			this.doExtractionStreamNeeded(Entry, streams);
			this.FExtractionStream = streams[0];
			if (this.FSkipCurrentEntry)
				return;
			if (this.FExtractionStream == null)
				throw new EElTarError("No output stream");
		}
		this.seekToEntryData(Entry);
		this.createExtractionProcessingUnits(Entry);
		// In discard mode the unit gets a null output, so data is still processed but written
		// nowhere.
		if (Discard)
			((TElTarProcessingUnit)(this.FProcessingUnits.getItem(this.FProcessingUnits.getCount() - 1))).setOutputStream(null);
		this.FProcessed = 0;
		byte[][] bufHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		byte[][] bufRef = bufHolder;
		bufRef[0] = this.FBuffer;
		SBUtils.setLength(bufRef, SBTarUtils.TAR_BUFFER_SIZE);
		this.FBuffer = bufRef[0];
	}
	
	/**
	 * Reads one chunk of at most TAR_BUFFER_SIZE bytes and passes it through the unit. For
	 * example, with a 10-byte file and nothing read yet, remaining is 10, which is less than the
	 * buffer size, so 10 bytes are requested. A read of 0 or fewer bytes before the entry is
	 * complete is fatal.
	 */
	protected final void internalUpdateExtraction(TElTarArchiveDirectoryEntry Entry)
	{
		TSBBoolean Cancel = new TSBBoolean();
		int Size = 0;
		Size = SBTarUtils.TAR_BUFFER_SIZE;
		// sizes are compared as unsigned values
		if (Long.compareUnsigned(Size, Entry.getFileSize() - this.FProcessed) > 0)
			Size = (int)(Entry.getFileSize() - this.FProcessed);
		if (!Entry.FAlreadyCompressed)
			Size = Entry.FInputStream.read(this.FBuffer, 0, Size);
		else
			Size = super.FWorkStream.read(this.FBuffer, 0, Size);
		if (Size <= 0)
			throw new EElTarFatalError("Unexpected end of file data");
		try
		{
			TElTarProcessingUnit item = (TElTarProcessingUnit)(this.FProcessingUnits.getItem(0));
			byte[] bytes = this.FBuffer;
			int[] sizeHolder = new int[1];
			sizeHolder[0] = Size;
			// processBlock receives the size by reference, and FProcessed advances by the value it
			// leaves there.
			item.processBlock(bytes, 0, sizeHolder);
			Size = sizeHolder[0];
		}
		catch(Throwable ee)
		{
			throw ee;
		}
		this.FProcessed = this.FProcessed + (long)Size;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		// Progress is reported after every chunk; a handler that sets Cancel aborts the whole
		// extraction with a cancellation error.
		this.doProgress(this.FProcessed, Entry.getFileSize(), Cancel);
		if (TSBBoolean.assign(Cancel))
			throw new EElTarOperationCancelledError("Synchronous operation has been cancelled");
	}
	
	/**
	 * Lets each unit flush or finish its output after the last chunk; called only when the entry
	 * was read in full.
	 */
	protected void internalFinishExtraction(TElTarArchiveDirectoryEntry Entry)
	{
		int index = 0;
		int e = this.FProcessingUnits.getCount() - 1;
		index = 0;
		if (e >= index)
		{
			index--;
			do
			{
				index++;
				((TElTarProcessingUnit)(this.FProcessingUnits.getItem(index))).finalizeProcessing();
			}
			while (!(e <= index));
		}
	}
	
	/**
	 * Recursive core of extraction. A file is extracted, with retries, inside a loop that always
	 * ends in a return or a throw. A named directory is created if it or something below it
	 * matches the masks, and then its children are visited. The unnamed root only has its children
	 * visited.
	 */
	protected void internalExtract(TElTarArchiveDirectoryEntry Entry)
	{
		TSBInteger Action = new TSBInteger();
		TSBBoolean DoExtract = new TSBBoolean();
		int J = 0;
		TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
		TSBInteger.assign(0).fpcDeepCopy(Action);
		// Reset per entry so a skip decided for an earlier entry does not carry over.
		this.FSkipCurrentEntry = false;
		if ((this.FCheckingArchive) && (this.FArchiveCheckFailed))
			return;
		if (!(Entry.getIsDirectory()))
		{
			while (true)
			{
				try
				{
					this.doExtractionStart(Entry, DoExtract);
					if (TSBBoolean.not(DoExtract))
					{
						// A declined entry is removed from the overall total so overall progress
						// can still reach 100%.
						this.FOverallTotal = this.FOverallTotal - Entry.getFileSize();
						return;
					}
					try
					{
						this.internalBeginExtraction(Entry, this.FDiscardOutput);
						if (!(this.FSkipCurrentEntry))
						{
							// Unsigned compare, matching internalUpdateExtraction: loops until
							// FProcessed reaches the entry size.
							while (Long.compareUnsigned(Entry.getFileSize(), this.FProcessed) > 0)
								this.internalUpdateExtraction(Entry);
							this.internalFinishExtraction(Entry);
						}
						else
						{
							this.FOverallTotal = this.FOverallTotal - Entry.getFileSize();
							return;
						}
					}
					finally
					{
						// Runs even when reading fails, so units are freed and an owned file
						// stream is closed before a retry opens it again.
						this.clearProcessingUnits();
						if ((this.FOwnExtractionStream) && (this.FExtractionStream != null))
						{
							Object[] holder = new Object[1];
							holder[0] = this.FExtractionStream;
							SBUtils.freeAndNil(holder);
							this.FExtractionStream = (TElStream)holder[0];
						}
					}
					TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
					this.doExtractionFinished(Entry);
					// Counted only after a full, successful extraction; a failed attempt adds
					// nothing, so a retry does not double-count.
					this.FOverallProcessed = this.FOverallProcessed + Entry.getFileSize();
				}
				catch (EElTarOperationCancelledError ee)
				{
					throw ee;
				}
				catch (EElTarFatalError ee)
				{
					throw ee;
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					// Other failures go to the user action event: retry sets DoExtract and loops
					// again, ignore drops the entry from the total and returns, and any other
					// action rethrows.
					this.doUserActionNeeded(SBArcTar.TAR_EVENT_EXTRACTION_FAILED, e.getMessage(), Entry, Action);
					if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_RETRY))
						TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
					else
					{
						if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_IGNORE))
						{
							this.FOverallTotal = this.FOverallTotal - Entry.getFileSize();
							TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
						}
						else
							throw e;
					}
				}
				if (TSBBoolean.not(DoExtract))
					return;
			}
		}
		else
			if ((Entry.getFileName() != null) && (Entry.getFileName().length() > 0))
				do
					try
					{
						// Directory branch: declining here subtracts the directory's whole
						// matching subtree from the overall total and skips its children.
						this.doExtractionStart(Entry, DoExtract);
						if (TSBBoolean.not(DoExtract))
						{
							this.FOverallTotal -= this.calculateTotalExtractionSize(Entry);
							return;
						}
						int dirMaskLength = (this.FDirectoryMask == null) ? 0 : this.FDirectoryMask.length();
						int fileMaskLength = (this.FFileMask == null) ? 0 : this.FFileMask.length();
						// Creates the directory when no mask is active, when its path matches the
						// directory mask, or when some descendant matches; otherwise it returns,
						// so the subtree is not visited.
						if (((dirMaskLength == 0) && (fileMaskLength == 0)) || 
                            ((dirMaskLength > 0) &&
                            (SBStrUtils.pathMatchesMask(Entry.getPath(), this.FDirectoryMask, this.FCaseSensitiveFilenames))) || this.subentriesMatchingExtractionMask(Entry))
						{
							this.doExtractionMakeDirectory(Entry);
							this.doExtractionFinished(Entry);
							TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
						}
						else
							return;
					}
					catch (EElTarOperationCancelledError ee)
					{
						throw ee;
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						// Here ignore ends the retry loop and still visits the children, while
						// skip subtracts the subtree total and returns without visiting them.
						this.doUserActionNeeded(SBArcTar.TAR_EVENT_EXTRACTION_FAILED, e.getMessage(), Entry, Action);
						if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_RETRY))
							TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
						else if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_IGNORE))
							TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
						else if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_SKIP))
							{
								this.FOverallTotal -= this.calculateTotalExtractionSize(Entry);
								return;
							}
						else
							throw e;
					}
				while (!TSBBoolean.not(DoExtract));
		// Children inherit the parent's extraction path plus their own file name, so disk paths
		// mirror the archive tree below the starting entry.
		int e = Entry.getEntriesCount()-1;
		J = 0;
		if (e >= J)
		{
			J--;
			do
			{
				J++;
				if (this.FExtractingToPath)
					Entry.getEntry(J).setExtractionPath(SBStrUtils.pathConcatenate(Entry.getExtractionPath(), Entry.getEntry(J).getFileName()));
				int fileMaskLength = (this.FFileMask == null) ? 0 : this.FFileMask.length();
				// When a file mask is set, files whose path does not match directory mask plus
				// file mask are skipped; subdirectories are always recursed into and filtered by
				// the branch above.
				if (!(Entry.getEntry(J).getIsDirectory()) && fileMaskLength != 0 && 
                            !(fileMaskLength > 0 && SBStrUtils.pathMatchesMask((Entry.getEntry(J)).getPath(), SBStrUtils.pathConcatenate(this.FDirectoryMask, this.FFileMask), this.FCaseSensitiveFilenames)))
					continue;
				this.internalExtract(Entry.getEntry(J));
			}
			while (!(e <= J));
		}
	}
	
	/**
	 * Sums the sizes of the files that the current masks would extract, recursing through
	 * directories. For example, a directory holding files of 100 and 50 bytes under mask "*.txt",
	 * where only the first matches, gives 100; with no masks it gives 150.
	 */
	protected final long calculateTotalExtractionSize(TElTarArchiveDirectoryEntry Entry)
	{
		long Result = 0;
		int index = 0;
		if (!(Entry.getIsDirectory()))
		{
			if ((((this.FFileMask == null) ? 0 : this.FFileMask.length()) <= 0) && (((this.FDirectoryMask == null) ? 0 : this.FDirectoryMask.length()) <= 0))
				Result = Entry.getFileSize();
			else if (!(SBStrUtils.pathMatchesMask(Entry.getPath(), SBStrUtils.pathConcatenate(this.FDirectoryMask, this.FFileMask), this.FCaseSensitiveFilenames)))
				Result = 0;
			else
				Result = Entry.getFileSize();
		}
		else
		{
			Result = 0;
			int e = Entry.getEntriesCount() - 1;
			index = 0;
			if (e >= index)
			{
				index--;
				do
				{
					index++;
					Result = Result + this.calculateTotalExtractionSize(Entry.getEntry(index));
				}
				while (!(e <= index));
			}
		}
		return Result;
	}
	
	/**
	 * Counts entries flagged for processing: each file and each named directory counts one, and
	 * the unnamed root counts zero. For example, the root holding directory "a" with two files
	 * gives 0 + 1 + 1 + 1 = 3. A directory that is not flagged hides its whole subtree.
	 */
	protected final long calculateEntries(TElTarArchiveDirectoryEntry Entry)
	{
		long Result = 0;
		int e;
		int index = 0;
		if (!(Entry.getProcess()))
			Result = 0;
		else
		{
			if (!(Entry.getIsDirectory()))
				Result = 1;
			else   // entry is directory
			{
				if ((Entry.getFileName() != null) && (Entry.getFileName().length() > 0))
					Result = 1;
				else
					Result = 0;
				e = Entry.getEntriesCount() - 1;
				index = 0;
				if (e >= index)
				{
					index--;
					do
					{
						index++;
						Result = Result + this.calculateEntries(Entry.getEntry(index));
					}
					while (!(e <= index));
				}
			}
		}
		return Result;
	}
	
	/**
	 * Joins the output root with the entry's archive path; used when extracting to a path but the
	 * entry has no extraction path of its own.
	 */
	protected final String getExtractionPathForEntry(TElTarArchiveDirectoryEntry Entry)
	{
		String result = "";
		result = SBStrUtils.pathConcatenate(this.FExtractionPath, Entry.getPath());
		return result;
	}
	
	/**
	 * True when any direct or nested child matches: files are tested against directory mask plus
	 * file mask, and subdirectories against the directory mask or, failing that, recursively. The
	 * loop stops at the first match.
	 */
	protected final boolean subentriesMatchingExtractionMask(TElTarArchiveDirectoryEntry Parent)
	{
		boolean result = false;
		int index = 0;
		int e = 0;
		result = false;
		if (!(Parent.getIsDirectory()))
			result = false;
		else
		{
			e = Parent.getEntriesCount() - 1;
			index = 0;
			if (e >= index)
			{
				index--;
				do
				{
					index++;
					if (!(Parent.getEntry(index).getIsDirectory()))
					{
						if (!(result) && !(SBStrUtils.pathMatchesMask(Parent.getEntry(index).getPath(), 
                                        SBStrUtils.pathConcatenate(this.FDirectoryMask, this.FFileMask), this.FCaseSensitiveFilenames)))
							result = false;
						else
							result = true;
					}
					else
					{
						if (!(result) && !(SBStrUtils.pathMatchesMask(Parent.getEntry(index).getPath(),
                                        this.FDirectoryMask, this.FCaseSensitiveFilenames)))
							result = false;
						else
							result = true;
						if (!(result))
						{
							if (!(result) && !(this.subentriesMatchingExtractionMask(Parent.getEntry(index))))
								result = false;
							else
								result = true;
						}
					}
				}
				while (!(result) && !(e <= index));
			}
		}
		return result;
	}
	
	/**
	 * Chooses the entry's output stream, in this order: a stream already set on the entry (not
	 * owned), a file at the entry's own extraction path (owned), then, when not extracting to a
	 * path, the OnExtractionStreamNeeded handler (not owned). Otherwise it falls back to a file
	 * under FExtractionPath (owned). In discard mode, or when no source applies, Stream[0] stays
	 * null.
	 */
	protected final void doExtractionStreamNeeded(TElTarArchiveDirectoryEntry Entry, TElStream[] Stream)
	{
		Stream[0] = null;
		if (!(this.FDiscardOutput))
		{
			if (Entry.getExtractionStream() == null)
			{
				String extractionPath = Entry.getExtractionPath();
				int pathLength;
				if (extractionPath == null)
					pathLength = 0;
				else
					pathLength = extractionPath.length();
				if (pathLength <= 0)
				{
					if (!(this.FExtractingToPath))
					{
						if (this.FOnExtractionStreamNeeded.method.code != null)
						{
							this.FOwnExtractionStream = false;
							Stream[0] = this.FOnExtractionStreamNeeded.invoke(this, Entry);
							// Storing the handler's stream on the entry means a retry of the same
							// entry reuses it instead of asking again.
							Entry.setExtractionStream(Stream[0]);
						}
					}
					else
					{
						Stream[0] = this.createExtractionFile(Entry, this.getExtractionPathForEntry(Entry));
						// After a skip the stream is null, and ownership is left as it was.
						if (!(this.FSkipCurrentEntry))
							this.FOwnExtractionStream = true;
					}
				}
				else
				{
					Stream[0] = this.createExtractionFile(Entry, Entry.getExtractionPath());
					if (!(this.FSkipCurrentEntry))
						this.FOwnExtractionStream = true;
				}
			}
			else
			{
				this.FOwnExtractionStream = false;
				Stream[0] = Entry.getExtractionStream();
			}
		}
	}
	
	/**
	 * Makes a directory entry through the OnExtractionMakeDirectory handler, or on disk when
	 * extracting to a path, and does nothing in discard mode. An existing directory raises a plain
	 * Exception, so internalExtract turns it into a user-action prompt.
	 */
	protected final void doExtractionMakeDirectory(TElTarArchiveDirectoryEntry Entry)
	{
		try
		{
			String Path = "";
			int Action = 0;
			Action = 0;
			if (!(this.FDiscardOutput))
			{
				if (!(this.FExtractingToPath))
				{
					if (this.FOnExtractionMakeDirectory.method.code != null)
						this.FOnExtractionMakeDirectory.invoke(this, Entry);
				}
				else
				{
					Path = Entry.getExtractionPath();
					if (!(this.isWithinExtractionPath(Path)))
						throw new EElTarError("Invalid directory path");
					if (this.currentFSAdapter().directoryExists(Path))
						throw new Exception("Directory already exists");
					this.currentFSAdapter().directoryMake(Path);
				}
			}
		}
		catch(Throwable ee)
		{
			// rethrow lets the checked Exception above leave this method without a throws clause.
			throw rethrow(ee);
		}
	}
	
	/**
	 * Resolves both paths to absolute, normalized form and compares them by path elements. For
	 * example, with base "/out", the target "/out/../etc/x" becomes "/etc/x" and fails, and
	 * "/outside/x" fails too because "outside" is not the element "out". A null path is rejected.
	 */
	private boolean isWithinExtractionPath(String Path)
	{
		if (Path == null)
			return false;
		// An empty FExtractionPath resolves against the current working directory.
		java.nio.file.Path base = java.nio.file.Paths.get(this.FExtractionPath).toAbsolutePath().normalize();
		java.nio.file.Path target = java.nio.file.Paths.get(Path).toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * Reports per-entry and overall progress. For example, with 300 bytes already finished, 40 of
	 * 100 done in this entry and an overall total of 500, the handler receives 40, 100, 340 and
	 * 500. Cancel starts as false.
	 */
	protected final void doProgress(long Processed, long Total, TSBBoolean Cancel)
	{
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (this.FOnProgress.method.code != null)
			this.FOnProgress.invoke(this, Processed, Total, Processed + this.FOverallProcessed, this.FOverallTotal, Cancel);
	}
	
	/**
	 * DoExtract starts as true, so with no handler every entry is extracted.
	 */
	protected final void doExtractionStart(TElTarArchiveDirectoryEntry Entry, TSBBoolean DoExtract)
	{
		TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
		if (this.FOnExtractionStart.method.code != null)
			this.FOnExtractionStart.invoke(this, Entry, DoExtract);
	}
	
	protected final void doExtractionFinished(TElTarArchiveDirectoryEntry Entry)
	{
		if (this.FOnExtractionFinished.method.code != null)
			this.FOnExtractionFinished.invoke(this, Entry);
	}
	
	/**
	 * UserAction starts as abort, so failures and file conflicts abort when no handler is
	 * attached.
	 */
	protected final void doUserActionNeeded(int ForEvent, String Description, TObject Param, TSBInteger UserAction)
	{
		TSBInteger.assign(SBArcTar.TAR_ACTION_ABORT).fpcDeepCopy(UserAction);
		if (this.FOnUserActionNeeded.method.code != null)
			this.FOnUserActionNeeded.invoke(this, ForEvent, Description, Param, UserAction);
	}
	
	/**
	 * The caller's adapter, when set, takes precedence over the built-in disk adapter.
	 */
	protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		if (this.FFileSystemAdapter != null)
			result = this.FFileSystemAdapter;
		else
			result = this.FDefaultFSAdapter;
		return result;
	}
	
	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		this.FFileSystemAdapter = Value;
	}
	
	/**
	 * The root entry holding the whole archive tree; created in the constructor with an empty name
	 * and the directory flag, which is how internalExtract and calculateEntries recognize the
	 * root.
	 */
	public final TElTarArchiveDirectoryEntry getDirectory()
	{
		TElTarArchiveDirectoryEntry result = null;
		result = (TElTarArchiveDirectoryEntry)super.FDirectory;
		return result;
	}
	
	/**
	 * Returns a copy, so changing the returned event does not rebind the reader's handler.
	 */
	public final TSBTarProgressEvent getOnProgress()
	{
		TSBTarProgressEvent result = new TSBTarProgressEvent();
		((FpcBaseProcVarType)this.FOnProgress).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies the passed event into the existing field rather than replacing it, so the field
	 * object is never shared with the caller.
	 */
	public final void setOnProgress(TSBTarProgressEvent event)
	{
		TSBTarProgressEvent Value = new TSBTarProgressEvent();
		((FpcBaseProcVarType)event).fpcDeepCopy(Value);
		((FpcBaseProcVarType)Value).fpcDeepCopy(this.FOnProgress);
	}
	
	/**
	 * Creates empty event holders, the owned disk adapter, the entry lists and an empty root
	 * directory, then sets the defaults: plain tar, utf-8 names, archive errors ignored,
	 * case-insensitive masks.
	 */
	public TElTarReader(TSBBaseObject AOwner)
	{
		super(AOwner);
		this.FOnProgress = new TSBTarProgressEvent();
		this.FOnExtractionStreamNeeded = new TSBTarExtractionStreamNeededEvent();
		this.FOnExtractionStart = new TSBTarExtractionStartEvent();
		this.FOnExtractionFinished = new TSBTarExtractionFinishedEvent();
		this.FOnExtractionMakeDirectory = new TSBTarExtractionMakeDirectoryEvent();
		this.FOnUserActionNeeded = new TSBTarUserActionNeededEvent();
		this.FOnArchiveError = new TSBTarArchiveErrorEvent();
		this.FOnUnCompressionTarFromGZipStart = new TSBTarUnCompressionTarFromGZipStartEvent();
		this.FOnUnCompressionTarFromGZipFinished = new TSBTarUnCompressionTarFromGZipFinishedEvent();
		this.FOnUnCompressionTarFromBZip2Start = new TSBTarUnCompressionTarFromBZip2StartEvent();
		this.FOnUnCompressionTarFromBZip2Finished = new TSBTarUnCompressionTarFromBZip2FinishedEvent();
		this.FFileSystemAdapter = null;
		this.FInputStream = null;
		super.FWorkStream = null;
		super.FOwnStream = false;
		super.FOpened = false;
		super.FIsReadOnly = false;
		(new TSBTarProgressEvent()).fpcDeepCopy(this.FOnProgress);
		this.FProcessingUnits = new ArrayList();
		this.FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		super.FDirectory = new TElTarArchiveDirectoryEntry(this);
		super.FDirectory.setFileName("");
		super.FDirectory.setIsDirectory(true);
		this.FIgnoreArchiveErrors = true;
		this.FFileMask = "";
		this.FDirectoryMask = "";
		this.FExtractionPath = "";
		this.FExtractingToPath = false;
		this.FExtractionStream = null;
		(new TSBTarExtractionStreamNeededEvent()).fpcDeepCopy(this.FOnExtractionStreamNeeded);
		(new TSBTarExtractionStartEvent()).fpcDeepCopy(this.FOnExtractionStart);
		(new TSBTarExtractionFinishedEvent()).fpcDeepCopy(this.FOnExtractionFinished);
		(new TSBTarUserActionNeededEvent()).fpcDeepCopy(this.FOnUserActionNeeded);
		this.FCaseSensitiveFilenames = false;
		this.FDiscardOutput = false;
		this.FCheckingArchive = false;
		this.FArchiveCheckFailed = false;
		this.FArchiveEntries = new ArrayList();
		this.FFilenameToArchiveConverter = new TPlConverter();
		this.FFilenameFromArchiveConverter = new TPlConverter();
		// Must run after both converters exist, since it configures them.
		this.setFilenamesCharset("utf-8");
		this.FCompressionMethod = TSBTarCompressMethod.cmNone;
	}
	
	/**
	 * Same setup as the owner constructor, with no owner.
	 */
	public TElTarReader()
	{
		super(null);
		this.FOnProgress = new TSBTarProgressEvent();
		this.FOnExtractionStreamNeeded = new TSBTarExtractionStreamNeededEvent();
		this.FOnExtractionStart = new TSBTarExtractionStartEvent();
		this.FOnExtractionFinished = new TSBTarExtractionFinishedEvent();
		this.FOnExtractionMakeDirectory = new TSBTarExtractionMakeDirectoryEvent();
		this.FOnUserActionNeeded = new TSBTarUserActionNeededEvent();
		this.FOnArchiveError = new TSBTarArchiveErrorEvent();
		this.FOnUnCompressionTarFromGZipStart = new TSBTarUnCompressionTarFromGZipStartEvent();
		this.FOnUnCompressionTarFromGZipFinished = new TSBTarUnCompressionTarFromGZipFinishedEvent();
		this.FOnUnCompressionTarFromBZip2Start = new TSBTarUnCompressionTarFromBZip2StartEvent();
		this.FOnUnCompressionTarFromBZip2Finished = new TSBTarUnCompressionTarFromBZip2FinishedEvent();
		this.FFileSystemAdapter = null;
		this.FInputStream = null;
		super.FWorkStream = null;
		super.FOwnStream = false;
		super.FOpened = false;
		super.FIsReadOnly = false;
		(new TSBTarProgressEvent()).fpcDeepCopy(this.FOnProgress);
		this.FProcessingUnits = new ArrayList();
		this.FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		super.FDirectory = new TElTarArchiveDirectoryEntry(this);
		super.FDirectory.setFileName("");
		super.FDirectory.setIsDirectory(true);
		this.FIgnoreArchiveErrors = true;
		this.FFileMask = "";
		this.FDirectoryMask = "";
		this.FExtractionPath = "";
		this.FExtractingToPath = false;
		this.FExtractionStream = null;
		(new TSBTarExtractionStreamNeededEvent()).fpcDeepCopy(this.FOnExtractionStreamNeeded);
		(new TSBTarUserActionNeededEvent()).fpcDeepCopy(this.FOnUserActionNeeded);
		(new TSBTarExtractionStartEvent()).fpcDeepCopy(this.FOnExtractionStart);
		(new TSBTarExtractionFinishedEvent()).fpcDeepCopy(this.FOnExtractionFinished);
		this.FCaseSensitiveFilenames = false;
		this.FDiscardOutput = false;
		this.FCheckingArchive = false;
		this.FArchiveCheckFailed = false;
		this.FArchiveEntries = new ArrayList();
		this.FFilenameToArchiveConverter = new TPlConverter();
		this.FFilenameFromArchiveConverter = new TPlConverter();
		this.setFilenamesCharset("utf-8");
		this.FCompressionMethod = TSBTarCompressMethod.cmNone;
	}
	
	/**
	 * Closes an open archive first, so owned streams and the processor are released, then frees
	 * the objects this reader created. The caller's file system adapter is not freed, only
	 * dropped.
	 */
	public void Destroy()
	{
		if (this.getOpened())
			this.close();
		Object[] holder = new Object[1];
		holder[0] = this.FProcessingUnits;
		SBUtils.freeAndNil(holder);
		this.FProcessingUnits = (ArrayList)holder[0];
		Object[] defaultAdapterHolder = new Object[1];
		defaultAdapterHolder[0] = this.FDefaultFSAdapter;
		SBUtils.freeAndNil(defaultAdapterHolder);
		this.FDefaultFSAdapter = (TElCustomFileSystemAdapter)defaultAdapterHolder[0];
		Object[] toArchiveHolder = new Object[1];
		toArchiveHolder[0] = this.FFilenameToArchiveConverter;
		SBUtils.freeAndNil(toArchiveHolder);
		this.FFilenameToArchiveConverter = (TPlConverter)toArchiveHolder[0];
		Object[] fromArchiveHolder = new Object[1];
		fromArchiveHolder[0] = this.FFilenameFromArchiveConverter;
		SBUtils.freeAndNil(fromArchiveHolder);
		this.FFilenameFromArchiveConverter = (TPlConverter)fromArchiveHolder[0];
		Object[] directoryHolder = new Object[1];
		directoryHolder[0] = super.FDirectory;
		SBUtils.freeAndNil(directoryHolder);
		super.FDirectory = (TElArchiveDirectoryEntry)directoryHolder[0];
		Object[] archiveEntriesHolder = new Object[1];
		archiveEntriesHolder[0] = this.FArchiveEntries;
		SBUtils.freeAndNil(archiveEntriesHolder);
		this.FArchiveEntries = (ArrayList)archiveEntriesHolder[0];
		String[] fileMaskHolder = new String[1];
		system.fpc_initialize_array_unicodestring(fileMaskHolder, 0);
		String[] fileMaskRef = fileMaskHolder;
		fileMaskRef[0] = this.FFileMask;
		SBUtils.releaseString(fileMaskRef);
		this.FFileMask = fileMaskRef[0];
		byte[][] bufHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		byte[][] bufRef = bufHolder;
		bufRef[0] = this.FBuffer;
		SBUtils.releaseArray(bufRef);
		this.FBuffer = bufRef[0];
		String[] dirMaskHolder = new String[1];
		system.fpc_initialize_array_unicodestring(dirMaskHolder, 0);
		String[] dirMaskRef = dirMaskHolder;
		dirMaskRef[0] = this.FDirectoryMask;
		SBUtils.releaseString(dirMaskRef);
		this.FDirectoryMask = dirMaskRef[0];
		String[] extractionPathHolder = new String[1];
		system.fpc_initialize_array_unicodestring(extractionPathHolder, 0);
		String[] extractionPathRef = extractionPathHolder;
		extractionPathRef[0] = this.FExtractionPath;
		SBUtils.releaseString(extractionPathRef);
		this.FExtractionPath = extractionPathRef[0];
		String[] extractionMaskHolder = new String[1];
		system.fpc_initialize_array_unicodestring(extractionMaskHolder, 0);
		String[] extractionMaskRef = extractionMaskHolder;
		extractionMaskRef[0] = this.FExtractionMask;
		SBUtils.releaseString(extractionMaskRef);
		this.FExtractionMask = extractionMaskRef[0];
		String[] charsetHolder = new String[1];
		system.fpc_initialize_array_unicodestring(charsetHolder, 0);
		String[] charsetRef = charsetHolder;
		charsetRef[0] = this.FFilenamesCharset;
		SBUtils.releaseString(charsetRef);
		this.FFilenamesCharset = charsetRef[0];
		this.FFileSystemAdapter = null;
		this.FExtractionStream = null;
		super.Destroy();
	}
	
	/**
	 * Opens the named file through the current adapter, writable with exclusive sharing or
	 * read-only with deny-write sharing, then parses it. The reader owns that stream: close frees
	 * it, and it is freed right away if parsing fails.
	 */
	public void open(String FileName, boolean ReadOnly)
	{
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		// Every public entry point checks the license key and requires the ZIP license type before
		// doing any work.
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((0 != SBUtils.getVersion()) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBArcBase.tickCounter();
		FSAdapter = this.currentFSAdapter();
		if (!(ReadOnly))
		{
			OutFS = new TElVFSOutputFileStream();
			try
			{
				// The adapter fills OutFS with the stream; the wrapper is freed in finally while
				// the stream is kept.
				errcode = FSAdapter.getFileStream(FileName, 3, TSBFileShareMode.ssmExclusive, OutFS);
				this.FInputStream = OutFS.Stream;
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = OutFS;
				SBUtils.freeAndNil(holder);
				OutFS = (TElVFSOutputFileStream)holder[0];
			}
			if (errcode != 0)
				SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
		}
		else
		{
			OutFS = new TElVFSOutputFileStream();
			try
			{
				errcode = FSAdapter.getFileStream(FileName, 1, TSBFileShareMode.ssmDenyWrite, OutFS);
				this.FInputStream = OutFS.Stream;
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = OutFS;
				SBUtils.freeAndNil(holder);
				OutFS = (TElVFSOutputFileStream)holder[0];
			}
			if (errcode != 0)
				SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
		}
		super.FIsReadOnly = ReadOnly;
		// Set before internalOpen so close frees this stream later.
		super.FOwnStream = true;
		try
		{
			this.internalOpen();
		}
		catch(Throwable ee)
		{
			Object[] holder = new Object[1];
			holder[0] = this.FInputStream;
			SBUtils.freeAndNil(holder);
			this.FInputStream = (TElStream)holder[0];
			throw ee;
		}
	}
	
	/**
	 * Parses a caller-supplied stream, which the reader never frees; it is rewound neither here
	 * nor in internalOpen, so reading starts at the stream's current position.
	 */
	public void open(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ((0 != SBUtils.getVersion()) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBArcBase.tickCounter();
		this.FInputStream = Stream;
		super.FIsReadOnly = false;
		super.FOwnStream = false;
		this.internalOpen();
	}
	
	/**
	 * Does nothing unless open. It frees the processor, the input stream if owned and the
	 * decompressed work stream if one was created, then empties the tree and asks the adapter to
	 * close all its files.
	 */
	public void close()
	{
		if (super.FOpened)
		{
			Object[] processorHolder = new Object[1];
			processorHolder[0] = this.FTarProcessor;
			SBUtils.freeAndNil(processorHolder);
			this.FTarProcessor = (TElTarProcessor)processorHolder[0];
			if (super.FOwnStream)
			{
				Object[] inputHolder = new Object[1];
				inputHolder[0] = this.FInputStream;
				SBUtils.freeAndNil(inputHolder);
				this.FInputStream = (TElStream)inputHolder[0];
				super.FOwnStream = false;
			}
			// With ordinal 0 the work stream is the input stream itself, so freeing it here would
			// release the caller's stream or free the owned one twice.
			if (this.FCompressionMethod.fpcOrdinal() != 0)
			{
				Object[] workHolder = new Object[1];
				workHolder[0] = super.FWorkStream;
				SBUtils.freeAndNil(workHolder);
				super.FWorkStream = (TElStream)workHolder[0];
			}
			super.FOpened = false;
			this.getDirectory().clear();
			this.FArchiveEntries.clear();
			this.currentFSAdapter().closeAllFiles();
		}
	}
	
	/**
	 * Extracts one entry, and its subtree if it is a directory. With a non-empty OutputPath the
	 * entry goes to OutputPath plus its file name, and children follow below it; otherwise output
	 * streams come from the entry or the OnExtractionStreamNeeded handler.
	 */
	public final void extract(TElTarArchiveDirectoryEntry Entry, String OutputPath)
	{
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		int length;
		if (OutputPath == null)
			length = 0;
		else
			length = OutputPath.length();
		if (length <= 0)
			this.FExtractingToPath = false;
		else
		{
			this.FExtractingToPath = true;
			this.FExtractionPath = OutputPath;
			Entry.setExtractionPath(SBStrUtils.pathConcatenate(this.FExtractionPath, Entry.getFileName()));
		}
		this.FOverallProcessed = 0;
		// The total is computed before extraction so progress events have a fixed denominator,
		// which later declines only reduce.
		this.FOverallTotal = this.calculateTotalExtractionSize(Entry);
		this.internalExtract(Entry);
	}
	
	/**
	 * Extracts several entries as one operation: a first pass sums all their sizes into the
	 * overall total, then a second pass extracts each one, so overall progress spans the whole
	 * list.
	 */
	public final void extract(ArrayList Entries, String OutputPath)
	{
		int index = 0;
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		int length;
		if (OutputPath == null)
			length = 0;
		else
			length = OutputPath.length();
		if (length <= 0)
			this.FExtractingToPath = false;
		else
		{
			this.FExtractingToPath = true;
			this.FExtractionPath = OutputPath;
		}
		this.FOverallProcessed = 0;
		this.FOverallTotal = 0;
		index = 0;
		int e = Entries.getCount() - 1;
		if (e >= index)
		{
			index--;
			do
			{
				index++;
				this.FOverallTotal += calculateTotalExtractionSize((TElTarArchiveDirectoryEntry)Entries.getItem(index));
			}
			while (!(e <= index));
		}
		index = 0;
		e = Entries.getCount() - 1;
		if (e >= index)
		{
			index--;
			do
			{
				index++;
				if (this.FExtractingToPath)
					((TElTarArchiveDirectoryEntry)Entries.getItem(index)).setExtractionPath(SBStrUtils.pathConcatenate(this.FExtractionPath, ((TElTarArchiveDirectoryEntry)Entries.getItem(index)).getFileName()));
				this.internalExtract((TElTarArchiveDirectoryEntry)Entries.getItem(index));
			}
			while (!(e <= index));
		}
	}
	
	/**
	 * Extracts every entry of the archive that matches Mask, starting at the root, whose
	 * extraction path is the output root itself. Mask is split into its directory and file-name
	 * parts, which drive the filtering in internalExtract.
	 */
	public final void extract(String Mask, String OutputPath)
	{
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		int length;
		if (OutputPath == null)
			length = 0;
		else
			length = OutputPath.length();
		if (length <= 0)
			this.FExtractingToPath = false;
		else
		{
			this.FExtractingToPath = true;
			this.FExtractionPath = OutputPath;
			this.getDirectory().setExtractionPath(this.FExtractionPath);
		}
		this.FFileMask = SBStrUtils.sbExtractFileName(Mask);
		this.FDirectoryMask = SBStrUtils.sbExtractFilePath(Mask);
		this.FOverallProcessed = 0;
		this.FOverallTotal = this.calculateTotalExtractionSize(this.getDirectory());
		try
		{
			this.internalExtract(this.getDirectory());
		}
		finally
		{
			// Reset in finally so a later extract call is not filtered by this mask, even after a
			// failure.
			this.FFileMask = "";
			this.FDirectoryMask = "";
		}
	}
	
	/**
	 * Extracts a single file into a temporary memory stream set as the entry's extraction stream
	 * and returns its bytes. The stream is not owned by the extraction, so it survives
	 * internalExtract and is freed here after being detached from the entry. Directories are
	 * rejected.
	 */
	public final byte[] extractContents(TElTarArchiveDirectoryEntry Entry)
	{
		byte[] result = new byte[0];
		TElMemoryStream ExtrStream = null;
		SBUtils.checkLicenseKey();
		if(!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (!(Entry.getIsDirectory()))
		{
			this.FExtractingToPath = false;
			this.FOverallProcessed = 0;
			this.FOverallTotal = this.calculateTotalExtractionSize(Entry);
			ExtrStream = new TElMemoryStream();
			Entry.setExtractionStream(ExtrStream);
			try
			{
				this.internalExtract(Entry);
				ExtrStream.setPosition(0);
				byte[][] resultHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(resultHolder, 0);
				byte[][] resultRef = resultHolder;
				resultRef[0] = result;
				// The array is sized to the whole memory stream, read back from position 0.
				SBUtils.setLength(resultRef, (int)ExtrStream.getLength());
				result = resultRef[0];
				ExtrStream.read(result, 0, (result != null ? result.length : 0));
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = ExtrStream;
				Entry.setExtractionStream(null);
				SBUtils.freeAndNil(holder);
				ExtrStream = (TElMemoryStream)holder[0];
			}
			return result;
		}
		else
			throw new EElTarError("Invalid parameter");
	}
		
	public boolean getIgnoreArchiveErrors()
	{
		boolean result = false;
		result = this.FIgnoreArchiveErrors;
		return result;
	}
	
	public void setIgnoreArchiveErrors(boolean value)
	{
		this.FIgnoreArchiveErrors = value;
	}
	
	public boolean getCaseSensitiveFilenames()
	{
		boolean result = false;
		result = this.FCaseSensitiveFilenames;
		return result;
	}
	
	public void setCaseSensitiveFilenames(boolean value)
	{
		this.FCaseSensitiveFilenames = value;
	}
	
	public String getFilenamesCharset()
	{
		String result = "";
		result = this.FFilenamesCharset;
		return result;
	}
	
	public TElCustomFileSystemAdapter getFileSystemAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		result = this.FFileSystemAdapter;
		return result;
	}
	
	public TSBTarCompressMethod getCompressionMethod()
	{
		TSBTarCompressMethod result = TSBTarCompressMethod.cmNone;
		result = this.FCompressionMethod;
		return result;
	}
	
	public void setCompressionMethod(TSBTarCompressMethod value)
	{
		this.FCompressionMethod = value;
	}
	
	public TSBTarExtractionStreamNeededEvent getOnExtractionStreamNeeded()
	{
		TSBTarExtractionStreamNeededEvent result = new TSBTarExtractionStreamNeededEvent();
		((FpcBaseProcVarType)this.FOnExtractionStreamNeeded).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnExtractionStreamNeeded(TSBTarExtractionStreamNeededEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtractionStreamNeeded);
	}
	
	public TSBTarExtractionMakeDirectoryEvent getOnExtractionMakeDirectory()
	{
		TSBTarExtractionMakeDirectoryEvent result = new TSBTarExtractionMakeDirectoryEvent();
		((FpcBaseProcVarType)this.FOnExtractionMakeDirectory).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnExtractionMakeDirectory(TSBTarExtractionMakeDirectoryEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtractionMakeDirectory);
	}
	
	public TSBTarExtractionStartEvent getOnExtractionStart()
	{
		TSBTarExtractionStartEvent result = new TSBTarExtractionStartEvent();
		((FpcBaseProcVarType)this.FOnExtractionStart).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnExtractionStart(TSBTarExtractionStartEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtractionStart);
	}
	
	public TSBTarExtractionFinishedEvent getOnExtractionFinished()
	{
		TSBTarExtractionFinishedEvent result = new TSBTarExtractionFinishedEvent();
		((FpcBaseProcVarType)this.FOnExtractionFinished).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnExtractionFinished(TSBTarExtractionFinishedEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtractionFinished);
	}
	
	public TSBTarUserActionNeededEvent getOnUserActionNeeded()
	{
		TSBTarUserActionNeededEvent result = new TSBTarUserActionNeededEvent();
		((FpcBaseProcVarType)this.FOnUserActionNeeded).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUserActionNeeded(TSBTarUserActionNeededEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnUserActionNeeded);
	}
	
	public TSBTarArchiveErrorEvent getOnArchiveError()
	{
		TSBTarArchiveErrorEvent result = new TSBTarArchiveErrorEvent();
		((FpcBaseProcVarType)this.FOnArchiveError).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnArchiveError(TSBTarArchiveErrorEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnArchiveError);
	}
	
	public TSBTarUnCompressionTarFromGZipStartEvent getOnUnCompressionTarFromGZipStart()
	{
		TSBTarUnCompressionTarFromGZipStartEvent result = new TSBTarUnCompressionTarFromGZipStartEvent();
		((FpcBaseProcVarType)this.FOnUnCompressionTarFromGZipStart).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUnCompressionTarFromGZipStart(TSBTarUnCompressionTarFromGZipStartEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnUnCompressionTarFromGZipStart);
	}
	
	public TSBTarUnCompressionTarFromGZipFinishedEvent getOnUnCompressionTarFromGZipFinished()
	{
		TSBTarUnCompressionTarFromGZipFinishedEvent result = new TSBTarUnCompressionTarFromGZipFinishedEvent();
		((FpcBaseProcVarType)this.FOnUnCompressionTarFromGZipFinished).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUnCompressionTarFromGZipFinished(TSBTarUnCompressionTarFromGZipFinishedEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnUnCompressionTarFromGZipFinished);
	}
	
	public TSBTarUnCompressionTarFromBZip2StartEvent getOnUnCompressionTarFromBZip2Start()
	{
		TSBTarUnCompressionTarFromBZip2StartEvent result = new TSBTarUnCompressionTarFromBZip2StartEvent();
		((FpcBaseProcVarType)this.FOnUnCompressionTarFromBZip2Start).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUnCompressionTarFromBZip2Start(TSBTarUnCompressionTarFromBZip2StartEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnUnCompressionTarFromBZip2Start);
	}
	
	public TSBTarUnCompressionTarFromBZip2FinishedEvent getOnUnCompressionTarFromBZip2Finished()
	{
		TSBTarUnCompressionTarFromBZip2FinishedEvent result = new TSBTarUnCompressionTarFromBZip2FinishedEvent();
		((FpcBaseProcVarType)this.FOnUnCompressionTarFromBZip2Finished).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUnCompressionTarFromBZip2Finished(TSBTarUnCompressionTarFromBZip2FinishedEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnUnCompressionTarFromBZip2Finished);
	}
	
	/**
	 * Target of the by-name lookup in create; it must keep this name and its (Class,
	 * TSBBaseObject) signature.
	 */
	public static TElTarReader create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner)
	{
		TElTarReader result = null;
		result = new TElTarReader(AOwner);
		return result;
	}
	
	/**
	 * Builds the reader through a method named create__fpcvirtualclassmethod__ looked up on class
	 * c, so the class passed in decides which static factory of that name runs.
	 */
	public static TElTarReader create(Class c, TSBBaseObject AOwner)
	{
		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		TElTarReader result = null;
		Class[] argTypes = new Class[2];
		Class[] argTypesRef = argTypes;
		argTypesRef[0] = Class.class;
		argTypesRef[1] = TSBBaseObject.class;
		(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke(AOwner);
		return result;
	}
	
	// rethrows any throwable, including checked ones, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked after erasure, so no ClassCastException occurs; the
		// RuntimeException return type only lets callers write "throw rethrow(e)".
		throw (T)thrown;
	}
	
	/**
	 * Procedure-variable wrapper used only by create to call the class factory with an owner and
	 * get back a TElTarReader.
	 */
	private static final class VirtualClassMethodProcVar
	  	extends FpcBaseProcVarType
	{
	 	public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
	 	{
		  super(inst, methodName, argTypes);
	 	}
	 	
	 	public VirtualClassMethodProcVar(TMethod meth)
	 	{
		  super(meth);
	 	}
	 	
	 	public VirtualClassMethodProcVar()
	 	{
	 	}
	 	
	 	/**
	 	 * Passes the owner in a one-element array to invokeObjectFunc and casts the result.
	 	 */
	 	public final TElTarReader invoke(TSBBaseObject AOwner)
	  	{
	  		TElTarReader result = null;
	  		Object[] holder = new Object[1];
	  		holder[0] = AOwner;
	  		result = (TElTarReader)this.invokeObjectFunc(holder);
	  		return result;
	  	}
	};
	

}
