/*
 * Reads a single-member gzip archive from a file or a caller's stream and extracts its body to a
 * file, a stream or nowhere. open calls internalOpen, which parses the header into FAttributes,
 * records where the compressed body starts and how long it is, and reads the CRC32 and size from
 * the 8-byte trailer. Both extract overloads choose a destination and then run internalExtract.
 * internalExtract drives begin, update and finish steps through one TElGZipDecompressingUnit held
 * in FProcessingUnits, then compares the computed CRC32 with the trailer's. Failures go to
 * doUserActionNeeded, whose answer selects retry, ignore or abort. checkArchive reuses the same
 * path with output discarded, so open must come before any extract and close releases what open
 * created.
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
	protected boolean FNewArchive;
	protected long FBodyPos;
	protected long FCompressedSize;
	protected TElGZipFileAttributes FAttributes;
	protected byte[] FBuffer;
	protected long FProcessed;
	protected ArrayList FProcessingUnits;
	protected boolean FDiscardOutput;
	protected boolean FIgnoreArchiveErrors;
	protected boolean FOwnExtractionStream;
	protected String FExtractionPath;
	protected TElStream FExtractionStream;
	protected int FExtractionCRC;
	protected boolean FEndExtract;
	protected boolean FArchiveCheckFailed;
	protected boolean FCheckingArchive;
	protected String FFilenamesCharset;
	protected TPlConverter FFilenameToArchiveConverter;
	protected TPlConverter FFilenameFromArchiveConverter;
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TSBGZipProgressEvent FOnProgress;
	protected TSBGZipExtractionStreamNeededEvent FOnExtractionStreamNeeded;
	protected TSBGZipUserActionNeededEvent FOnUserActionNeeded;
	protected TSBGZipArchiveErrorEvent FOnArchiveError;
	
	/**
	 * A null or empty Value changes nothing. Otherwise the to-archive converter goes from
	 * "unicode" to Value and the from-archive converter goes the opposite way. Both converters
	 * must already exist, which is why the constructors create them before calling this with
	 * "utf-8".
	 */
	final public void setFilenamesCharset(String Value)
	{
		if ((((Value == null) ? 0 : Value.length()) > 0))
		{
			FFilenamesCharset = Value;
			FFilenameToArchiveConverter.setSrcCharsetName("unicode");
			FFilenameToArchiveConverter.setDstCharsetName(Value);
			FFilenameFromArchiveConverter.setSrcCharsetName(Value);
			FFilenameFromArchiveConverter.setDstCharsetName("unicode");
		}
	}
	
	/**
	 * Encodes the name as UTF-16LE bytes, runs them through the to-archive converter and returns
	 * the converted bytes. A null or empty name gives an empty array without touching the
	 * converter.
	 */
	final protected byte[] filenameToBytes(String Filename)
	{
		byte[] result = new byte[0];
		AnsistringClass Buf = null;
		AnsistringClass Dst = null;
		Buf = null;
		Dst = null;
		if (((Filename == null) ? 0 : Filename.length()) != 0)
		{
			Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Filename));
			AnsistringClass[] DstBox = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(DstBox, 0);
			AnsistringClass[] DstRef = DstBox;
			FFilenameToArchiveConverter.convert(Buf, DstRef, (short)(0));
			Dst = DstRef[0];
			result = SBUtils.bytesOfAnsiString(Dst);
			AnsistringClass[] DstBox2 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(DstBox2, 0);
			AnsistringClass[] DstRef2 = DstBox2;
			DstRef2[0] = Dst;
			SBUtils.releaseString(DstRef2);
			Dst = DstRef2[0];
			AnsistringClass[] BufBox3 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(BufBox3, 0);
			AnsistringClass[] BufRef3 = BufBox3;
			BufRef3[0] = Buf;
			SBUtils.releaseString(BufRef3);
			Buf = BufRef3[0];
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}
	
	/**
	 * Converts raw header bytes through the from-archive converter into UTF-16LE, then decodes
	 * them using the converted buffer's length as the byte count. internalOpen uses it for both
	 * the file name and the comment, so both follow FFilenamesCharset. A null or empty array gives
	 * "".
	 */
	final protected String filenameFromBytes(byte[] Filename)
	{
		String result = "";
		AnsistringClass Buf = null;
		AnsistringClass NewBuf = null;
		Buf = null;
		NewBuf = null;
		if ((Filename != null ? Filename.length : 0) != 0)
		{
			AnsistringClass[] NewBufBox = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(NewBufBox, 0);
			AnsistringClass[] NewBufRef = NewBufBox;
			FFilenameFromArchiveConverter.convert(SBUtils.ansiStringOfBytes(Filename), NewBufRef, (short)(0));
			NewBuf = NewBufRef[0];
			result = SBUtils.getStringUTF16LE(SBUtils.bytesOfAnsiString(NewBuf), 0, ((NewBuf == null) ? 0 : NewBuf.length()));
			AnsistringClass[] NewBufBox2 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(NewBufBox2, 0);
			AnsistringClass[] NewBufRef2 = NewBufBox2;
			NewBufRef2[0] = NewBuf;
			SBUtils.releaseString(NewBufRef2);
			NewBuf = NewBufRef2[0];
			AnsistringClass[] BufBox3 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(BufBox3, 0);
			AnsistringClass[] BufRef3 = BufBox3;
			BufRef3[0] = Buf;
			SBUtils.releaseString(BufRef3);
			Buf = BufRef3[0];
		}
		else
			result = "";
		return result;
	}
	
	/**
	 * With no OnArchiveError handler, TryContinue takes FIgnoreArchiveErrors, which the
	 * constructors set to true. With a handler, the handler alone decides.
	 */
	final protected void gZipArchiveError(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue)
	{
		if (FOnArchiveError.method.code == null)
			TSBBoolean.assign(FIgnoreArchiveErrors).fpcDeepCopy(TryContinue);
		else
			FOnArchiveError.invoke(Sender, ErrorCode, ErrorMessage, TryContinue);
	}
	
	/**
	 * Parses the header from position 0 and leaves the stream rewound to 0. A wrong ID throws
	 * EElGZipFatalError, and open(FileName) then frees the stream it opened.
	 */
	final protected void internalOpen()
	{
		byte[] Buffer = new byte[0];
		long ExtLen = 0;
		ExtLen = 0;
		FWorkStream.setPosition((long)(0));
		byte[][] BufferBox = new byte[1][];
		system.fpc_initialize_array_dynarr(BufferBox, 0);
		byte[][] BufferRef = BufferBox;
		BufferRef[0] = Buffer;
		SBUtils.setLength(BufferRef, 4);
		Buffer = BufferRef[0];
		FWorkStream.read(Buffer, (int) 0, (int) 4);
		// Only the two ID bytes are tested here. Buffer[3] is the flag byte, and the FAttributes
		// bit getters decide below which optional header fields follow.
		if ((((Buffer[0] & 0xFF) & 0xFF) == (int)(31)) && (((Buffer[1] & 0xFF) & 0xFF) == (int)(139)))
		{
			FAttributes = new TElGZipFileAttributes();
			FAttributes.setFlag((byte)(((Buffer[(int)(3)] & 0xFF) & 0xFF)));
			// The next four bytes are the modification time in Unix seconds. They reuse the same
			// 4-byte buffer.
			FWorkStream.read(Buffer, (int) 0, (int) 4);
			FAttributes.setModifyTime(SBUtils.unixTimeToDateTime(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer))));
			byte[][] BufferBox2 = new byte[1][];
			system.fpc_initialize_array_dynarr(BufferBox2, 0);
			byte[][] BufferRef2 = BufferBox2;
			BufferRef2[0] = Buffer;
			SBUtils.setLength(BufferRef2, 2);
			Buffer = BufferRef2[0];
			// Two single bytes follow: the extra flags, then the file-system code, which is stored
			// raw so getFileSystemCode keeps any value.
			FWorkStream.read(Buffer, (int) 0, (int) 2);
			FAttributes.setExtraFlag((byte)(((Buffer[(int)(0)] & 0xFF) & 0xFF)));
			FAttributes.setFileSystemCode((byte)(((Buffer[(int)(1)] & 0xFF) & 0xFF)));
			// The extra field is a 2-byte length followed by that many bytes. The buffer is
			// resized to the length before the read.
			if (FAttributes.getHasExtra())
			{
				byte[][] BufferBox3 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufferBox3, 0);
				byte[][] BufferRef3 = BufferBox3;
				BufferRef3[0] = Buffer;
				SBUtils.setLength(BufferRef3, 2);
				Buffer = BufferRef3[0];
				FWorkStream.read(Buffer, (int) 0, (int) 2);
				ExtLen = SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer));
				byte[][] BufferBox4 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufferBox4, 0);
				byte[][] BufferRef4 = BufferBox4;
				BufferRef4[0] = Buffer;
				SBUtils.setLength(BufferRef4, (int)(ExtLen));
				Buffer = BufferRef4[0];
				FWorkStream.read(Buffer, (int) 0, (int) ((int)(ExtLen)));
				FAttributes.setExtraField(SBUtils.cloneArray(Buffer));
			}
			// The name is read one byte at a time, growing the buffer by one each pass, until a
			// zero byte arrives. truncArray then strips that terminator before decoding.
			if (FAttributes.getHasName())
			{
				byte[][] BufferBox5 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufferBox5, 0);
				byte[][] BufferRef5 = BufferBox5;
				BufferRef5[0] = Buffer;
				SBUtils.setLength(BufferRef5, 0);
				Buffer = BufferRef5[0];
				do
				{
					byte[][] BufferBox6 = new byte[1][];
					system.fpc_initialize_array_dynarr(BufferBox6, 0);
					byte[][] BufferRef6 = BufferBox6;
					BufferRef6[0] = Buffer;
					SBUtils.setLength(BufferRef6, (Buffer != null ? Buffer.length : 0) + 1);
					Buffer = BufferRef6[0];
					FWorkStream.read(Buffer, (int) ((Buffer != null ? Buffer.length : 0) - 1), (int) 1);
				}
				while (!((((Buffer[(Buffer != null ? Buffer.length : 0) - 1] & 0xFF) & 0xFF) == (int)(0)))); 
				FAttributes.setFileName(filenameFromBytes(SBArcGZip.truncArray(Buffer)));
			}
			// The comment uses the same zero-terminated scan as the name and is decoded through
			// the filename converter.
			if (FAttributes.getHasComment())
			{
				byte[][] BufferBox7 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufferBox7, 0);
				byte[][] BufferRef7 = BufferBox7;
				BufferRef7[0] = Buffer;
				SBUtils.setLength(BufferRef7, 0);
				Buffer = BufferRef7[0];
				do
				{
					byte[][] BufferBox8 = new byte[1][];
					system.fpc_initialize_array_dynarr(BufferBox8, 0);
					byte[][] BufferRef8 = BufferBox8;
					BufferRef8[0] = Buffer;
					SBUtils.setLength(BufferRef8, (Buffer != null ? Buffer.length : 0) + 1);
					Buffer = BufferRef8[0];
					FWorkStream.read(Buffer, (int) ((Buffer != null ? Buffer.length : 0) - 1), (int) 1);
				}
				while (!((((Buffer[(Buffer != null ? Buffer.length : 0) - 1] & 0xFF) & 0xFF) == (int)(0)))); 
				FAttributes.setComment(filenameFromBytes(SBArcGZip.truncArray(Buffer)));
			}
			// The 2-byte header CRC is only stored. Nothing in the reader compares it.
			if (FAttributes.getHasCRC())
			{
				byte[][] BufferBox9 = new byte[1][];
				system.fpc_initialize_array_dynarr(BufferBox9, 0);
				byte[][] BufferRef9 = BufferBox9;
				BufferRef9[0] = Buffer;
				SBUtils.setLength(BufferRef9, 2);
				Buffer = BufferRef9[0];
				FWorkStream.read(Buffer, (int) 0, (int) 2);
				FAttributes.setCRC16((int)(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer))));
			}
			// Everything between the header's end and the 8-byte trailer counts as compressed
			// data. Example: a 100-byte file with a 10-byte header gives FCompressedSize 82.
			FBodyPos = FWorkStream.getPosition();
			FCompressedSize = FWorkStream.getLength() - FWorkStream.getPosition() - 8;
			// The trailer holds the CRC32 first and then the uncompressed size. internalExtract
			// later checks the CRC32 against FExtractionCRC.
			FWorkStream.seek((long)(-8), TSBSeekOrigin.soFromEnd);
			byte[][] BufferBox10 = new byte[1][];
			system.fpc_initialize_array_dynarr(BufferBox10, 0);
			byte[][] BufferRef10 = BufferBox10;
			BufferRef10[0] = Buffer;
			SBUtils.setLength(BufferRef10, 4);
			Buffer = BufferRef10[0];
			FWorkStream.read(Buffer, (int) 0, (int) 4);
			FAttributes.setCRC32((int)(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer))));
			FWorkStream.read(Buffer, (int) 0, (int) 4);
			FAttributes.setFileSize(SBArcGZip.bytesToDec(SBArcGZip.truncArray(Buffer)));
			FWorkStream.setPosition((long)(0));
		}
		else
			throw new EElGZipFatalError("Invalid gzip header");
	}
	
	/**
	 * Frees every unit before clearing the list, so no unit survives between extraction attempts.
	 */
	final protected void clearProcessingUnits()
	{
		for (int Idx = 0, stop = FProcessingUnits.getCount() - 1; Idx <= stop; Idx++)
			((TElArcProcessingUnit) FProcessingUnits.getItem(Idx)).Free();
		FProcessingUnits.clear();
	}
	
	/**
	 * The list always ends up holding exactly one decompressing unit. Adding null and then setting
	 * item 0 grows the list to one slot. The unit writes to FExtractionStream, which may still be
	 * null at this point.
	 */
	final protected void createExtractionProcessingUnits()
	{
		int Idx = 0;
		int stop1 = 0;
		clearProcessingUnits();
		FProcessingUnits.add(null);
		FProcessingUnits.setItem((int)(0), new TElGZipDecompressingUnit());
		((TElGZipDecompressingUnit) FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
		for (Idx = 0, stop1 = FProcessingUnits.getCount() - 1; Idx <= stop1; Idx++)
			((TElGZipDecompressingUnit) FProcessingUnits.getItem(Idx)).initializeProcessing();
	}
	
	/**
	 * Unless Discard is set, the output stream is resolved first. If doExtractionStreamNeeded
	 * reports FEndExtract (the user chose skip or ignore), this returns before seeking or creating
	 * units. A missing stream after that throws EElGZipError.
	 */
	final protected void internalBeginExtraction(boolean Discard)
	{
		if (!Discard)
		{
			TElStream[] FExtractionStreamBox = new TElStream[1];
			FExtractionStreamBox[0] = FExtractionStream;
			doExtractionStreamNeeded(FExtractionStreamBox);
			FExtractionStream = FExtractionStreamBox[0];
			if (FEndExtract)
				return ;
			if (FExtractionStream == null)
				throw new EElGZipError("No output stream");
		}
		// The read position moves to the body here because internalOpen left the stream at 0.
		FWorkStream.setPosition((long)(FBodyPos));
		createExtractionProcessingUnits();
		// When discarding, the unit's output is cleared explicitly, because FExtractionStream may
		// still hold a stream passed to extract(TElStream).
		if (Discard)
			((TElGZipDecompressingUnit) FProcessingUnits.getItem(FProcessingUnits.getCount() - 1)).setOutputStream(null);
		FProcessed = 0;
		byte[][] FBufferBox = new byte[1][];
		system.fpc_initialize_array_dynarr(FBufferBox, 0);
		byte[][] FBufferRef = FBufferBox;
		FBufferRef[0] = FBuffer;
		SBUtils.setLength(FBufferRef, 65536);
		FBuffer = FBufferRef[0];
	}
	
	/**
	 * Each call reads at most 65536 compressed bytes and never passes FCompressedSize. Example:
	 * 150000 bytes are read as 65536, 65536, then 18928.
	 */
	final protected void internalUpdateExtraction()
	{
		TSBBoolean Cancel = new TSBBoolean();
		int Size = 0;
		Size = 0;
		Size = 65536;
		if ((FCompressedSize - FProcessed) < Size)
			Size = ((int)(FCompressedSize - FProcessed));
		Size = FWorkStream.read(FBuffer, (int) 0, (int) Size);
		try
		{
			int[] SizeRef = new int[1];
			SizeRef[0] = Size;
			((TElGZipDecompressingUnit) FProcessingUnits.getItem(0)).processBlock(FBuffer, (int) 0, SizeRef);
			// FProcessed advances by the count processBlock reports back through SizeRef, which
			// may differ from the count read.
			Size = SizeRef[0];
		}
		finally
		{
		}
		FProcessed += Size;
		// Cancel is reset before each progress report. A handler setting it makes this throw
		// EElGZipOperationCancelledError, which internalExtract rethrows unchanged.
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		doProgress(FProcessed, FCompressedSize, Cancel);
		if (TSBBoolean.assign(Cancel))
			throw new EElGZipOperationCancelledError("Synchronous operation has been cancelled");
	}
	
	/**
	 * Every unit is finalized before the CRC32 is taken from the last unit, which in this reader
	 * is the only one.
	 */
	final protected void internalFinishExtraction()
	{
		int Idx = 0;
		int stop1 = 0;
		for (Idx = 0, stop1 = FProcessingUnits.getCount() - 1; Idx <= stop1; Idx++)
			((TElGZipDecompressingUnit) FProcessingUnits.getItem(Idx)).finalizeProcessing();
		Idx = FProcessingUnits.getCount() - 1;
		FExtractionCRC = ((TElGZipDecompressingUnit) FProcessingUnits.getItem(Idx)).getCRC32();
	}
	
	/**
	 * Runs extraction attempts until DoExtract ends false. A successful pass clears DoExtract, and
	 * a retry answer sets it again. Answers are compared with the codes that SBArcTar names
	 * TAR_ACTION_RETRY (4099) and TAR_ACTION_IGNORE (4097).
	 */
	final protected void internalExtract()
	{
		TSBInteger action = new TSBInteger();
		TSBBoolean DoExtract = new TSBBoolean();
		boolean CheckCRC = false;
		TSBInteger.assign(0).fpcDeepCopy(action);
		TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
		CheckCRC = false;
		FEndExtract = false;
		// Once a check has failed, further extracts during the same checkArchive do nothing.
		if (FCheckingArchive && FArchiveCheckFailed)
			return ;
		do
		{
			try
			{
				// DoExtract starts each pass true, so an exception the handlers below do not
				// rethrow or resolve leaves the loop running.
				TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
				CheckCRC = false;
				try
				{
					internalBeginExtraction(FDiscardOutput);
					if (!FEndExtract)
					{
						while (!(FCompressedSize <= FProcessed))
						{
							internalUpdateExtraction();
						}
						internalFinishExtraction();
						TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
						CheckCRC = true;
					}
				}
				finally
				{
					// Runs whether or not the pass succeeded. A file this reader created is freed
					// here, so a retry opens it again through doExtractionStreamNeeded. A stream
					// the caller supplied is left open.
					clearProcessingUnits();
					if (FOwnExtractionStream && (FExtractionStream != null))
					{
						Object[] FExtractionStreamBox3 = new Object[1];
						FExtractionStreamBox3[0] = FExtractionStream;
						SBUtils.freeAndNil(FExtractionStreamBox3);
						FExtractionStream = (TElStream)FExtractionStreamBox3[0];
					}
				}
				// CheckCRC is still false only when internalBeginExtraction set FEndExtract, so a
				// skipped file ends the extraction quietly.
				if (!CheckCRC)
					return ;
				if (CheckCRC && (FAttributes.getCRC32() != FExtractionCRC))
				{
					// During checkArchive a mismatch only records the failure. It never prompts.
					if (FCheckingArchive)
					{
						FArchiveCheckFailed = true;
						return ;
					}
					else
					{
						// Retry loops again. Ignore keeps DoExtract false so the loop ends. Any
						// other answer, including the default 4098 set by doUserActionNeeded,
						// throws EElGZipFatalError.
						doUserActionNeeded(4102, "CRC mismatch", action);
						if (TSBInteger.equal(action, 4099))
							TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
						else
							if (TSBInteger.not_equal(action, 4097))
								throw new EElGZipFatalError("CRC mismatch");
					}
				}
			}
			catch (EElGZipOperationCancelledError OCError)
			{
				throw OCError;
			}
			catch (EElGZipFatalError E)
			{
				throw E;
			}
			catch (Exception Err)
			{
				// Errors that defaultExceptionHandler does not claim are offered to the user with
				// event 4097. Retry loops again, ignore ends the loop, and anything else rethrows
				// the original exception.
				if (!SBUtils.defaultExceptionHandler(Err))
				{
					doUserActionNeeded(4097, Err.getMessage(), action);
					if (TSBInteger.equal(action, 4099))
						TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
					else if (TSBInteger.equal(action, 4097))
						TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
					else
						throw Err;
				} else
					throw Err;
			}
		}
		while (!(TSBBoolean.not(DoExtract))); 
	}
	
	/**
	 * Opens the target file through the current file-system adapter. Skipping returns null and
	 * sets FEndExtract.
	 */
	final protected TElStream createExtractionFile(String Path)
	{
		TSBInteger Action = new TSBInteger();
		TElStream result = null;
		boolean Cancel = false;
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		TSBInteger.assign(0).fpcDeepCopy(Action);
		FSAdapter = currentFSAdapter();
		// For an existing file, abort (the default with no handler) throws
		// EElGZipOperationCancelledError. Ignore or skip sets FEndExtract and returns null. Retry
		// falls through and the file is opened anyway. Any other code throws EElGZipFatalError.
		if (FSAdapter.fileExists(Path))
		{
			doUserActionNeeded(4098, "File already exists", Action);
			if (TSBInteger.equal(Action, 4098))
				throw new EElGZipOperationCancelledError("File already exists");
			else if ((TSBInteger.equal(Action, 4097)) || (TSBInteger.equal(Action, 4100)))
			{
				FEndExtract = true;
				return result;
			}
			else if (TSBInteger.not_equal(Action, 4099))
				throw new EElGZipFatalError("Invalid action requested");
		}
		do
		{
			try
			{
				OutFS = new TElVFSOutputFileStream();
				try
				{
					errcode = FSAdapter.getFileStream(Path, 4, TSBFileShareMode.ssmExclusive, OutFS);
					// The stream is taken out of OutFS before the wrapper is freed in the finally
					// block.
					result = OutFS.Stream;
				}
				finally
				{
					Object[] OutFSBox2 = new Object[1];
					OutFSBox2[0] = OutFS;
					SBUtils.freeAndNil(OutFSBox2);
					OutFS = (TElVFSOutputFileStream)OutFSBox2[0];
				}
				if (errcode != 0)
					SBCustomFSAdapter.raiseVFSAdapterError(errcode, Path);
			}
			catch (Exception E)
			{
				if (!SBUtils.defaultExceptionHandler(E))
				{
					// When the file cannot be opened, abort sets Cancel, so the loop ends and the
					// "Cannot create file" fatal error follows. Ignore or skip returns null with
					// FEndExtract set. Retry tries again.
					doUserActionNeeded(4099, "Cannot create file", Action);
					if (TSBInteger.equal(Action, 4098))
						Cancel = true;
					else if ((TSBInteger.equal(Action, 4097)) || (TSBInteger.equal(Action, 4100)))
					{
						result = null;
						FEndExtract = true;
						return result;
					}
					else if (TSBInteger.not_equal(Action, 4099))
						throw new EElGZipFatalError("Invalid action requested");
				} else
					throw E;
			}
		}
		while ((result == null) && (!Cancel));
		if (result == null)
			throw new EElGZipFatalError("Cannot create file");
		else
			return result;
	}
	
	/**
	 * Called with a box holding FExtractionStream, and the caller copies the box back. A stream
	 * already set through extract(TElStream) is kept and marked as not owned. With no path, the
	 * OnExtractionStreamNeeded handler supplies a caller-owned stream, or null if there is no
	 * handler.
	 */
	final protected void doExtractionStreamNeeded(TElStream[] Stream)
	{
		if (FDiscardOutput)
			return ;
		if (FExtractionStream == null)
		{
			Stream[0] = null;
			if (!(((FExtractionPath == null) ? 0 : FExtractionPath.length()) > 0))
			{
				if (FOnExtractionStreamNeeded.method.code != null)
				{
					FOwnExtractionStream = false;
					Stream[0] = FOnExtractionStreamNeeded.invoke(this);
					FExtractionStream = Stream[0];
				}
			} else
			{
				// A file created from FExtractionPath is owned and freed by internalExtract,
				// unless the user skipped it.
				Stream[0] = createExtractionFile(FExtractionPath);
				if (!FEndExtract)
					FOwnExtractionStream = true;
			}
		} else
			FOwnExtractionStream = false;
	}
	
	final protected void doProgress(long Processed, long Total, TSBBoolean Cancel)
	{
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Processed, Total, Cancel);
	}
	
	/**
	 * UserAction is preset to 4098, the code SBArcTar names TAR_ACTION_ABORT. With no handler,
	 * every prompt therefore aborts.
	 */
	final protected void doUserActionNeeded(int ForEvent, String Description, TSBInteger UserAction)
	{
		TSBInteger.assign(4098).fpcDeepCopy(UserAction);
		if (FOnUserActionNeeded.method.code != null)
			FOnUserActionNeeded.invoke(this, ForEvent, Description, UserAction);
	}
	
	/**
	 * The custom adapter wins whenever it is set. Otherwise the disk adapter created in the
	 * constructor is used.
	 */
	final protected TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
			result = FDefaultFSAdapter;
		return result;
	}
	
	/**
	 * Passing null returns to the default disk adapter. The reader never frees an adapter set
	 * here.
	 */
	final public void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		FFileSystemAdapter = Value;
	}
	
	/**
	 * Returns a copy, so changing it has no effect until it is passed back through setOnProgress.
	 */
	final public TSBGZipProgressEvent getOnProgress()
	{
		TSBGZipProgressEvent result = new TSBGZipProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}
	
	final public void setOnProgress(TSBGZipProgressEvent NewValue)
	{
		TSBGZipProgressEvent Value = new TSBGZipProgressEvent();
		NewValue.fpcDeepCopy(Value);
		Value.fpcDeepCopy(FOnProgress);
	}
	
	/**
	 * The converters must be created before setFilenamesCharset runs, because the setter
	 * configures them. FIgnoreArchiveErrors starts true, so archive errors continue when no
	 * handler is set.
	 */
	public TElGZipReader(TSBBaseObject AOwner)
	{
		super(AOwner);
		FOnProgress = new TSBGZipProgressEvent();
		FOnExtractionStreamNeeded = new TSBGZipExtractionStreamNeededEvent();
		FOnUserActionNeeded = new TSBGZipUserActionNeededEvent();
		FOnArchiveError = new TSBGZipArchiveErrorEvent();
		FFileSystemAdapter = null;
		FWorkStream = null;
		FDiscardOutput = false;
		FOwnStream = false;
		FOpened = false;
		FIsReadOnly = false;
		(new TSBGZipProgressEvent()).fpcDeepCopy(FOnProgress);
		FProcessingUnits = new ArrayList();
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FAttributes = null;
		FCompressedSize = 0;
		FIgnoreArchiveErrors = true;
		FExtractionPath = "";
		FExtractionStream = null;
		(new TSBGZipExtractionStreamNeededEvent()).fpcDeepCopy(FOnExtractionStreamNeeded);
		(new TSBGZipUserActionNeededEvent()).fpcDeepCopy(FOnUserActionNeeded);
		FCheckingArchive = false;
		FArchiveCheckFailed = false;
		FFilenameToArchiveConverter = new TPlConverter();
		FFilenameFromArchiveConverter = new TPlConverter();
		setFilenamesCharset("utf-8");
	}
	
	/**
	 * Same setup as the owner constructor, with no owner.
	 */
	public TElGZipReader()
	{
		super(null);
		FOnProgress = new TSBGZipProgressEvent();
		FOnExtractionStreamNeeded = new TSBGZipExtractionStreamNeededEvent();
		FOnUserActionNeeded = new TSBGZipUserActionNeededEvent();
		FOnArchiveError = new TSBGZipArchiveErrorEvent();
		FFileSystemAdapter = null;
		FWorkStream = null;
		FDiscardOutput = false;
		FOwnStream = false;
		FOpened = false;
		FIsReadOnly = false;
		(new TSBGZipProgressEvent()).fpcDeepCopy(FOnProgress);
		FProcessingUnits = new ArrayList();
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FAttributes = null;
		FCompressedSize = 0;
		FIgnoreArchiveErrors = true;
		FExtractionPath = "";
		FExtractionStream = null;
		(new TSBGZipExtractionStreamNeededEvent()).fpcDeepCopy(FOnExtractionStreamNeeded);
		(new TSBGZipUserActionNeededEvent()).fpcDeepCopy(FOnUserActionNeeded);
		FDiscardOutput = false;
		FCheckingArchive = false;
		FArchiveCheckFailed = false;
		FFilenameToArchiveConverter = new TPlConverter();
		FFilenameFromArchiveConverter = new TPlConverter();
		setFilenamesCharset("utf-8");
	}
	
	/**
	 * Closes first, which frees an owned work stream and the attributes, then frees the objects
	 * the constructor created. The custom adapter and the extraction stream are only cleared, not
	 * freed.
	 */
	@Override
	public void Destroy()
	{
		if (getOpened())
			close();
		Object[] FProcessingUnitsBox11 = new Object[1];
		FProcessingUnitsBox11[0] = FProcessingUnits;
		SBUtils.freeAndNil(FProcessingUnitsBox11);
		FProcessingUnits = (ArrayList)FProcessingUnitsBox11[0];
		Object[] FDefaultFSAdapterBox12 = new Object[1];
		FDefaultFSAdapterBox12[0] = FDefaultFSAdapter;
		SBUtils.freeAndNil(FDefaultFSAdapterBox12);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter)FDefaultFSAdapterBox12[0];
		Object[] FFilenameToArchiveConverterBox13 = new Object[1];
		FFilenameToArchiveConverterBox13[0] = FFilenameToArchiveConverter;
		SBUtils.freeAndNil(FFilenameToArchiveConverterBox13);
		FFilenameToArchiveConverter = (TPlConverter)FFilenameToArchiveConverterBox13[0];
		Object[] FFilenameFromArchiveConverterBox14 = new Object[1];
		FFilenameFromArchiveConverterBox14[0] = FFilenameFromArchiveConverter;
		SBUtils.freeAndNil(FFilenameFromArchiveConverterBox14);
		FFilenameFromArchiveConverter = (TPlConverter)FFilenameFromArchiveConverterBox14[0];
		String[] FFilenamesCharsetBox15 = new String[1];
		system.fpc_initialize_array_unicodestring(FFilenamesCharsetBox15, 0);
		String[] FFilenamesCharsetRef15 = FFilenamesCharsetBox15;
		FFilenamesCharsetRef15[0] = FFilenamesCharset;
		SBUtils.releaseString(FFilenamesCharsetRef15);
		FFilenamesCharset = FFilenamesCharsetRef15[0];
		byte[][] FBufferBox16 = new byte[1][];
		system.fpc_initialize_array_dynarr(FBufferBox16, 0);
		byte[][] FBufferRef16 = FBufferBox16;
		FBufferRef16[0] = FBuffer;
		SBUtils.releaseArray(FBufferRef16);
		FBuffer = FBufferRef16[0];
		String[] FExtractionPathBox17 = new String[1];
		system.fpc_initialize_array_unicodestring(FExtractionPathBox17, 0);
		String[] FExtractionPathRef17 = FExtractionPathBox17;
		FExtractionPathRef17[0] = FExtractionPath;
		SBUtils.releaseString(FExtractionPathRef17);
		FExtractionPath = FExtractionPathRef17[0];
		FFileSystemAdapter = null;
		FExtractionStream = null;
		super.Destroy();
	}
	
	@Override
	public void open(String FileName, boolean ReadOnly)
	{
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			SBArcBase.tickCounter();
		// Writable mode opens with exclusive sharing and read-only mode with deny-write. Either
		// way the reader owns the resulting work stream.
		FSAdapter = currentFSAdapter();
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
				Object[] OutFSBox19 = new Object[1];
				OutFSBox19[0] = OutFS;
				SBUtils.freeAndNil(OutFSBox19);
				OutFS = (TElVFSOutputFileStream)OutFSBox19[0];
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
				Object[] OutFSBox20 = new Object[1];
				OutFSBox20[0] = OutFS;
				SBUtils.freeAndNil(OutFSBox20);
				OutFS = (TElVFSOutputFileStream)OutFSBox20[0];
			}
			if (errcode != 0)
				SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
		}
		FIsReadOnly = ReadOnly;
		FOwnStream = true;
		// If header parsing fails, the freshly opened stream is freed and FOpened stays false.
		try
		{
			internalOpen();
			FOpened = true;
		}
		catch (java.lang.Throwable E)
		{
			Object[] FWorkStreamBox21 = new Object[1];
			FWorkStreamBox21[0] = FWorkStream;
			SBUtils.freeAndNil(FWorkStreamBox21);
			FWorkStream = (TElStream)FWorkStreamBox21[0];
			throw E;
		}
	}
	
	/**
	 * The reader never frees this stream. It must be readable and seekable, because internalOpen
	 * reads both the start and the last 8 bytes.
	 */
	@Override
	public void open(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			SBArcBase.tickCounter();
		FWorkStream = Stream;
		FIsReadOnly = false;
		FOwnStream = false;
		internalOpen();
		FOpened = true;
	}
	
	/**
	 * Does nothing when not open. Afterwards getAttributes returns null and the adapter closes its
	 * files.
	 */
	@Override
	public void close()
	{
		if (FOpened)
		{
			if (FOwnStream)
			{
				Object[] FWorkStreamBox22 = new Object[1];
				FWorkStreamBox22[0] = FWorkStream;
				SBUtils.freeAndNil(FWorkStreamBox22);
				FWorkStream = (TElStream)FWorkStreamBox22[0];
				FOwnStream = false;
			}
			Object[] FAttributesBox23 = new Object[1];
			FAttributesBox23[0] = FAttributes;
			SBUtils.freeAndNil(FAttributesBox23);
			FAttributes = (TElGZipFileAttributes)FAttributesBox23[0];
			FOpened = false;
			currentFSAdapter().closeAllFiles();
		}
	}
	
	/**
	 * Resolves FExtractionPath. With both arguments empty, the path is "" and
	 * OnExtractionStreamNeeded supplies the stream. With only OutputFile, that name is used as
	 * given. With OutputPath alone, it is joined with the last component of the stored name, which
	 * requires open to have set FAttributes. With both, they are joined. A result that is a
	 * directory throws EElGZipFatalError.
	 */
	public final void extract(String OutputPath, String OutputFile)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (!FNewArchive)
		{
			// Clears any stream left over from an earlier extract(TElStream), so
			// doExtractionStreamNeeded resolves the destination afresh.
			FExtractionStream = null;
			if (!(((OutputPath == null) ? 0 : OutputPath.length()) > 0))
			{
				if (!(((OutputFile == null) ? 0 : OutputFile.length()) > 0))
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
				if (!(((OutputFile == null) ? 0 : OutputFile.length()) > 0))
					FExtractionPath = SBStrUtils.pathConcatenate(OutputPath, SBStrUtils.pathLastComponent(FAttributes.getFileName()));
				else
					FExtractionPath = SBStrUtils.pathConcatenate(OutputPath, OutputFile);
				if (SBStrUtils.pathIsDirectory(FExtractionPath))
					throw new EElGZipFatalError("Not correctly set output file");
			}
			internalExtract();
		}
		else
			throw new EElGZipError("Can't extract from new archive");
	}
	
	public final void extract(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (!FNewArchive)
		{
			// A null Stream, with the path cleared, makes doExtractionStreamNeeded ask
			// OnExtractionStreamNeeded for a stream.
			FExtractionStream = Stream;
			FExtractionPath = "";
			internalExtract();
		}
		else
			throw new EElGZipError("Can't extract from new archive");
	}
	
	/**
	 * Runs a full decompression with output discarded, so no file or stream is needed. A CRC
	 * mismatch returns false instead of prompting. An exception that defaultExceptionHandler does
	 * not claim also yields false. The discard and checking flags are restored only when no
	 * exception escapes.
	 */
	public final boolean checkArchive()
	{
		boolean result = false;
		boolean DiscardFlag = false;
		FCheckingArchive = true;
		FArchiveCheckFailed = false;
		DiscardFlag = FDiscardOutput;
		FDiscardOutput = true;
		try
		{
			extract("", "");
			if (!FArchiveCheckFailed)
				result = true;
			else
				result = false;
		}
		catch (Exception E)
		{
			if (!SBUtils.defaultExceptionHandler(E))
				result = false;
			else
				throw E;
		}
		FDiscardOutput = DiscardFlag;
		FCheckingArchive = false;
		return result;
	}
	/**
	 * Meaningful only after open, because internalOpen computes it from the header and trailer
	 * positions.
	 */
	public long getCompressedSize()
	{
		long result = 0;
		result = FCompressedSize;
		return result;
	}
	
	/**
	 * The reader owns the object, and close frees it. The value is null before open and after
	 * close.
	 */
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
	
	public String getFilenamesCharset()
	{
		String result = "";
		result = FFilenamesCharset;
		return result;
	}
	
	/**
	 * Returns null while the default disk adapter is in use, because only a custom adapter is
	 * stored here.
	 */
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
	
	/**
	 * Ignores cls and always constructs a plain TElGZipReader.
	 */
	public static TElGZipReader create__fpcvirtualclassmethod__(Class<? extends TElGZipReader> cls, TSBBaseObject AOwner)
	{
		TElGZipReader result = null;
		result = new TElGZipReader(AOwner);
		return result;
	}
	
	/**
	 * Binds a procedure variable to cls's create__fpcvirtualclassmethod__ by name and invokes it
	 * with AOwner.
	 */
	public static TElGZipReader create(Class<? extends TElGZipReader> cls, TSBBaseObject AOwner)
	{
		CreateProcVar pv = new CreateProcVar();
		TElGZipReader result = null;
		(new CreateProcVar(cls, "create__fpcvirtualclassmethod__",new Class[]{Class.class,TSBBaseObject.class})).fpcDeepCopy(pv);
		result = pv.invoke(AOwner);
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Typed wrapper whose invoke passes the owner and casts the dispatched result to
	 * TElGZipReader.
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
		
		public final TElGZipReader invoke(TSBBaseObject AOwner)
		{
			TElGZipReader result = null;
			Object[] arguments = new Object[1];
			arguments[0] = AOwner;
			result = (TElGZipReader)invokeObjectFunc(arguments);
			return result;
		}
	}
}
