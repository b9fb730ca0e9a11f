/*
 * Compresses a single input into bzip2 form, either to a caller's stream, a newly opened file, or
 * the archive's own work stream rewritten from offset 0, reusing the reader's buffer, unit list
 * and counters. add copies a file or stream into an in-memory input and records its size in
 * FFileSize; if nothing was added, the OnCompressionStreamNeeded handler can supply the input when
 * compression starts. compress chooses the destination and calls internalCompress, which runs
 * begin, repeated update steps and finish in that order. Begin resolves the input and builds one
 * compressing unit; each update feeds at most one buffer of the remaining bytes to it and reports
 * progress; finish flushes the unit, records the compressed size and clears the units. FFileSize
 * and the inherited FProcessed counter decide when the update loop stops.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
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

public class TElBZip2Writer extends TElBZip2Reader
{
    /**
     * Number of bytes to compress: the copied length after add, or length minus position of a
     * handler-supplied stream; the update loop runs until FProcessed reaches it.
     */
    protected long FFileSize;
    /**
     * True when the output is the inherited work stream; compression then starts at offset 0 and
     * the stream is not freed afterwards.
     */
    protected boolean FSameArchive;
    protected TElStream FinputStream;
    protected TElStream FOutputStream;
    /**
     * Set true only by compress(String), which opens its own output file.
     */
    protected boolean FOwnOutputStream;
    /**
     * Output position at which compression began; 0 when the work stream is rewritten.
     */
    protected long FOutputStreamBeginOffset;
    /**
     * Defaults to 6; only 1..9 is accepted, and that is checked when compression starts, not by
     * the setter.
     */
    protected int FCompressionLevel;
    protected TElStream FCompressionStream;
    protected boolean FOwnCompressionStream;
    /**
     * Defaults to 30; checked against 0..250 only when compression starts.
     */
    protected int FWorkFactor;
    /**
     * Asked for an input stream only when no input was added.
     */
    protected TSBBZip2CompressionStreamNeededEvent FOnCompressionStreamNeeded = new TSBBZip2CompressionStreamNeededEvent();

    /**
     * Replaces any previous units with exactly one compressing unit at index 0, configured from
     * the output stream, level, verbosity and work factor. The level is checked first, so level 0
     * with work factor 300 reports the level error.
     */
    protected final void createCompressionProcessingUnits()
    {
        int I = 0;

        clearProcessingUnits();
      // compression level must be 1..9, work factor 0..250
      if ((FCompressionLevel >= 1) && (FCompressionLevel <= 9))
      {
         if ((FWorkFactor < 0) || (FWorkFactor > 250)) throw new EElBZip2Error("Invalid work factor");
        // Adding a null entry first gives setItem(0) a slot to fill.
        super.FProcessingUnits.add(null);
        super.FProcessingUnits.setItem(0, new TElBZip2CompressingUnit());
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(0)).setCompressionLevel(FCompressionLevel);
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(0)).setVerbosity(super.FVerbosity);
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(0)).setWorkFactor(FWorkFactor);
        // Only one unit exists here, so index 0 and Count - 1 used later name the same unit.
        for (I = 0; I <= (super.FProcessingUnits.getCount() - 1); I++)
        {
          ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(I)).initializeProcessing();
        }
      }
      else
      {
        throw new EElBZip2Error("Invalid compression level");
      }
    }

    /**
     * Must run before any update step: it resolves the input and builds the unit, and throws
     * without creating a unit when no input is found.
     */
    protected final void internalBeginCompression()
    {
        long Size = 0;
        // One-element array lets doCompressionStreamNeeded replace the stream reference.
        TElStream[] TempStream = new TElStream[1];

        TempStream[0] = FCompressionStream;
        doCompressionStreamNeeded(/*output*/TempStream);
        /*output*/FCompressionStream = TempStream[0];
        if (FCompressionStream != null)
        {
          createCompressionProcessingUnits();
          // Resets the counter so the update loop measures progress from the start of this input.
          super.FProcessed = 0;
        }
        else
        {
            throw new EElBZip2Error("No input for compression");
        }

    }

    /**
     * One step of the loop: reads the next chunk, compresses it and adds the count to FProcessed.
     */
    protected final void internalUpdateCompression()
    {
        TSBBoolean Cancel = new TSBBoolean();
        int Size = 0;

        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        Size = SBArcBZip2.BZIP2_BUFFER_SIZE;
      // Caps the read at the bytes still expected; with 10000 bytes left and a larger buffer size,
      // Size becomes 10000.
      if ((FFileSize - super.FProcessed) < Size)
      {
        Size = (int) (FFileSize - super.FProcessed);
      }
        Size = FCompressionStream.read(super.FBuffer, 0, Size);
        int[] SizeRef = new int[1];
        SizeRef[0] = Size;
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(0)).processBlock(/*var*/super.FBuffer, 0, /*var*/SizeRef);
        Size = SizeRef[0];

        super.FProcessed += Size;
        // The progress handler may set Cancel; the resulting exception still lets internalCompress
        // run the finish step in its finally block.
        doProgress(super.FProcessed, FFileSize, /*var*/Cancel);

      if (TSBBoolean.assign(Cancel))
      {
        throw new EElBZip2OperationCancelledError("Synchronous operation has been cancelled");
      }
    }

    /**
     * Expects the unit built by createCompressionProcessingUnits, since it reads the written byte
     * count from the last unit before clearing the list.
     */
    protected final void internalFinishCompression()
    {
        int I = 0;
        int Count = 0;

        Count = super.FProcessingUnits.getCount();
        for (I = 0; I < Count; I++)
        {
        ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(I)).finalizeProcessing();
        }
        super.FCompressedSize = ((TElBZip2CompressingUnit) super.FProcessingUnits.getItem(Count - 1)).getWrittenData();
        clearProcessingUnits();
        // The input stream is freed only when the writer owns it; added inputs and handler streams
        // are marked as not owned.
        if (FOwnCompressionStream)
        {
          if (FCompressionStream != null)
          {
        Object[] TempObjectArray2 = new Object[1];
        TempObjectArray2[0] = FCompressionStream;
        SBUtils.freeAndNil( TempObjectArray2);
        FCompressionStream = (TElStream) TempObjectArray2[0];
          }

        }
    }

    /**
     * Fails with a license error before touching any stream when the license lacks ZIP support.
     */
    protected final void internalCompress()
    {
        SBUtils.checkLicenseKey();

        if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        byte[][] TempBufferArray = new byte[1][];
        TempBufferArray[0] = super.FBuffer;
        // Sizes the shared buffer to 65536 bytes before any read fills it.
        SBUtils.setLength( TempBufferArray, 65536);
        super.FBuffer = TempBufferArray[0];
        // A separate destination is written from its current position; the work stream is rewound
        // so its old content is overwritten.
        if (!FSameArchive)
        {
          FOutputStreamBeginOffset = FOutputStream.getPosition();
        }
        else
        {
          FOutputStreamBeginOffset = 0;
          FOutputStream.seek(0, TSBSeekOrigin.soFromBeginning);
        }

        // Begin sits outside the try, so if it throws there is no unit and finish is skipped.
        internalBeginCompression();
        try
        {
          while (FFileSize > super.FProcessed) internalUpdateCompression();
        }
        finally
        {
          internalFinishCompression();
        }
        // Truncates at the final position so leftover bytes of a longer earlier archive in the
        // same stream are dropped.
        FOutputStream.setLength(FOutputStream.getPosition());
    }

    /**
     * An added input wins and is rewound to 0, with FFileSize kept from add. Otherwise an assigned
     * handler supplies the stream and FFileSize becomes its remaining bytes, e.g. length 500 at
     * position 100 gives 400. With neither, the stream stays null and internalBeginCompression
     * throws.
     */
    protected final void doCompressionStreamNeeded(/*var*/TElStream[] AStream)
    {
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream OutFS = null;

        FSAdapter = currentFSAdapter();
        AStream[0] = null;
        if (FinputStream == null)
        {
          {
            if (FOnCompressionStreamNeeded.method.code != null)
            {
              FOwnCompressionStream = false;
              AStream[0] = FOnCompressionStreamNeeded.invoke(this);
              if (AStream[0] != null) FFileSize = AStream[0].getLength() - AStream[0].getPosition();
            }

          }
        }
        else
        {
          FOwnCompressionStream = false;
          AStream[0] = FinputStream;
          AStream[0].setPosition(0);
        }

    }

    /**
     The constructor
     */
    public TElBZip2Writer(TSBBaseObject AOwner)
    {
        // Starts as not a new archive, with no streams, level 6 and work factor 30.
        super(AOwner);
        super.FNewArchive = false;
        FinputStream = null;
        FOutputStream = null;
        FOwnOutputStream = false;
        FCompressionStream = null;
        FOwnCompressionStream = false;
        new TSBBZip2CompressionStreamNeededEvent().fpcDeepCopy(FOnCompressionStreamNeeded);
        FFileSize = 0;
        FCompressionLevel = 6;
        FWorkFactor = 30;
    }

    /**
     * Builds a writer with no owner.
     */
    public TElBZip2Writer() { this(null); }

    /**
     The destructor
     */
    public void Destroy()
    {
        FOutputStream = null;
        FCompressionStream = null;
      super.Destroy();
    }

    /**
     Creates an empty archive for compression.
     */
    public final void createArchive()
    {
        SBUtils.checkLicenseKey();

        if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) SBArcBase.tickCounter();
        super.FNewArchive = true;
        FOpened = true;
        FOwnOutputStream = false;
        FOutputStream = null;
        FinputStream = null;
    }

    /**
     Opens a file with the archive.
     
     @param FileName[in] The name of the archive.
     @param ReadOnly[in] Specifies if the archive is to be opened as a ReadOnly
     archive.
     */
    public void open(String FileName, boolean ReadOnly/* = false*/)
    {
      // After the reader opens the archive, the added input is cleared, so a later compress gets
      // input only through add or the handler.
      super.open(FileName, ReadOnly);
        FinputStream = null;
    }

    /**
     Opens a stream with the archive.
     
     @param Stream[in] Stream to use for extracting.
     */
    public void open(TElStream Stream)
    {
      super.open(Stream);
        FinputStream = null;
    }

    /**
     Adds a file to compression.
     
     @param FileName[in] A full path to the file to be added.
     
     @return Returns true if the new data was added successfuly or false, if
     user canceled operation in processing the <b>OnUserAction</b> event.
     
     <b>Note:</b> Please note that no changes will be made to the original
     archive and the added file until the <b>Compress</b> method is called.
     */
    public final boolean add(String FileName)
    {
        TSBInteger UAction = new TSBInteger();
        boolean result = false;
        int ErrCode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream OutFS = null;
        TElStream TempStream = null;

        result = false;
        // Archive already contain file.
        if ((FinputStream != null) || (super.FWorkStream != null))
        {
          UAction = TSBInteger.assign(SBArcBZip2.BZIP_ACTION_IGNORE);
          doUserActionNeeded(SBArcBZip2.BZIP_EVENT_FILE_ALREADY_ADDED, "Archive already contain a file", /*var*/UAction);
          if (TSBInteger.equal(UAction, SBArcBZip2.BZIP_ACTION_ABORT)) throw new EElBZip2Error("Archive already contain a file");
          else if (TSBInteger.equal(UAction, SBArcBZip2.BZIP_ACTION_IGNORE)) return result;
          else if (TSBInteger.not_equal(UAction, SBArcBZip2.BZIP_ACTION_RETRY)) throw new EElBZip2Error("Invalid action requested");
        }

        FSAdapter = currentFSAdapter();
        // A missing file is rejected before any stream is opened.
        if (!FSAdapter.fileExists(FileName)) throw new EElBZip2Error("Invalid path");
        OutFS = new TElVFSOutputFileStream();
        try
        {
          ErrCode = FSAdapter.getFileStream(FileName, 1, TSBFileShareMode.ssmDenyWrite, /*var*/OutFS);
          if (ErrCode != 0) SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, FileName);
          // Copying into memory lets the file stream wrapper be freed in the finally block right
          // after, even on error.
          FinputStream = new TElMemoryStream();
          SBStreams.copyStream(OutFS.Stream, FinputStream, 0, OutFS.Stream.getLength(), true);
          FinputStream.setPosition(0);
        }
        finally
        {
        Object[] TempObjectArray10 = new Object[1];
        TempObjectArray10[0] = OutFS;
        SBUtils.freeAndNil( TempObjectArray10);
        OutFS = (TElVFSOutputFileStream) TempObjectArray10[0];
        }

        FFileSize = FinputStream.getLength();
        result = true;

        return result;
    }

    /**
     Adds a file to compression.
     
     @param Stream[in] The Stream that contains data to be added.
     
     @return Returns true if the new data was added successfuly or false, if
     user canceled operation in processing the <b>OnNeedUserChoice</b> event.
     
     <b>Note:</b> Please note that no changes will be made to the original
     archive and the added file until the <b>Compress</b> method is called.
     */
    public final boolean add(TElStream Stream)
    {
        TSBInteger UAction = new TSBInteger();
        boolean result = false;

        result = false;
        // Archive already contain file.
        if ((FinputStream != null) || (super.FWorkStream != null))
        {
          UAction = TSBInteger.assign(SBArcBZip2.BZIP_ACTION_IGNORE);
          doUserActionNeeded(SBArcBZip2.BZIP_EVENT_FILE_ALREADY_ADDED, "Archive already contain a file", /*var*/UAction);
          if (TSBInteger.equal(UAction, SBArcBZip2.BZIP_ACTION_ABORT)) throw new EElBZip2Error("Archive already contain a file");
          else if (TSBInteger.equal(UAction, SBArcBZip2.BZIP_ACTION_IGNORE)) return result;
          else if (TSBInteger.not_equal(UAction, SBArcBZip2.BZIP_ACTION_RETRY)) throw new EElBZip2Error("Invalid action requested");
        }


        FinputStream = new TElMemoryStream();
        SBStreams.copyStream(Stream, FinputStream, 0, Stream.getLength(), true);
        FinputStream.setPosition(0);
        FFileSize = FinputStream.getLength();
        result = true;

        return result;
    }

    /**
     Starts compression in synchronous mode.
     
     @param Destination[in] The stream to be used to store the result of
     compression.
     */
    public void compress(TElStream Destination)
    {
      if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) SBArcBase.tickCounter();
      
      if ((Destination != null) && (Destination != super.FWorkStream))
      {
        FSameArchive = false;
        FOutputStream = Destination;
        FOwnOutputStream = false;
      }
      else
      {
        if (!FOpened) throw new EElBZip2FatalError("Archive is not opened");
        if (getNewArchive()) throw new EElBZip2FatalError("For the new archive must be specified file or stream");
        FSameArchive = true;
        FOutputStream = super.FWorkStream;
      }

      try
      {
        internalCompress();
      }
        finally
      {
        // Clears the reference so the writer keeps no hold on the caller's stream after
        // compression.
        FOutputStream = null;
      }
    }

    /**
     Starts compression in synchronous mode.
     
     @param Destination[in] The name of the file to store the archive in.
     */
    public void compress(String Destination)
    {
        TSBInteger Action = new TSBInteger();
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream OutFS = null;

        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) SBArcBase.tickCounter();

        Action = TSBInteger.assign(0);
        FSAdapter = currentFSAdapter();
        if ((Destination != null ? Destination.length() : 0) != 0)
        {
          FSameArchive = false;
          // For an existing file, the handler must answer ignore to overwrite it; abort or any
          // other answer throws before the file is opened.
          if (FSAdapter.fileExists(Destination))
          {
            doUserActionNeeded(SBArcBZip2.BZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", /*var*/Action);
            if (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_ABORT)) throw new EElBZip2FatalError("File already exists");
            else if (TSBInteger.not_equal(Action, SBArcBZip2.BZIP_ACTION_IGNORE)) throw new EElBZip2FatalError("Invalid action requested");
          }


          OutFS = new TElVFSOutputFileStream();
          try
          {
            errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, /*var*/OutFS);
            // The output stream is taken before the wrapper is freed; the error code is checked
            // only after the finally block.
            FOutputStream = OutFS.Stream;
          }
          finally
          {
        Object[] TempObjectArray11 = new Object[1];
        TempObjectArray11[0] = OutFS;
        SBUtils.freeAndNil( TempObjectArray11);
        OutFS = (TElVFSOutputFileStream) TempObjectArray11[0];
          }

          if (errcode != 0)
          {
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, Destination);
          }

          FOwnOutputStream = true;
        }
        else
        {
          if (!FOpened) throw new EElBZip2FatalError("Archive is not opened");
          if (getNewArchive()) throw new EElBZip2FatalError("For the new archive must be specified file or stream");
          FSameArchive = true;
          FOutputStream = super.FWorkStream;
        }

        try
        {
          internalCompress();
        }
        finally
        {
          // The output is freed only when this method opened it, never when it is the work stream.
          if (!FSameArchive) {
        Object[] TempObjectArray12 = new Object[1];
        TempObjectArray12[0] = FOutputStream;
        SBUtils.freeAndNil( TempObjectArray12);
        FOutputStream = (TElStream) TempObjectArray12[0];
          }
        }
    }

  /**
   * Rewrites the opened archive in place.
   */
  public void compress() {
    compress((TElStream)null);
  }
    
    /**
     Closes the archive and releases all associated resources.
     */
    public void close()
    {
        super.close();
        super.FNewArchive = false;
        if (FinputStream != null)
        {
        Object[] TempObjectArray13 = new Object[1];
        TempObjectArray13[0] = FinputStream;
        SBUtils.freeAndNil( TempObjectArray13);
        FinputStream = (TElStream) TempObjectArray13[0];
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

    public void setWorkFactor(int value)
    {
      FWorkFactor = value;
    }

    public TSBBZip2CompressionStreamNeededEvent getOnCompressionStreamNeeded()
    {
        TSBBZip2CompressionStreamNeededEvent result = new TSBBZip2CompressionStreamNeededEvent();
        FOnCompressionStreamNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCompressionStreamNeeded(TSBBZip2CompressionStreamNeededEvent value)
    {
        value.fpcDeepCopy(FOnCompressionStreamNeeded);
    }

    /**
     * Ignores cls and always builds a TElBZip2Writer.
     */
    public static TElBZip2Writer create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner)
    {
        TElBZip2Writer result = null;
        result = new TElBZip2Writer(AOwner);
        return result;
    }

    // dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBZip2Writer create(Class cls, TSBBaseObject AOwner)
    {
        VirtualCreateProcVar CreateProc = new VirtualCreateProcVar();
        TElBZip2Writer result = null;
        Class[] ArgTypes = new Class[2];
        ArgTypes[0] = Class.class;
        ArgTypes[1] = TSBBaseObject.class;
        new VirtualCreateProcVar(cls, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(CreateProc);
        result = CreateProc.invoke(AOwner);
        return result;
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateProcVar() { }

        /**
         * Passes the owner as the only argument and casts the returned object to the writer type.
         */
        public final TElBZip2Writer invoke(TSBBaseObject AOwner)
        {
            TElBZip2Writer result = null;
            Object[] Args = new Object[1];
            Args[0] = AOwner;
            result = (TElBZip2Writer) invokeObjectFunc(Args);
            return result;
        }
    }
}
