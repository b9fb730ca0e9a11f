/*
 * Reads a gzip stream and extracts or checks its contents. open parses the header into a
 * TElGZipFileAttributes object and records where the compressed body starts, how long it is, and
 * the CRC32 and size from the 8-byte trailer. extract or checkArchive then inflates the body
 * through a TElGZipDecompressingUnit and compares the unit's CRC32 with the trailer's. The output
 * goes to a caller stream, to a file created through the current file-system adapter, to a stream
 * from the OnExtractionStreamNeeded handler, or nowhere when checking. Extraction problems become
 * OnUserActionNeeded questions, and the answer (retry, ignore, skip or abort) decides whether the
 * whole extraction repeats, is dropped or fails. open must run before extract, because extraction
 * reads FBodyPos, FCompressedSize and FAttributes.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElGZipReader extends TElBaseArchive
{
	/**
	 * When true, both extract overloads throw before touching any stream.
	 */
	protected boolean FNewArchive;
	/**
	 * Stream offset where the compressed body starts, just past the optional header fields. Set by
	 * internalOpen and used as the seek target at each extraction start.
	 */
	protected long FBodyPos;
	/**
	 * Body length: the stream length minus FBodyPos minus the 8-byte trailer.
	 */
	protected long FCompressedSize;
	protected TElGZipFileAttributes FAttributes;
	/**
	 * Read buffer that is resized to GZIP_BUFFER_SIZE whenever an extraction begins.
	 */
	protected byte[] FBuffer;
	/**
	 * Compressed bytes consumed in the current extraction. internalExtract keeps calling
	 * internalUpdateExtraction until this reaches FCompressedSize.
	 */
	protected long FProcessed;
	/**
	 * Holds the decompressing unit of the running extraction. It is rebuilt on each attempt and
	 * emptied in internalExtract's finally block.
	 */
	protected ArrayList FProcessingUnits;
	/**
	 * Set by checkArchive. The body is then inflated with a null output stream, only so its CRC32
	 * can be computed.
	 */
	protected boolean FDiscardOutput;
	/**
	 * Value handed back through TryContinue by gZipArchiveError when no OnArchiveError handler is
	 * set. The constructors set it to true.
	 */
	protected boolean FIgnoreArchiveErrors;
	/**
	 * True only when the reader created FExtractionStream itself, so that stream must be freed
	 * after every extraction attempt.
	 */
	protected boolean FOwnExtractionStream;
	/**
	 * Output file built by extract. When empty, the stream comes from the caller or from the
	 * OnExtractionStreamNeeded handler.
	 */
	protected /*unicodestring*/ String FExtractionPath;
	protected TElStream FExtractionStream;
	protected int FExtractionCRC;
	/**
	 * Set when the user chose ignore or skip while the output file was being created. Extraction
	 * then ends early without an error.
	 */
	protected boolean FEndExtract;
	protected boolean FArchiveCheckFailed;
	/**
	 * While true, a CRC mismatch sets FArchiveCheckFailed instead of asking the user.
	 */
	protected boolean FCheckingArchive;
	protected /*unicodestring*/ String FFilenamesCharset;
	protected TPlConverter FFilenameToArchiveConverter;
	protected TPlConverter FFilenameFromArchiveConverter;
	/**
	 * Disk adapter created by the constructors and freed in Destroy. It is used only when no
	 * FFileSystemAdapter is set.
	 */
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	/**
	 * Adapter supplied by the caller. Destroy clears this reference without freeing it.
	 */
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TSBGZipProgressEvent FOnProgress = new TSBGZipProgressEvent();
	protected TSBGZipExtractionStreamNeededEvent FOnExtractionStreamNeeded = new TSBGZipExtractionStreamNeededEvent();
	protected TSBGZipUserActionNeededEvent FOnUserActionNeeded = new TSBGZipUserActionNeededEvent();
	protected TSBGZipArchiveErrorEvent FOnArchiveError = new TSBGZipArchiveErrorEvent();
	
	public final void setFilenamesCharset(/*unicodestring*/ String Value)
	{
		int length = (Value == null) ? 0 : Value.length();
		// An empty or null value is ignored, so the previous charset and converter settings stay
		// in force.
		if (length > 0)
		{
			FFilenamesCharset = Value;
			// The two converters are mirror images: one turns unicode into the archive charset,
			// the other turns the archive charset back into unicode.
			FFilenameToArchiveConverter.setSrcCharsetName("unicode");
			FFilenameToArchiveConverter.setDstCharsetName(Value);
			FFilenameFromArchiveConverter.setSrcCharsetName(Value);
			FFilenameFromArchiveConverter.setDstCharsetName("unicode");
		}
	}
	
	protected final byte[] filenameToBytes(/*unicodestring*/ String Filename)
	{
		byte[] result = new byte[0];
		/*Ansistring*/ AnsistringClass Buf = null;
		/*Ansistring*/ AnsistringClass Dst = null;
		
		int length = (Filename == null) ? 0 : Filename.length();
		if (length != 0)
		{
			// The name is passed to the converter as its UTF-16LE bytes, matching the "unicode"
			// source charset set in setFilenamesCharset.
			Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Filename));
			AnsistringClass[] dst = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(dst, 0);
			FFilenameToArchiveConverter.convert(Buf, dst, (short)0);
			Dst = dst[0];
			result = SBUtils.bytesOfAnsiString(Dst);
			AnsistringClass[] dstRef = new AnsistringClass[1];
			dstRef[0] = Dst;
			SBUtils.releaseString(dstRef);
			Dst = dstRef[0];
			AnsistringClass[] bufRef = new AnsistringClass[1];
			bufRef[0] = Buf;
			SBUtils.releaseString(bufRef);
			Buf = bufRef[0];
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}
	
	protected final /*unicodestring*/ String filenameFromBytes(byte[] Filename)
	{
		/*unicodestring*/ String result = "";
		/*Ansistring*/ AnsistringClass Buf = null;
		/*Ansistring*/ AnsistringClass NewBuf = null;
		
		if ((Filename != null ? Filename.length : 0) != 0)
		{
			AnsistringClass[] newBuf = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(newBuf, 0);
			FFilenameFromArchiveConverter.convert(SBUtils.ansiStringOfBytes(Filename), newBuf, (short)0);
			NewBuf = newBuf[0];
			// The converted bytes are decoded as UTF-16LE, since the converter's destination
			// charset is "unicode". internalOpen also uses this method to decode the header
			// comment.
			result = SBUtils.getStringUTF16LE(SBUtils.bytesOfAnsiString(NewBuf), 0, (NewBuf != null) ? NewBuf.length() : 0);
			AnsistringClass[] newBufRef = new AnsistringClass[1];
			newBufRef[0] = NewBuf;
			SBUtils.releaseString(newBufRef);
			NewBuf = newBufRef[0];
			AnsistringClass[] bufRef = new AnsistringClass[1];
			bufRef[0] = Buf;
			SBUtils.releaseString(bufRef);
			Buf = bufRef[0];
		}
		else
			result = "";
		return result;
	}
	
	protected final void gZipArchiveError(TObject Sender, int ErrorCode, /*unicodestring*/ String ErrorMessage, TSBBoolean /*var*/ TryContinue)
	{
		// Without a handler, the caller is told to continue exactly when FIgnoreArchiveErrors is
		// true.
		if (FOnArchiveError.method.code == null)
			TSBBoolean.assign(FIgnoreArchiveErrors).fpcDeepCopy(TryContinue);
		else
			FOnArchiveError.invoke(Sender, ErrorCode, ErrorMessage, /*var*/ TryContinue);
	}
	
	protected final void internalOpen()
	{
		byte[] Buffer = new byte[0];
		long ExtLen = 0;
		
		// Parsing starts from offset 0 whatever the caller's stream position was.
		FWorkStream.setPosition((long)0);
		Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[4], false, true);
		FWorkStream.read(Buffer, 0, 4);
		// The first two bytes must be the gzip ID bytes 0x1F and 0x8B. The fourth byte is the flag
		// byte, and its bits decide which optional fields follow.
		if (((Buffer[0]) & 0xFF) != 31 || ((Buffer[1]) & 0xFF) != 139)
			throw new EElGZipFatalError("Invalid gzip header");
		FAttributes = new TElGZipFileAttributes();
		FAttributes.setFlag((byte)((Buffer[3]) & 0xFF));
		// The next 4 bytes are the modification time, taken as Unix seconds.
		FWorkStream.read(Buffer, 0, 4);
		FAttributes.setModifyTime(SBUtils.unixTimeToDateTime(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer))));
		Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[2], false, true);
		// These 2 bytes are the extra-flags byte and the file-system code.
		FWorkStream.read(Buffer, 0, 2);
		FAttributes.setExtraFlag((byte)((Buffer[0]) & 0xFF));
		FAttributes.setFileSystemCode((byte)((Buffer[1]) & 0xFF));
		if (FAttributes.getHasExtra())
		{
			Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[2], false, true);
			// With the extra bit set, a 2-byte length comes first and then that many bytes of
			// extra data.
			FWorkStream.read(Buffer, 0, 2);
			ExtLen = SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer));
			Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)ExtLen], false, true);
			FWorkStream.read(Buffer, 0, (int)ExtLen);
			FAttributes.setExtraField(SBUtils.cloneArray(Buffer));
		}
		if (FAttributes.getHasName())
		{
			Buffer = new byte[0];
			// The name is read one byte at a time, growing the buffer by one each pass, until a
			// zero byte ends it. The terminator is then dropped by truncArray.
			do
			{
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 1], false, true);
				FWorkStream.read(Buffer, (Buffer != null ? Buffer.length : 0) - 1, 1);
			}
			while (!(((Buffer[(Buffer != null ? Buffer.length : 0) - 1]) & 0xFF) == 0));
			FAttributes.setFileName(filenameFromBytes(SBArcGZip.truncArray(Buffer)));
		}
		if (FAttributes.getHasComment())
		{
			Buffer = new byte[0];
			// The comment is read the same way as the name and decoded through the same charset
			// converter.
			do
			{
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 1], false, true);
				FWorkStream.read(Buffer, (Buffer != null ? Buffer.length : 0) - 1, 1);
			}
			while (!(((Buffer[(Buffer != null ? Buffer.length : 0) - 1]) & 0xFF) == 0));
			FAttributes.setComment(filenameFromBytes(SBArcGZip.truncArray(Buffer)));
		}
		if (FAttributes.getHasCRC())
		{
			// A 2-byte header CRC follows only when its flag bit is set. It is stored but not
			// checked.
			Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[2], false, true);
			FWorkStream.read(Buffer, 0, 2);
			FAttributes.setCRC16((int)SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer)));
		}
		// The body begins wherever the optional fields end. For example, a 100-byte file with only
		// the 10 fixed header bytes gives FBodyPos 10 and FCompressedSize 100-10-8 = 82.
		FBodyPos = FWorkStream.getPosition();
		// the trailer holds CRC32 and the uncompressed size (8 bytes)
		FCompressedSize = FWorkStream.getLength() - FWorkStream.getPosition() - 8;
		// The trailer is taken from the last 8 bytes of the stream: first the CRC32, then the
		// uncompressed size.
		FWorkStream.seek((long)-8, TSBSeekOrigin.soFromEnd);
		Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[4], false, true);
		FWorkStream.read(Buffer, 0, 4);
		FAttributes.setCRC32((int)SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer)));
		FWorkStream.read(Buffer, 0, 4);
		FAttributes.setFileSize(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer)));
		// Rewinding here is harmless, because internalBeginExtraction seeks to FBodyPos on its
		// own.
		FWorkStream.setPosition((long)0);
	}
	
	protected final void clearProcessingUnits()
	{
		int i;
		
		// Each unit is freed before the list is emptied, so no unit outlives its extraction
		// attempt.
		for (i = 0; i <= FProcessingUnits.getCount() - 1; i++)
			((TElArcProcessingUnit)FProcessingUnits.getItem(i)).Free();
		FProcessingUnits.clear();
	}
	
	protected final void createExtractionProcessingUnits()
	{
		int i;
		
		clearProcessingUnits();
		// The null placeholder creates slot 0, which setItem then fills with a fresh decompressing
		// unit writing to FExtractionStream.
		FProcessingUnits.add(null);
		FProcessingUnits.setItem(0, new TElGZipDecompressingUnit());
		((TElGZipDecompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
		for (i = 0; i <= FProcessingUnits.getCount() - 1; i++)
			((TElGZipDecompressingUnit)FProcessingUnits.getItem(i)).initializeProcessing();
	}
	
	protected final void internalBeginExtraction(boolean Discard)
	{
		if (!Discard)
		{
			TElStream[] stream = new TElStream[1];
			stream[0] = FExtractionStream;
			// Resolves the output stream from the caller, the output file or the handler.
			// Ownership is recorded in FOwnExtractionStream.
			doExtractionStreamNeeded(stream);
			FExtractionStream = stream[0];
			// When the user skipped file creation, the method returns before seeking or creating
			// units, and internalExtract then returns too.
			if (FEndExtract)
				return;
			if (FExtractionStream == null)
				throw new EElGZipError("No output stream");
		}
		FWorkStream.setPosition(FBodyPos);
		createExtractionProcessingUnits();
		// In discard mode the unit's output is cleared, so the inflated bytes go nowhere and only
		// their CRC is kept.
		if (Discard)
			((TElGZipDecompressingUnit)FProcessingUnits.getItem(FProcessingUnits.getCount() - 1)).setOutputStream(null);
		FProcessed = (long)0;
		FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[SBArcGZip.GZIP_BUFFER_SIZE], false, true);
	}
	
	protected final void internalUpdateExtraction()
	{
		TSBBoolean Cancel = new TSBBoolean();
		
		int Size = SBArcGZip.GZIP_BUFFER_SIZE;
		// The read is capped at the compressed bytes left, so the trailer is never fed to the
		// decompressor. With FCompressedSize 82, FProcessed 0 and a larger buffer, Size becomes
		// 82.
		if (FCompressedSize - FProcessed < SBArcGZip.GZIP_BUFFER_SIZE)
			Size = ((int)(FCompressedSize - FProcessed));
		Size = FWorkStream.read(FBuffer, 0, Size);
		int[] size3 = new int[1];
		size3[0] = Size;
		((TElGZipDecompressingUnit)FProcessingUnits.getItem(0)).processBlock(FBuffer, 0, size3);
		Size = size3[0];
		FProcessed = (FProcessed + (Size));
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		// Progress is reported in compressed bytes out of FCompressedSize, and Cancel is reset to
		// false before the handler runs.
		doProgress(FProcessed, FCompressedSize, Cancel);
		if (TSBBoolean.assign(Cancel))
			throw new EElGZipOperationCancelledError("Synchronous operation has been cancelled");
	}
	
	protected final void internalFinishExtraction()
	{
		int i;
		
		for (i = 0; i <= FProcessingUnits.getCount() - 1; i++)
			((TElGZipDecompressingUnit)FProcessingUnits.getItem(i)).finalizeProcessing();
		i = FProcessingUnits.getCount() - 1;
		// The CRC32 is read after finalizeProcessing, from the last unit in the list, which here
		// is the single decompressing unit.
		FExtractionCRC = ((TElGZipDecompressingUnit)FProcessingUnits.getItem(i)).getCRC32();
	}
	
	protected final void internalExtract()
	{
		TSBInteger Action = new TSBInteger();
		TSBBoolean DoExtract = new TSBBoolean();
		boolean CheckCRC = false;
		
		TSBInteger.assign(0).fpcDeepCopy(Action);
		TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
		CheckCRC = false;
		FEndExtract = false;
		// Once a check has already failed, later extraction calls do nothing until checkArchive
		// resets the flag.
		if (FCheckingArchive && FArchiveCheckFailed)
			return;
		do
		{
			try
			{
				TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
				try
				{
					// Every pass of the loop starts the extraction over from FBodyPos, so a retry
					// re-inflates the whole body.
					internalBeginExtraction(FDiscardOutput);
					// An early return here still runs the finally block below.
					if (FEndExtract)
						return;
					while (!(FCompressedSize <= FProcessed))
						internalUpdateExtraction();
					internalFinishExtraction();
				}
				finally
				{
					// Runs on success, on return and on error alike. Freeing an owned stream
					// leaves FExtractionStream null, so a retry creates the output file again.
					clearProcessingUnits();
					if (FOwnExtractionStream && FExtractionStream != null)
					{
						Object[] streamRef = new Object[1];
						streamRef[0] = FExtractionStream;
						SBUtils.freeAndNil(streamRef);
						FExtractionStream = (TElStream)streamRef[0];
					}
				}
				TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
				CheckCRC = true;
				// The computed CRC32 must equal the one from the trailer. During checkArchive, a
				// mismatch only marks the check as failed, without asking the user.
				if (CheckCRC && FAttributes.getCRC32() != FExtractionCRC)
				{
					if (FCheckingArchive)
					{
						FArchiveCheckFailed = true;
						return;
					}
					doUserActionNeeded(SBArcGZip.GZIP_EVENT_CRC_MISMATCH, "CRC mismatch", Action);
					// Retry repeats the loop, ignore accepts the output as it is, and any other
					// answer, including the default abort, throws a fatal error.
					if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_RETRY))
						TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
					else if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_IGNORE))
						TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
					else
						throw new EElGZipFatalError("CRC mismatch");
				}
			}
			catch (EElGZipOperationCancelledError e)
			{
				// Cancellation and fatal errors skip the user prompt below and propagate at once.
				throw e;
			}
			catch (EElGZipFatalError e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// When SBUtils.defaultExceptionHandler returns true, the exception propagates
				// without asking the user.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				// The user is asked with the exception message. Retry runs the extraction again,
				// ignore ends it quietly, and anything else rethrows.
				doUserActionNeeded(SBArcGZip.GZIP_EVENT_EXTRACTION_FAILED, e.getMessage(), Action);
				if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_RETRY))
					TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
				else if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_IGNORE))
					TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
				else
				{
					throw e;
				}
			}
		}
		while (!TSBBoolean.not(DoExtract));
	}
	
	protected final TElStream createExtractionFile(/*unicodestring*/ String Path)
	{
		TSBInteger Action = new TSBInteger();
		TElStream result = null;
		boolean Cancel = false;
		int errcode = 0;
		TElVFSOutputFileStream OutFS = null;
		
		TSBInteger.assign(0).fpcDeepCopy(Action);
		TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
		// If the file exists, abort (also the default with no handler) cancels, ignore or skip
		// ends the extraction, and retry goes on to open the file anyway. Any other answer is
		// fatal.
		if (FSAdapter.fileExists(Path))
		{
			doUserActionNeeded(SBArcGZip.GZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", Action);
			if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_ABORT))
				throw new EElGZipOperationCancelledError("File already exists");
			else if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_IGNORE) || TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_SKIP))
			{
				result = null;
				FEndExtract = true;
				return result;
			}
			else if (TSBInteger.not_equal(Action, SBArcGZip.GZIP_ACTION_RETRY))
				throw new EElGZipFatalError("Invalid action requested");
		}
		result = null;
		Cancel = false;
		do
		{
			try
			{
				OutFS = new TElVFSOutputFileStream();
				try
				{
					// The wrapper only carries the opened stream out of the adapter call. Its
					// Stream is saved in result before the wrapper is freed.
					errcode = FSAdapter.getFileStream(Path, 4, TSBFileShareMode.ssmExclusive, OutFS);
					result = OutFS.Stream;
				}
				finally
				{
					Object[] outFSRef = new Object[1];
					outFSRef[0] = OutFS;
					SBUtils.freeAndNil(outFSRef);
					OutFS = (TElVFSOutputFileStream)outFSRef[0];
				}
				// A nonzero code is turned into an exception so that the catch below can ask the
				// user what to do.
				if (errcode != 0)
					SBCustomFSAdapter.raiseVFSAdapterError(errcode, Path);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				doUserActionNeeded(SBArcGZip.GZIP_EVENT_CANNOT_CREATE_FILE, "Cannot create file", Action);
				// Abort sets Cancel, which ends the loop with a null result and leads to the fatal
				// error after it. Retry tries to open the file again.
				if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_ABORT))
					Cancel = true;
				else if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_IGNORE) || TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_SKIP))
				{
					result = null;
					FEndExtract = true;
					return result;
				}
				else if (TSBInteger.not_equal(Action, SBArcGZip.GZIP_ACTION_RETRY))
					throw new EElGZipFatalError("Invalid action requested");
			}
		}
		while (result == null && !Cancel);
		if (result == null)
			throw new EElGZipFatalError("Cannot create file");
		return result;
	}
	
	protected final void doExtractionStreamNeeded(TElStream[] Stream)
	{
		// Nothing is resolved in discard mode. A stream already set by extract(Stream) is used as
		// is and stays owned by the caller.
		if (!FDiscardOutput)
			if (FExtractionStream == null)
			{
				Stream[0] = null;
				int length = (FExtractionPath == null) ? 0 : FExtractionPath.length();
				if (length <= 0)
				{
					// With no path, the handler's stream is used and is not owned. With no
					// handler, the stream stays null and internalBeginExtraction throws "No output
					// stream".
					if (FOnExtractionStreamNeeded.method.code != null)
					{
						FOwnExtractionStream = false;
						Stream[0] = FOnExtractionStreamNeeded.invoke(this);
						FExtractionStream = Stream[0];
					}
				}
				else
				{
					Stream[0] = createExtractionFile(FExtractionPath);
					// A file created from FExtractionPath is owned unless the user skipped it, in
					// which case no stream exists.
					if (!FEndExtract)
						FOwnExtractionStream = true;
				}
			}
			else
				FOwnExtractionStream = false;
	}
	
	protected final void doProgress(long Processed, long Total, TSBBoolean /*var*/ Cancel)
	{
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Processed, Total, /*var*/ Cancel);
	}
	
	protected final void doUserActionNeeded(int ForEvent, /*unicodestring*/ String Description, TSBInteger /*var*/ UserAction)
	{
		// without a handler the action defaults to 4098 (abort)
		TSBInteger.assign(SBArcGZip.GZIP_ACTION_ABORT).fpcDeepCopy(UserAction);
		if (FOnUserActionNeeded.method.code != null)
			FOnUserActionNeeded.invoke(this, ForEvent, Description, /*var*/ UserAction);
	}
	
	protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		
		// The caller's adapter wins whenever one is set, otherwise the disk adapter created in the
		// constructor is used.
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
			result = FDefaultFSAdapter;
		return result;
	}
	
	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		FFileSystemAdapter = Value;
	}
	
	public final TSBGZipProgressEvent getOnProgress()
	{
		TSBGZipProgressEvent result = new TSBGZipProgressEvent();
		
		// The handler is copied into a new object, so changing the returned value does not change
		// this reader's handler.
		FOnProgress.fpcDeepCopy(result);
		return result;
	}
	
	public final void setOnProgress(TSBGZipProgressEvent value)
	{
		TSBGZipProgressEvent Value = new TSBGZipProgressEvent();
		
		value.fpcDeepCopy(Value);
		Value.fpcDeepCopy(FOnProgress);
	}
	
	public TElGZipReader(TSBBaseObject AOwner)
	{
		super(AOwner);
		FFileSystemAdapter = null;
		FWorkStream = null;
		FDiscardOutput = false;
		FOwnStream = false;
		FOpened = false;
		FIsReadOnly = false;
		new TSBGZipProgressEvent().fpcDeepCopy(FOnProgress);
		FProcessingUnits = new ArrayList();
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FAttributes = null;
		FCompressedSize = (long)0;
		// By default, archive errors reported without a handler are answered with "continue".
		FIgnoreArchiveErrors = true;
		FExtractionPath = "";
		FExtractionStream = null;
		new TSBGZipExtractionStreamNeededEvent().fpcDeepCopy(FOnExtractionStreamNeeded);
		new TSBGZipUserActionNeededEvent().fpcDeepCopy(FOnUserActionNeeded);
		FCheckingArchive = false;
		FArchiveCheckFailed = false;
		FFilenameToArchiveConverter = new TPlConverter();
		FFilenameFromArchiveConverter = new TPlConverter();
		// Creates both converters before setting the charset, so the default filename charset is
		// UTF-8.
		setFilenamesCharset("utf-8");
	}
	
	public TElGZipReader()
	{
		super(null);
		FFileSystemAdapter = null;
		FWorkStream = null;
		FDiscardOutput = false;
		FOwnStream = false;
		FOpened = false;
		FIsReadOnly = false;
		new TSBGZipProgressEvent().fpcDeepCopy(FOnProgress);
		FProcessingUnits = new ArrayList();
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FAttributes = null;
		FCompressedSize = (long)0;
		FIgnoreArchiveErrors = true;
		FExtractionPath = "";
		FExtractionStream = null;
		new TSBGZipExtractionStreamNeededEvent().fpcDeepCopy(FOnExtractionStreamNeeded);
		new TSBGZipUserActionNeededEvent().fpcDeepCopy(FOnUserActionNeeded);
		FDiscardOutput = false;
		FCheckingArchive = false;
		FArchiveCheckFailed = false;
		FFilenameToArchiveConverter = new TPlConverter();
		FFilenameFromArchiveConverter = new TPlConverter();
		setFilenamesCharset("utf-8");
	}
	
	@Override
	public void Destroy()
	{
		// Closing first frees an owned work stream and the attributes before the reader's own
		// objects are released.
		if (getOpened())
			close();
		Object[] unitsRef = new Object[1];
		unitsRef[0] = FProcessingUnits;
		SBUtils.freeAndNil(unitsRef);
		FProcessingUnits = (ArrayList)unitsRef[0];
		Object[] defaultAdapterRef = new Object[1];
		defaultAdapterRef[0] = FDefaultFSAdapter;
		// Only the default adapter is freed. A caller-supplied adapter is merely unlinked a few
		// lines below.
		SBUtils.freeAndNil(defaultAdapterRef);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter)defaultAdapterRef[0];
		Object[] toArchiveRef = new Object[1];
		toArchiveRef[0] = FFilenameToArchiveConverter;
		SBUtils.freeAndNil(toArchiveRef);
		FFilenameToArchiveConverter = (TPlConverter)toArchiveRef[0];
		Object[] fromArchiveRef = new Object[1];
		fromArchiveRef[0] = FFilenameFromArchiveConverter;
		SBUtils.freeAndNil(fromArchiveRef);
		FFilenameFromArchiveConverter = (TPlConverter)fromArchiveRef[0];
		String[] charsetRef = new String[1];
		charsetRef[0] = FFilenamesCharset;
		SBUtils.releaseString(charsetRef);
		FFilenamesCharset = charsetRef[0];
		byte[][] bufferRef = new byte[1][];
		bufferRef[0] = FBuffer;
		SBUtils.releaseArray(bufferRef);
		FBuffer = bufferRef[0];
		String[] pathRef = new String[1];
		pathRef[0] = FExtractionPath;
		SBUtils.releaseString(pathRef);
		FExtractionPath = pathRef[0];
		FFileSystemAdapter = null;
		FExtractionStream = null;
		super.Destroy();
	}
	
	@Override
	public void open(/*unicodestring*/ String FileName, boolean ReadOnly)
	{
		int errcode = 0;
		TElVFSOutputFileStream OutFS = null;
		
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || 0 != system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()))
			SBArcBase.tickCounter();
		TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
		// A writable open asks for exclusive sharing, while a read-only open only denies writing
		// by others.
		if (!ReadOnly)
		{
			OutFS = new TElVFSOutputFileStream();
			try
			{
				errcode = FSAdapter.getFileStream(FileName, 3, TSBFileShareMode.ssmExclusive, OutFS);
				FWorkStream = OutFS.Stream;
			}
			finally
			{
				Object[] outFSRef = new Object[1];
				outFSRef[0] = OutFS;
				SBUtils.freeAndNil(outFSRef);
				OutFS = (TElVFSOutputFileStream)outFSRef[0];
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
				FWorkStream = OutFS.Stream;
			}
			finally
			{
				Object[] outFSRef = new Object[1];
				outFSRef[0] = OutFS;
				SBUtils.freeAndNil(outFSRef);
				OutFS = (TElVFSOutputFileStream)outFSRef[0];
			}
			if (errcode != 0)
				SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
		}
		FIsReadOnly = ReadOnly;
		// The stream came from the adapter, so close and Destroy must free it.
		FOwnStream = true;
		try
		{
			// If parsing fails, the stream just opened is freed and the error rethrown, and
			// FOpened stays false.
			internalOpen();
			FOpened = true;
		}
		catch (Throwable e)
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = FWorkStream;
			SBUtils.freeAndNil(streamRef);
			FWorkStream = (TElStream)streamRef[0];
			throw e;
		}
	}
	
	@Override
	public void open(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || 0 != system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()))
			SBArcBase.tickCounter();
		// The caller keeps ownership: close will not free this stream. If internalOpen throws,
		// FOpened stays false.
		FWorkStream = Stream;
		FIsReadOnly = false;
		FOwnStream = false;
		internalOpen();
		FOpened = true;
	}
	
	@Override
	public void close()
	{
		if (FOpened)
		{
			// Only a stream opened from a file name is freed. The attributes are freed on every
			// close, so getAttributes returns null afterwards.
			if (FOwnStream)
			{
				Object[] streamRef = new Object[1];
				streamRef[0] = FWorkStream;
				SBUtils.freeAndNil(streamRef);
				FWorkStream = (TElStream)streamRef[0];
				FOwnStream = false;
			}
			Object[] attributesRef = new Object[1];
			attributesRef[0] = FAttributes;
			SBUtils.freeAndNil(attributesRef);
			FAttributes = (TElGZipFileAttributes)attributesRef[0];
			FOpened = false;
			// Asks the adapter in use to close all files it has opened.
			currentFSAdapter().closeAllFiles();
		}
	}
	
	public final void extract(/*unicodestring*/ String OutputPath, /*unicodestring*/ String OutputFile)
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (FNewArchive)
			throw new EElGZipError("Can't extract from new archive");
		// Clearing the stream makes doExtractionStreamNeeded use the path or the handler instead
		// of a stream left over from an earlier call.
		FExtractionStream = null;
		int length;
		length = (OutputPath == null) ? 0 :OutputPath.length();
		// Both arguments empty leaves the path empty, so the output stream must come from the
		// handler, or from nowhere when discarding.
		if (length <= 0)
		{
			length = (OutputFile == null) ? 0 :OutputFile.length();
			if (length <= 0)
				FExtractionPath = "";
			else
			{
				FExtractionPath = OutputFile;
				if (SBStrUtils.pathIsDirectory(FExtractionPath))
					throw new EElGZipFatalError("Not correctly set output file");
			}
		}
		else
		{
			length = (OutputFile == null) ? 0 :OutputFile.length();
			if (length <= 0)
				FExtractionPath = SBStrUtils.pathConcatenate(OutputPath, SBStrUtils.pathLastComponent(FAttributes.getFileName()));
			else
				FExtractionPath = SBStrUtils.pathConcatenate(OutputPath, OutputFile);
			// The final path must not name a directory, or the extraction fails before any file is
			// created.
			if (SBStrUtils.pathIsDirectory(FExtractionPath))
				throw new EElGZipFatalError("Not correctly set output file");
		}
		internalExtract();
	}
	
	public final void extract(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (FNewArchive)
			throw new EElGZipError("Can't extract from new archive");
		// The caller's stream is used directly, and doExtractionStreamNeeded marks it as not
		// owned.
		FExtractionStream = Stream;
		FExtractionPath = "";
		internalExtract();
	}
	
	public final boolean checkArchive()
	{
		boolean result = false;
		boolean DiscardFlag = false;
		
		FCheckingArchive = true;
		FArchiveCheckFailed = false;
		DiscardFlag = FDiscardOutput;
		// Discard mode plus empty arguments means no output stream is needed for the check.
		FDiscardOutput = true;
		try
		{
			extract("", "");
			// Returns false only when a CRC mismatch was recorded, or when an error reached the
			// catch below without being propagated.
			result = !FArchiveCheckFailed;
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			result = false;
		}
		// Both flags are restored after extract returns or its exception is caught.
		FDiscardOutput = DiscardFlag;
		FCheckingArchive = false;
		return result;
	}
	
	public long getCompressedSize()
	{
		long result = 0;
		result = FCompressedSize;
		return result;
	}
	
	public TElGZipFileAttributes getAttributes()
	{
		TElGZipFileAttributes result = null;
		result = FAttributes;
		return result;
	}
	
	public boolean getIgnoreArchiveErrors()
	{
		boolean result = false;
		result = FIgnoreArchiveErrors;
		return result;
	}
	
	public void setIgnoreArchiveErrors(boolean value)
	{
		FIgnoreArchiveErrors = value;
	}
	
	public /*unicodestring*/ String getFilenamesCharset()
	{
		/*unicodestring*/ String result = "";
		result = FFilenamesCharset;
		return result;
	}
	
	public TElCustomFileSystemAdapter getFileSystemAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		result = FFileSystemAdapter;
		return result;
	}
	
	public TSBGZipExtractionStreamNeededEvent getOnExtractionStreamNeeded()
	{
		TSBGZipExtractionStreamNeededEvent result = new TSBGZipExtractionStreamNeededEvent();
		FOnExtractionStreamNeeded.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnExtractionStreamNeeded(TSBGZipExtractionStreamNeededEvent value)
	{
		value.fpcDeepCopy(FOnExtractionStreamNeeded);
	}
	
	public TSBGZipUserActionNeededEvent getOnUserActionNeeded()
	{
		TSBGZipUserActionNeededEvent result = new TSBGZipUserActionNeededEvent();
		FOnUserActionNeeded.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnUserActionNeeded(TSBGZipUserActionNeededEvent value)
	{
		value.fpcDeepCopy(FOnUserActionNeeded);
	}
	
	public TSBGZipArchiveErrorEvent getOnArchiveError()
	{
		TSBGZipArchiveErrorEvent result = new TSBGZipArchiveErrorEvent();
		FOnArchiveError.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnArchiveError(TSBGZipArchiveErrorEvent value)
	{
		value.fpcDeepCopy(FOnArchiveError);
	}
	
	public static TElGZipReader create(Class cls, TSBBaseObject AOwner)
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElGZipReader result = null;
		
		// Finds the create__fpcvirtualclassmethod__ member of cls by name and runs it, so the
		// version found on cls builds the object.
		pv = new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, TSBBaseObject.class });
		result = pv.invoke(AOwner);
		return result;
	}
	
	public static TElGZipReader create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner)
	{
		TElGZipReader result = null;
		
		result = new TElGZipReader(AOwner);
		return result;
	}
	
	/**
	 * Wraps the reflective lookup: invoke passes the owner as the only argument and casts the
	 * returned object to TElGZipReader.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualClassMethodPv()
		{
			super();
		}
		
		public final TElGZipReader invoke(TSBBaseObject AOwner)
		{
			TElGZipReader result = null;
			
			Object[] args = new Object[1];
			args[0] = AOwner;
			result = (TElGZipReader)invokeObjectFunc(args);
			return result;
		}
	}
}
