/*
 * Builds a single-member gzip file. `createArchive`, or an inherited `open`, prepares the state.
 * Then an `add` overload copies one input into the memory stream `FInputStream`. A `compress`
 * overload picks the destination and runs `internalCompress`. `internalCompress` writes the header
 * from `FAttributes`, feeds the input to one `TElGZipCompressingUnit` in blocks of up to 65536
 * bytes through the shared `FBuffer`, and ends with the CRC32 and size trailer. `FProcessed` and
 * `FFileSize` drive the block loop, and `close` releases the copied input.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElGZipWriter extends TElGZipReader 
{
	/**
	 * Number of input bytes to compress; `internalCompress` loops until `FProcessed` reaches it.
	 */
	protected long FFileSize;
	/**
	 * In-memory copy of the data passed to `add`; when it is non-null it is used as the
	 * compression source instead of the event.
	 */
	protected TElStream FInputStream;
	/**
	 * True when output goes back into the opened archive's work stream, which is rewritten from
	 * offset 0.
	 */
	protected boolean FSameArchive;
	protected TElStream FOutputStream;
	protected boolean FOwnOutputStream;
	/**
	 * Output position recorded when compression starts; 0 when rewriting the same archive.
	 */
	protected long FOutputStreamBeginOffset;
	protected int FCompressionLevel;
	/**
	 * Source stream actually read during compression, taken from `FInputStream` or from the event.
	 */
	protected TElStream FCompressionStream;
	protected boolean FOwnCompressionStream;
	/**
	 * Checked to lie within 0..250 before compression starts.
	 */
	protected int FWorkFactor;
	/**
	 * Handler asked for a source stream when no input was added.
	 */
	protected TSBGZipCompressionStreamNeededEvent FOnCompressionStreamNeeded;

	/**
	 * Replaces any existing units with exactly one compressing unit writing to `FOutputStream`,
	 * after range-checking the settings, so `FOutputStream` must be assigned before this is
	 * called.
	 */
	protected final void createCompressionProcessingUnits()
	{
		clearProcessingUnits();
		// Level must be 1..9; the default set in the constructors is 6.
		if((FCompressionLevel < 1) || (FCompressionLevel > 9))
		{
			throw new EElGZipError("Invalid compression level");
		}
		if((FWorkFactor < 0) || (FWorkFactor > 250))
		{
			throw new EElGZipError("Invalid work factor");
		}
		// Adds an empty slot and then fills index 0, so later code can always cast item 0 to the
		// compressing unit.
		super.FProcessingUnits.add(null);
		super.FProcessingUnits.setItem(0,(Object)new TElGZipCompressingUnit());
		((TElGZipCompressingUnit)super.FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
		((TElGZipCompressingUnit)super.FProcessingUnits.getItem(0)).setCompressionLevel(FCompressionLevel);
		for(int i = 0, stop_ = super.FProcessingUnits.getCount() - 1; i <= stop_; i++)
		{
			((TElGZipCompressingUnit)super.FProcessingUnits.getItem(i)).initializeProcessing();
		}
	}

	/**
	 * Picks the source stream, sets up the unit, then writes the gzip member header (ID bytes,
	 * method, flags, mtime, extra flags, OS code, then optional fields) ahead of any compressed
	 * data.
	 */
	protected final void internalBeginCompression()
	{
		byte[] Buffer = new byte[0];
		byte[] TimeConversion = new byte[0];
		// A one-element array lets `doCompressionStreamNeeded` hand back a replacement stream.
		TElStream[] streamRef = new TElStream[1];
		streamRef[0] = FCompressionStream;
		doCompressionStreamNeeded(streamRef);
		FCompressionStream = streamRef[0];
		if(FCompressionStream == null)
		{
			throw new EElGZipError("No input for compression");
		}
		createCompressionProcessingUnits();
		try
		{
			// Fixed ten-byte part of the header; the optional fields below are appended by growing
			// the array and copying into its tail.
			Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[10], false, true);
			Buffer[0] = (byte)(int)0x1F;
			Buffer[1] = (byte)(int)0x8B;
			Buffer[2] = (byte)(int)0x08;
			// Only the low byte of the flag value is stored; the flag bits should match which
			// optional fields follow.
			Buffer[3] = (byte)(int)(super.FAttributes.getFlag() & (long)0xFF);
			// Modification time is converted to Unix seconds and encoded into 4 bytes placed at
			// offsets 4..7.
			TimeConversion = SBArcGZip.decToBytes((long)SBUtils.dateTimeToUnixTime(super.FAttributes.getModifyTime()), 4);
			SBUtils.sbMove(TimeConversion,0, Buffer,4,4);
			Buffer[8] = (byte)(int)(super.FAttributes.getExtraFlag() & (long)0xFF);
			Buffer[9] = (byte)(int)(super.FAttributes.getFileSystemCode() & (long)0xFF);
			if(super.FAttributes.getHasExtra())
			{
				// Extra field layout: a 2-byte length, then the data. For example, a 5-byte extra
				// field grows the buffer from 10 to 12 to 17 bytes.
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 2], false, true);
				TimeConversion = SBArcGZip.decToBytes((long)(super.FAttributes.getExtraField() != null ? super.FAttributes.getExtraField().length : 0), 2);
				Buffer[((Buffer != null ? Buffer.length : 0) - 2)] = (byte)(int)(TimeConversion[0] & (long)0xFF);
				Buffer[((Buffer != null ? Buffer.length : 0) - 1)] = (byte)(int)(TimeConversion[1] & (long)0xFF);
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + (super.FAttributes.getExtraField() != null ? super.FAttributes.getExtraField().length : 0)], false, true);
				SBUtils.sbMove(super.FAttributes.getExtraField(),0, Buffer,(Buffer != null ? Buffer.length : 0) - (super.FAttributes.getExtraField() != null ? super.FAttributes.getExtraField().length : 0),(super.FAttributes.getExtraField() != null ? super.FAttributes.getExtraField().length : 0));
			}
			// The name and the comment are both converted with `filenameToBytes` and each ends
			// with a zero byte.
			if(super.FAttributes.getHasName())
			{
				TimeConversion = this.filenameToBytes(super.FAttributes.getFileName());
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + (TimeConversion != null ? TimeConversion.length : 0)], false, true);
				SBUtils.sbMove(TimeConversion,0, Buffer,(Buffer != null ? Buffer.length : 0) - (TimeConversion != null ? TimeConversion.length : 0),(TimeConversion != null ? TimeConversion.length : 0));
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 1], false, true);
				Buffer[((Buffer != null ? Buffer.length : 0) - 1)] = (byte)(int)0x00;
			}
			if(super.FAttributes.getHasComment())
			{
				TimeConversion = this.filenameToBytes(super.FAttributes.getComment());
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + (TimeConversion != null ? TimeConversion.length : 0)], false, true);
				SBUtils.sbMove(TimeConversion,0, Buffer,(Buffer != null ? Buffer.length : 0) - (TimeConversion != null ? TimeConversion.length : 0),(TimeConversion != null ? TimeConversion.length : 0));
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 1], false, true);
				Buffer[((Buffer != null ? Buffer.length : 0) - 1)] = (byte)(int)0x00;
			}
			// Header CRC is the low 16 bits of `getCRC16`, appended as the last 2 header bytes.
			if(super.FAttributes.getHasCRC())
			{
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(Buffer != null ? Buffer.length : 0) + 2], false, true);
				TimeConversion = SBArcGZip.decToBytes((long)(super.FAttributes.getCRC16() & (long)0xFFFFFFFFL) & (long)(int)0xFFFFFFFFL, 2);
				SBUtils.sbMove(TimeConversion,0, Buffer,(Buffer != null ? Buffer.length : 0) - 2,2);
			}
			// The whole header goes out in one write before any compressed block.
			FOutputStream.write(Buffer,0, (Buffer != null ? Buffer.length : 0));
		}
		finally
		{
			// Both temporary arrays pass through `releaseArray` in `finally`, so this also runs
			// when header building throws.
			byte[][] bufferRef = new byte[1][];
      system.fpc_initialize_array_dynarr(bufferRef, 0);
      bufferRef[0] = Buffer;
      SBUtils.releaseArray(bufferRef);
      Buffer = (byte[])bufferRef[0];
			byte[][] conversionRef = new byte[1][];
      system.fpc_initialize_array_dynarr(conversionRef, 0);
      conversionRef[0] = TimeConversion;
      SBUtils.releaseArray(conversionRef);
      TimeConversion = (byte[])conversionRef[0];
		}
		// Resets the byte counter that the update loop and progress reports rely on.
		super.FProcessed = 0;
	}

	/**
	 * Reads at most one 64 KiB block and passes it through the unit, then reports progress and
	 * allows cancelling.
	 */
	protected final void internalUpdateCompression()
	{
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		// Caps the read at what remains. For example, with `FFileSize` 100000 and `FProcessed`
		// 65536, 34464 bytes are requested.
		int BytesToRead = 65536;
		if((FFileSize - super.FProcessed) < BytesToRead)
		{
			BytesToRead = (int)(FFileSize - super.FProcessed);
		}
		// The actual byte count returned by `read` replaces the request, so a short read is
		// handled.
		BytesToRead = (int)FCompressionStream.read(super.FBuffer,0, BytesToRead);
		// the unit may adjust the processed size
		int[] sizeRef = new int[]{BytesToRead};
		((TElGZipCompressingUnit)super.FProcessingUnits.getItem(0)).processBlock(super.FBuffer,0,sizeRef);
		BytesToRead = sizeRef[0];
		super.FProcessed = super.FProcessed + BytesToRead;
		// The handler may set `Cancel`, which aborts by raising a cancellation error after this
		// block is already written.
		doProgress(super.FProcessed, FFileSize, Cancel);
		if(TSBBoolean.assign(Cancel))
		{
			throw new EElGZipOperationCancelledError("Synchronous operation has been cancelled");
		}
	}

	/**
	 * Flushes the unit and appends the 8-byte gzip trailer, then drops the units and frees the
	 * source if the writer owns it.
	 */
	protected final void internalFinishCompression()
	{
		byte[] TimeConversion = new byte[0];
		try
		{
			// Finalizing must happen before reading the CRC and written size, so that the last
			// compressed bytes are counted.
			for(int i = 0, stop_ = super.FProcessingUnits.getCount() - 1; i <= stop_; i++)
			{
				((TElGZipCompressingUnit)super.FProcessingUnits.getItem(i)).finalizeProcessing();
			}
			// With one unit, the last item and item 0 are the same unit.
			super.FCompressedSize = ((TElGZipCompressingUnit)super.FProcessingUnits.getItem(super.FProcessingUnits.getCount() - 1)).getWrittenData();
			super.FAttributes.setCRC32(((TElGZipCompressingUnit)super.FProcessingUnits.getItem(0)).getCRC32());
			// Trailer order is CRC32, then the size in 4 bytes taken from
			// `FAttributes.getFileSize`.
			TimeConversion = SBArcGZip.decToBytes((long)(super.FAttributes.getCRC32() & (long)0xFFFFFFFFL), 4);
			FOutputStream.write(TimeConversion,0, (TimeConversion != null ? TimeConversion.length : 0));
			TimeConversion = SBArcGZip.decToBytes((long)super.FAttributes.getFileSize(), 4);
			FOutputStream.write(TimeConversion,0, (TimeConversion != null ? TimeConversion.length : 0));
		}
		finally
		{
			byte[][] conversionRef = new byte[1][];
      system.fpc_initialize_array_dynarr(conversionRef, 0);
      conversionRef[0] = TimeConversion;
      SBUtils.releaseArray(conversionRef);
      TimeConversion = (byte[])conversionRef[0];
		}
		clearProcessingUnits();
		// Every assignment shown here sets `FOwnCompressionStream` to false, so here the source is
		// only freed if it was marked as owned elsewhere.
		if(FOwnCompressionStream && FCompressionStream != null)
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = FCompressionStream;
			SBUtils.freeAndNil(streamRef);
			FCompressionStream = (TElStream)streamRef[0];
		}
	}

	/**
	 * Checks the license, sizes the shared 64 KiB `FBuffer`, positions the output, then runs
	 * begin, the block loop and finish in that order.
	 */
	protected final void internalCompress()
	{
		SBUtils.checkLicenseKey();
		if(!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		super.FBuffer = (byte[])system.fpc_setlength_dynarr_generic(super.FBuffer, new byte[65536], false, true);
		// A separate destination is appended to at its current position; the same archive is
		// overwritten from the start.
		if(!FSameArchive)
		{
			FOutputStreamBeginOffset = FOutputStream.getPosition();
		}
		else
		{
			FOutputStreamBeginOffset = 0;
			FOutputStream.seek(0,TSBSeekOrigin.soFromBeginning);
		}
		// Runs outside the `try`, so a failure while writing the header skips
		// `internalFinishCompression`.
		internalBeginCompression();
		try
		{
			// Loops while bytes remain; an empty input (`FFileSize` 0) goes straight to the
			// trailer.
			while(!(FFileSize <= super.FProcessed))
			{
				internalUpdateCompression();
			}
		}
		finally
		{
			// Runs even after cancellation or an error, so the units are finalized and cleared.
			this.internalFinishCompression();
		}
		// Truncates after the trailer, so that leftover bytes of a longer previous archive are cut
		// off when it is rewritten in place.
		FOutputStream.setLength(FOutputStream.getPosition());
	}
	

	/**
	 * Chooses the compression source. The added input takes priority over the event, and the
	 * result stays null if neither is available.
	 */
	protected final void doCompressionStreamNeeded(TElStream[] Stream)
	{
		int v = 0;
		
		TElVFSOutputFileStream fs = null;
		TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
		Stream[0] = null;
		if(FInputStream == null)
		{
			// The event is only invoked when a handler is assigned.
			if(FOnCompressionStreamNeeded.method.code != null)
			{
				FOwnCompressionStream = false;
				Stream[0] = FOnCompressionStreamNeeded.invoke(this);
				if(Stream[0] != null)
				{
					// Only the bytes from the stream's current position onward are compressed. For
					// example, length 1000 at position 200 gives 800.
					FFileSize = Stream[0].getLength() - Stream[0].getPosition();
					super.FAttributes.setFileSize(FFileSize);
				}
			}
		}
		else
		{
			FOwnCompressionStream = false;
			Stream[0] = FInputStream;
			// Rewinding lets a repeated `compress` read the whole added input again.
			Stream[0].setPosition(0);
		}
	}

	/**
	 * Defaults are level 6 and work factor 30, with no streams assigned.
	 */
	public TElGZipWriter(TSBBaseObject AOwner)
	{
		super(AOwner);
		this.FOnCompressionStreamNeeded = new TSBGZipCompressionStreamNeededEvent();
		super.FNewArchive = false;
		FInputStream = null;
		FOutputStream = null;
		FOwnOutputStream = false;
		FCompressionStream = null;
		FOwnCompressionStream = false;
		this.FOnCompressionStreamNeeded = new TSBGZipCompressionStreamNeededEvent();
		FFileSize = 0;
		FCompressionLevel = 6;
		FWorkFactor = 30;
	}

	/**
	 * Same defaults as the owner constructor, with a null owner.
	 */
	public TElGZipWriter()
	{
		super(null);
		this.FOnCompressionStreamNeeded = new TSBGZipCompressionStreamNeededEvent();
		super.FNewArchive = false;
		FInputStream = null;
		FOutputStream = null;
		FOwnOutputStream = false;
		FCompressionStream = null;
		FOwnCompressionStream = false;
		this.FOnCompressionStreamNeeded = new TSBGZipCompressionStreamNeededEvent();
		FFileSize = 0;
		FCompressionLevel = 6;
		FWorkFactor = 30;
	}


	/**
	 * Clears the stream references before the inherited cleanup.
	 */
	public void Destroy()
	{
		FOutputStream = null;
		FCompressionStream = null;
		super.Destroy();
	}

	/**
	 * Starts an empty new archive with fresh attributes. `compress` then requires an explicit
	 * destination, because a new archive has no work stream to write back into.
	 */
	public final void createArchive()
	{
		SBUtils.checkLicenseKey();
		if(!(SBUtils.getLicense().contains(TSBLicenseType.ltZIP)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			SBArcBase.tickCounter();
		}
		super.FNewArchive = true;
		FOpened = true;
		FOwnOutputStream = false;
		FInputStream = null;
		FOutputStream = null;
		super.FAttributes = new TElGZipFileAttributes();
	}

	/**
	 * Opening an existing archive discards any previously added input reference.
	 */
	public void open(String FileName, boolean ReadOnly)
	{
		super.open(FileName, ReadOnly);
		FInputStream = null;
	}

	public void open(TElStream Stream)
	{
		super.open(Stream);
		FInputStream = null;
	}

	/**
	 * Loads a file through the file system adapter into memory, and fills the name, size, modify
	 * time and file system code attributes.
	 */
	public final boolean add(String FileName)
	{
		$SBArcGZip$$_fpc_nestedvars$357 nestedVars = new $SBArcGZip$$_fpc_nestedvars$357();
		
		TSBInteger UserAction = new TSBInteger();
		String FileSystem = "";
		boolean result = false;
		int ret = 0;
		TElVFSEntryInformation vei = null;
		TElVFSOutputFileStream vfosR = null;
		TElStream esR = null;
		result = false;
		// Holds one member only. If input is already present, the handler decides: a value of 4097
		// (the preset) returns false, 4098 raises, 4099 continues and replaces the input, and any
		// other value raises.
		if((FInputStream != null) || (FWorkStream != null))
		{
			TSBInteger.assign(4097).fpcDeepCopy(UserAction);
			doUserActionNeeded(4101, "Archive already contain a file", UserAction);
			if(TSBInteger.equal(UserAction, 4098))
			{
				throw new EElGZipError("Archive already contain a file");
			}
			if(TSBInteger.equal(UserAction, 4097))
			{
				return result;
			}
			if(TSBInteger.not_equal(UserAction, 4099))
			{
				throw new EElGZipError("Invalid action requested");
			}
		}
		TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
		// Both a missing file and a failed entry lookup are reported as "Invalid path".
		if(!(FSAdapter.fileExists(FileName)))
		{
			throw new EElGZipError("Invalid path");
		}
		vfosR = new TElVFSOutputFileStream();
		try
		{
			// The adapter stream is released in `finally` after its bytes are copied, so only
			// `FInputStream` stays alive.
			ret = FSAdapter.getFileStream(FileName, 1,TSBFileShareMode.ssmDenyWrite, vfosR);
		
			if(ret == 0)
			{
				FInputStream = new TElMemoryStream();
				SBStreams.copyStream(vfosR.Stream, FInputStream, 0,vfosR.Stream.getLength(), true);
				FInputStream.setPosition(0);
			}
		}
		finally
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = vfosR;
			SBUtils.freeAndNil(streamRef);
			vfosR = (TElVFSOutputFileStream)streamRef[0];
		}
		// Adapter failures are raised only after the wrapper has been freed.
		if(ret != 0)
		{
			SBCustomFSAdapter.raiseVFSAdapterError(ret, FileName);
		}
		vei = new TElVFSEntryInformation();
		try
		{
			if(FSAdapter.getEntryInformation(FileName, vei) != 0)
			{
				throw new EElGZipError("Invalid path");
			}
			super.FAttributes.setModifyTime(vei.getDateModified());
		}
		finally
		{
			Object[] infoRef = new Object[1];
			infoRef[0] = vei;
			SBUtils.freeAndNil(infoRef);
			vei = (TElVFSEntryInformation)infoRef[0];
		}
		// The name is stored only when the path has a non-empty last component; otherwise
		// `HasName` is left unchanged.
		if((SBStrUtils.pathLastComponent(FileName) == null ? 0 : SBStrUtils.pathLastComponent(FileName).length()) != 0)
		{
			super.FAttributes.setFileName(SBStrUtils.pathLastComponent(FileName));
			super.FAttributes.setHasName(true);
		}
		super.FAttributes.setFileSize(FInputStream.getLength());
		// The file system name is looked up for the first path component and mapped to the gzip OS
		// code: 0 for FAT or FAT32, 11 for NTFS, and -1 (stored as byte 0xFF) otherwise.
		FileSystem = getHDDFileSystem(nestedVars,
			SBStrUtils.zipPathFirstComponent(FileName));
		if(((system.fpc_unicodestr_compare_equal(FileSystem, "FAT") == 0)) || ((system.fpc_unicodestr_compare_equal(FileSystem, "FAT32") == 0)))
		{
			super.FAttributes.setFileSystemCode((byte)0);
		}
		else if(system.fpc_unicodestr_compare_equal(FileSystem, "NTFS") == 0)
		{
			super.FAttributes.setFileSystemCode((byte)11);
		}
		else
		{
			super.FAttributes.setFileSystemCode((byte)-1);
		}
		FFileSize = FInputStream.getLength();
		result = true;
		return result;
	}

	/**
	 * Returns "NTFS" for any `ADisk`; the local variables and `ctx` are not read.
	 */
	public static final String getHDDFileSystem($SBArcGZip$$_fpc_nestedvars$357 ctx, String ADisk)
	{
		
		String result = "";
		int SerNum = 0;
		int MaxFNameLen = 0;
		int FlagsVol = 0;
		char[] sysnam = new char [256];
		char[] volnam = new char [256];
		result = "";
		result = "NTFS";
		return result;
	}

	/**
	 * Same as the file overload, but copies from a caller stream starting at offset 0. The modify
	 * time is left as it was, and the OS code is fixed at 11.
	 */
	public final boolean add(TElStream Stream, String FileName)
	{
		TSBInteger UserAction = new TSBInteger();
		boolean result = false;
		result = false;
		if((FInputStream != null) || (FWorkStream != null))
		{
			TSBInteger.assign(4097).fpcDeepCopy(UserAction);
			{
				doUserActionNeeded(4101, "Archive already contain a file", UserAction);
				if(TSBInteger.equal(UserAction, 4098))
				{
					throw new EElGZipError("Archive already contain a file");
				}
				if(TSBInteger.equal(UserAction, 4097))
				{
					return result;
				}
				if(TSBInteger.not_equal(UserAction, 4099))
				{
					throw new EElGZipError("Invalid action requested");
				}
			}
		}
		// The memory copy keeps the writer independent of the caller's stream position and
		// lifetime after `add` returns.
		FInputStream = new TElMemoryStream();
		SBStreams.copyStream(Stream, FInputStream, 0,Stream.getLength(), true);
		FInputStream.setPosition(0);
		if((SBStrUtils.pathLastComponent(FileName) == null ? 0 : SBStrUtils.pathLastComponent(FileName).length()) != 0)
		{
			super.FAttributes.setFileName(SBStrUtils.pathLastComponent(FileName));
			super.FAttributes.setHasName(true);
		}
		super.FAttributes.setFileSize(FInputStream.getLength());
		super.FAttributes.setFileSystemCode((byte)11);
		FFileSize = FInputStream.getLength();
		result = true;
		return result;
	}

	/**
	 * A null destination, or the archive's own work stream, means rewriting the opened archive in
	 * place; any other stream is appended to and stays owned by the caller.
	 */
	public void compress(TElStream Destination)
	{
		if((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			SBArcBase.tickCounter();
		}
		if((Destination == null) || Destination == FWorkStream)
		{
			if(!(FOpened))
			{
				throw new EElGZipFatalError("Archive is not opened");
			}
			if(this.getNewArchive())
			{
				throw new EElGZipFatalError("For the new archive must be specified file or stream");
			}
			FSameArchive = true;
			// In-place mode needs an opened archive that was not made by `createArchive`.
			FOutputStream = FWorkStream;
		}
		else
		{
			FSameArchive = false;
			FOutputStream = Destination;
			FOwnOutputStream = false;
		}
		try
		{
			internalCompress();
		}
		finally
		{
    	// Only the reference is cleared; a caller-supplied stream is not freed here.
    	FOutputStream = null;
		}
	}

	/**
	 * A non-empty path writes to a file opened through the adapter, and an empty or null path
	 * rewrites the opened archive as the stream overload does.
	 */
	public void compress(String Destination)
	{
		TSBInteger Action = new TSBInteger();;
		int ret = 0;
		TElVFSOutputFileStream vfosW = null;
		if((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			SBArcBase.tickCounter();
		}
		TSBInteger.assign(0).fpcDeepCopy(Action);
		TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
		if((Destination == null ? 0 : Destination.length()) != 0)
		{
			FSameArchive = false;
			// `Action` starts at 0, so an existing file raises "Invalid action requested" unless
			// the handler sets 4097, which overwrites the file, and 4098 raises "File already
			// exists".
			if(FSAdapter.fileExists(Destination))
			{
				doUserActionNeeded(4098, "File already exists", Action);
				if(TSBInteger.equal(Action, 4098))
				{
					throw new EElGZipFatalError("File already exists");
				}
				else if(TSBInteger.not_equal(Action, 4097))
				{
					throw new EElGZipFatalError("Invalid action requested");
				}
			}
			vfosW = new TElVFSOutputFileStream();
			try
			{
				// The adapter's stream is kept as `FOutputStream` before its wrapper is freed, and
				// the writer frees it after compressing.
				ret = FSAdapter.getFileStream(Destination,4, TSBFileShareMode.ssmExclusive, vfosW);
				FOutputStream = vfosW.Stream;
			}
			finally
			{
				Object[] streamRef = new Object[1];
				streamRef[0] = vfosW;
				SBUtils.freeAndNil(streamRef);
				vfosW = (TElVFSOutputFileStream)streamRef[0];
			}
			if(ret != 0)
			{
				SBCustomFSAdapter.raiseVFSAdapterError(ret, Destination);
			}
			FOwnOutputStream = true;
		}
		else
		{
			if(!(FOpened))
			{
				throw new EElGZipFatalError("Archive is not opened");
			}
			if(this.getNewArchive())
			{
				throw new EElGZipFatalError("For the new archive must be specified file or stream");
			}
			FSameArchive = true;
			FOutputStream = FWorkStream;
		}
		try
		{
			internalCompress();
		}
		finally
		{
			// Only a stream opened for a path is freed; the work stream of the opened archive is
			// left in place.
			if(!FSameArchive)
			{
        Object[] outputRef = new Object[1];
        outputRef[0] = FOutputStream;
        SBUtils.freeAndNil(outputRef);
        FOutputStream = (TElStream)outputRef[0];
			}
		}
	}

	/**
	 * Shortcut for rewriting the opened archive in place.
	 */
	public void compress()
	{
		compress((TElStream)null);
	}

	/**
	 * After the inherited close, clears the new-archive mode and frees the in-memory input copy,
	 * so a later `add` starts without the "already contains a file" prompt from this input.
	 */
	public void close()
	{
		super.close();
		super.FNewArchive = false;
		if(FInputStream != null)
		{
			Object[] inputRef = new Object[1];
			inputRef[0] = FInputStream;
			SBUtils.freeAndNil(inputRef);
			FInputStream = (TElStream)inputRef[0];
		}
	}

	public boolean getNewArchive()
	{
		boolean result = false;
		result = super.FNewArchive;
		return result;
	}

	public long getFileSize()
	{
		long result = 0;
		result = FFileSize;
		return result;
	}

	public int getCompressionLevel()
	{
		int result = 0;
		result = FCompressionLevel;
		return result;
	}

	/**
	 * Not validated here; an out-of-range value fails only when compression starts.
	 */
	public void setCompressionLevel(int value)
	{
		FCompressionLevel = value;
	}

	public int getWorkFactor()
	{
		int result = 0;
		result = FWorkFactor;
		return result;
	}

	/**
	 * Like the level, this is checked only by `createCompressionProcessingUnits`.
	 */
	public void setWorkFactor(int value)
	{
		FWorkFactor = value;
	}

	/**
	 * Returns a deep copy, so changing the result does not alter the stored handler.
	 */
	public TSBGZipCompressionStreamNeededEvent getOnCompressionStreamNeeded()
	{
		TSBGZipCompressionStreamNeededEvent result = new TSBGZipCompressionStreamNeededEvent();
		((FpcBaseProcVarType)FOnCompressionStreamNeeded).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given handler into the existing field instead of sharing the caller's object.
	 */
	public void setOnCompressionStreamNeeded(TSBGZipCompressionStreamNeededEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnCompressionStreamNeeded);
	}
	
	// invoked by name through ClassMethodProcVar from create
	public static TElGZipWriter create__fpcvirtualclassmethod__(Class<? extends TElGZipWriter> self, TSBBaseObject AOwner)
	{
		Object obj = null;
		// `self` is not read; the result is always a new `TElGZipWriter`.
		TElGZipWriter result = new TElGZipWriter(AOwner);
		return result;
	}
	
	/**
	 * Method-reference wrapper used by `create` to call the class-level factory by name with a
	 * typed result.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType
	{

		public ClassMethodProcVar(Object inst, String methodName,
				Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public ClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public ClassMethodProcVar() {
			super();
		}

		/**
		 * Packs the owner into the argument array and casts the returned object to the writer
		 * type.
		 */
		public final TElGZipWriter invoke(TSBBaseObject AOwner)
		{
			TElGZipWriter result = null;
			Object[] args = new Object[1];
			args[0] = AOwner;
			result = (TElGZipWriter)invokeObjectFunc(args);
			return result;
		}
		
	}
	
	/**
	 * Binds a wrapper to `self` and the factory method name, copies it into `procVar`, then
	 * invokes it with the owner.
	 */
	public static TElGZipWriter create(Class<? extends TElGZipWriter> self, TSBBaseObject AOwner)
	{
		ClassMethodProcVar procVar = new ClassMethodProcVar();
		Object obj = null;
		((ClassMethodProcVar)new ClassMethodProcVar(self, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TSBBaseObject.class})).fpcDeepCopy(procVar);
		TElGZipWriter result = ((ClassMethodProcVar)procVar).invoke(AOwner);
		return result;
	}

	/**
	 * Runs the typed-constant initializer once when the class loads.
	 */
	static 
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Has no body, so the static initializer has no effect here.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

}
