/*
 * Decompresses a single bzip2 stream, read from a file or from a caller's stream, into an output
 * file, a caller's stream, or nowhere. open sets the work stream and records its length as the
 * compressed size. extract picks the destination and calls internalExtract, which runs begin,
 * repeated update and finish over a list holding one decompressing unit. Each update reads a
 * buffer-sized chunk of the work stream, feeds it to that unit and reports progress. Events let
 * the caller supply an output stream, choose retry, ignore, skip or abort after failures, and
 * cancel. Streams this class opens itself are freed by internalExtract, close or Destroy.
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
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElBZip2Reader extends TElBaseArchive
{
  /**
   * When true, both extract overloads throw instead of extracting.
   */
  protected boolean FNewArchive;
  /**
   * Length of the work stream taken at open; internalExtract keeps reading until FProcessed
   * reaches it.
   */
  protected long FCompressedSize;
  /**
   * Read buffer reused by every update, resized to BZIP2_BUFFER_SIZE at each begin.
   */
  protected byte[] FBuffer;
  /**
   * Compressed bytes consumed so far; reset to 0 at each begin, including on a retry.
   */
  protected long FProcessed;
  /**
   * Holds the processing units; createExtractionProcessingUnits leaves exactly one decompressing
   * unit at index 0.
   */
  protected ArrayList FProcessingUnits;
  /**
   * When true, no destination is requested and the unit's output stream is set to null, so data is
   * decoded but written nowhere.
   */
  protected boolean FDiscardOutput;
  protected boolean FIgnoreArchiveErrors;
  /**
   * True only when the output stream was created from FExtractionPath; internalExtract then frees
   * it after each attempt.
   */
  protected boolean FOwnExtractionStream;
  protected String FExtractionPath;
  protected TElStream FExtractionStream;
  /**
   * Set when the user chose ignore or skip for the output file; begin then returns before any data
   * is read.
   */
  protected boolean FEndExtract;
  protected boolean FArchiveCheckFailed;
  protected boolean FCheckingArchive;
  protected int FVerbosity;
  protected boolean FSmall;
  /**
   * Disk adapter used whenever FFileSystemAdapter is null; this class creates it and Destroy frees
   * it.
   */
  protected TElCustomFileSystemAdapter FDefaultFSAdapter;
  protected TElCustomFileSystemAdapter FFileSystemAdapter;
  protected TSBBzip2ProgressEvent FOnProgress;
  protected TSBBzip2ExtractionStreamNeededEvent FOnExtractionStreamNeeded;
  protected TSBBzip2UserActionNeededEvent FOnUserActionNeeded;
  protected TSBBZip2ArchiveErrorEvent FOnArchiveError;

  /**
   * With no handler assigned, TryContinue takes FIgnoreArchiveErrors (true by default), so errors
   * are passed over unless that setting was turned off; otherwise the handler decides.
   */
  protected final void bzip2ArchiveError(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue) {
    if (FOnArchiveError.method.code == null)
        TSBBoolean.assign(FIgnoreArchiveErrors).fpcDeepCopy(TryContinue);
    else
        FOnArchiveError.invoke(Sender, ErrorCode, ErrorMessage, TryContinue);
  }
  
  /**
   * Frees every unit and then empties the list. With an empty list last is -1, so no unit is
   * freed.
   */
  protected final void clearProcessingUnits() {
    int Idx = 0;
    {
      int last = FProcessingUnits.getCount() - 1;
      Idx = 0;
      if (last >= Idx)
      {
        // Idx is stepped back first so that the first increment lands on 0; the loop then visits
        // indices 0 through last.
        Idx --;
        do {
          Idx ++;
          ((TElArcProcessingUnit)FProcessingUnits.getItem(Idx)).Free();
        } 
        while (!(last <= Idx));
      }
    }
    ((java.util.ArrayList)FProcessingUnits).clear();
  }
  
  /**
   * Rebuilds the unit list from scratch. A null is added first so that setItem has a slot at index
   * 0. The output stream, verbosity and small setting are applied before initializeProcessing
   * runs.
   */
  protected final void createExtractionProcessingUnits() {
    int Idx = 0;
    clearProcessingUnits();
    FProcessingUnits.add((TObject)null);
    FProcessingUnits.setItem(0, (TObject)(new TElBZip2DecompressingUnit()));
    ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
    ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(0)).setVerbosity(FVerbosity);
    ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(0)).setSmall(FSmall);
    {
      int last = FProcessingUnits.getCount() - 1;
      Idx = 0;
      if (last >= Idx)
      {
        Idx --;
        do {
          Idx ++;
          ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(Idx)).initializeProcessing();
        } 
        while (!(last <= Idx));
      }
    }
  }
  
  /**
   * Discard decides whether a destination is needed. The stream goes to doExtractionStreamNeeded
   * in a one-element array so the callee can replace it. A skip choice returns before the work
   * stream is touched; a still-null stream throws.
   */
  protected final void internalBeginExtraction(boolean Discard) {
    if (!Discard)
    {
      TElStream[] streams = new TElStream[1];
      streams[0] = FExtractionStream;
      doExtractionStreamNeeded(streams);
      FExtractionStream = streams[0];
      if (FEndExtract)
        return;
      if (FExtractionStream == null)
        throw new EElBZip2Error("No output stream");
    }
    // Rewinding is needed because a retry re-enters here after a partial read of the work stream.
    FWorkStream.setPosition(0);
    createExtractionProcessingUnits();
    // In discard mode the last unit's output is set to null after creation, overriding the output
    // stream that createExtractionProcessingUnits copied from FExtractionStream.
    if (Discard)
        ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(FProcessingUnits.getCount() - 1)).setOutputStream(null);
    FProcessed = 0;
    // The one-element array wrapper lets setLength replace the buffer reference, which is then
    // stored back into FBuffer.
    byte[][] buffers = new byte[1][];
    system.fpc_initialize_array_dynarr(buffers, 0);
    byte[][] buffers1 = buffers;
    buffers1[0] = FBuffer;
    SBUtils.setLength(buffers1, SBArcBZip2.BZIP2_BUFFER_SIZE);
    FBuffer = buffers1[0];
  }
  
  /**
   * Consumes one chunk, passes it to the unit, advances FProcessed and reports progress. A cancel
   * from the progress handler becomes an exception that internalExtract rethrows without asking
   * the user.
   */
  protected final void internalUpdateExtraction() {
    TSBBoolean Cancel = new TSBBoolean();
    int Size = 0;
    Size = SBArcBZip2.BZIP2_BUFFER_SIZE;
    long chunk = Size;
    // Clips the chunk to the bytes left. Example: with FCompressedSize 1000, FProcessed 900 and a
    // larger buffer, Size becomes 100.
    if (FCompressedSize - FProcessed < chunk)
      Size = (int)(FCompressedSize - FProcessed);
    // The read may return fewer bytes than asked for; the returned count is what goes to the unit.
    Size = FWorkStream.read(FBuffer, 0, Size);
    int[] sizes = new int[1];
    sizes[0] = Size;
    ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(0)).processBlock(FBuffer, 0, sizes);
    Size = sizes[0];
    FProcessed = FProcessed + Size;
    // Cancel is cleared before each progress call, so an unhandled event means continue.
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    doProgress(FProcessed, FCompressedSize, Cancel);
    if (TSBBoolean.assign(Cancel))
      throw new EElBZip2OperationCancelledError("Synchronous operation has been cancelled");
  }
  
  /**
   * Calls finalizeProcessing on each unit in list order once all compressed bytes are consumed.
   */
  protected final void internalFinishExtraction() {
    int Idx = 0;
    {
      int last = FProcessingUnits.getCount() - 1;
      Idx = 0;
      if (last >= Idx)
      {
        Idx --;
        do {
          Idx ++;
          ((TElBZip2DecompressingUnit)FProcessingUnits.getItem(Idx)).finalizeProcessing();
        } 
        while (!(last <= Idx));
      }
    }
    Idx = FProcessingUnits.getCount() - 1;
  }
  
  /**
   * Runs extraction attempts until one succeeds, the user chooses ignore, or an exception escapes.
   * A mismatch between consumed and total size is not checked here; the loop ends as soon as
   * FProcessed reaches FCompressedSize.
   */
  protected final void internalExtract() {
    TSBInteger Action = new TSBInteger();
    TSBBoolean DoExtract = new TSBBoolean();
    TSBInteger.assign(0).fpcDeepCopy(Action);
    TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
    FEndExtract = false;
    // A failed archive check during checking mode ends extraction before any stream is requested.
    if (FCheckingArchive && FArchiveCheckFailed)
      return;
    do {
      try {
        // Set at the start of every attempt; only the ignore branch clears it, which ends the loop
        // without an error.
        TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
        try {
          internalBeginExtraction(FDiscardOutput);
          if (!FEndExtract)
          {
            for (;;)
            {
              if (FCompressedSize <= FProcessed)
                break;
              internalUpdateExtraction();
            }
            internalFinishExtraction();
          }
        } finally {
          // Runs after every attempt, even a failed one. A stream created from the path is freed
          // and nulled, so a retry creates the file again through doExtractionStreamNeeded.
          clearProcessingUnits();
          if (FOwnExtractionStream && FExtractionStream != null)
            {
              Object[] streamRef = new Object[1];
              streamRef[0] = FExtractionStream;
              SBUtils.freeAndNil(streamRef);
              FExtractionStream = (TElStream) streamRef[0];
            };
        };
        // Leaves the loop after a successful or skipped attempt.
        break;
      } catch (EElBZip2OperationCancelledError e) { 
        throw e; 
      } catch (EElBZip2FatalError e) { 
        throw e; 
      } catch (Exception A) { 
        // Other errors are rethrown when defaultExceptionHandler returns true; otherwise the user
        // picks an action. doUserActionNeeded defaults to abort, so with no handler the error is
        // rethrown.
        if (SBUtils.defaultExceptionHandler(A))
          throw A;
        else
          {
            doUserActionNeeded(SBArcBZip2.BZIP_EVENT_EXTRACTION_FAILED, A.getMessage(), Action);
            // Retry repeats the whole attempt from internalBeginExtraction, which rewinds the work
            // stream.
            if (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_RETRY))
              TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
            else
            if (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_IGNORE))
              TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
            else
              throw A;
          };
      }
    } 
    while (!TSBBoolean.not(DoExtract));
  }
  
  /**
   * Opens the output file at Path through the current adapter. If the file exists, the user is
   * asked: abort throws a cancellation, ignore or skip sets FEndExtract and returns null, and
   * retry goes on to open the existing file. Any other action is fatal.
   */
  protected final TElStream createExtractionFile(String Path) {
    TSBInteger Action = new TSBInteger();
    TElStream result = null;
    boolean Cancel = false;
    int errcode = 0;
    TElCustomFileSystemAdapter FSAdapter = null;
    TElVFSOutputFileStream OutFS = null;
    TSBInteger.assign(0).fpcDeepCopy(Action);
    FSAdapter = currentFSAdapter();
    if (FSAdapter.fileExists(Path))
      {
        doUserActionNeeded(SBArcBZip2.BZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", Action);
        if (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_ABORT))
          throw new EElBZip2OperationCancelledError("File already exists");
        else
        if ((TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_IGNORE)) ||
          (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_SKIP)))
          {
            FEndExtract = true;
            return result;
          }
        else
        if (TSBInteger.not_equal(Action, SBArcBZip2.BZIP_ACTION_RETRY))
          throw new EElBZip2FatalError("Invalid action requested");
      };
    result = null;
    Cancel = false;
    // Keeps trying to open the file exclusively. A failure asks the user: abort sets Cancel and
    // ends the loop with a fatal error, ignore or skip returns null with FEndExtract set, and
    // retry tries again.
    do {
      try {
        OutFS = new TElVFSOutputFileStream();
        try {
          errcode = FSAdapter.getFileStream(Path, 4, TSBFileShareMode.ssmExclusive, OutFS);
          result = OutFS.Stream;
        } finally { 
          Object[] outRef = new Object[1];
          outRef[0] = OutFS;
          SBUtils.freeAndNil(outRef);
          OutFS = (TElVFSOutputFileStream) outRef[0];
        }
        // A nonzero code is raised inside the try so that it reaches the user-action prompt like
        // any other open failure.
        if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, Path);
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        else
          {
            doUserActionNeeded(SBArcBZip2.BZIP_EVENT_CANNOT_CREATE_FILE, "Cannot create file", Action);
            if (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_ABORT))
              Cancel = true;
            else
            if ((TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_IGNORE)) ||
              (TSBInteger.equal(Action, SBArcBZip2.BZIP_ACTION_SKIP)))
              {
                result = null;
                FEndExtract = true;
                return result;
              }
            else
            if (TSBInteger.not_equal(Action, SBArcBZip2.BZIP_ACTION_RETRY))
              throw new EElBZip2FatalError("Invalid action requested");
          };
      }
    } 
    while ((result == null) && (!Cancel));
    if (result == null)
      throw new EElBZip2FatalError("Cannot create file");
    return result;
  }
  
  /**
   * Does nothing in discard mode. A stream already set by extract(TElStream) is used as is and
   * marked not owned. Otherwise a non-empty path takes precedence over the event. If neither
   * applies, Stream[0] stays null and begin throws "No output stream".
   */
  protected final void doExtractionStreamNeeded(TElStream[] Stream) {
    if (!FDiscardOutput)
    {
      if (FExtractionStream == null)
        {
          Stream[0] = null;
          if ((FExtractionPath == null ? 0 : (int) ((long) FExtractionPath.length())) > 0)
            {
              Stream[0] = createExtractionFile(FExtractionPath);
              // Ownership is taken only when the file was actually created, not when the user
              // skipped it.
              if (!FEndExtract)
                FOwnExtractionStream = true;
            }
          else
          if (FOnExtractionStreamNeeded.method.code != null)
            {
              FOwnExtractionStream = false;
              Stream[0] = FOnExtractionStreamNeeded.invoke(this);
              // The event's stream is stored but not owned, so internalExtract leaves it open
              // after extraction.
              FExtractionStream = Stream[0];
            };
        }
      else
        FOwnExtractionStream = false;
    };
  }
  
  /**
   * Cancel is reset first, so without a handler progress never cancels.
   */
  protected final void doProgress(long Processed, long Total, TSBBoolean Cancel) {
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (FOnProgress.method.code != null)
        FOnProgress.invoke(this, Processed, Total, Cancel);
  }
  
  protected final void doUserActionNeeded(int ForEvent, String Description, TSBInteger UserAction)
  {
    // Abort is the default, so every prompt without a handler resolves to abort.
    TSBInteger.assign(SBArcBZip2.BZIP_ACTION_ABORT).fpcDeepCopy(UserAction);
    if (FOnUserActionNeeded.method.code != null)
        FOnUserActionNeeded.invoke(this, ForEvent, Description, UserAction);
  }
  
  /**
   * Returns the caller's adapter if one was set, else the built-in disk adapter.
   */
  protected final TElCustomFileSystemAdapter currentFSAdapter()
  {
    TElCustomFileSystemAdapter result = null;
    if (FFileSystemAdapter != null)
        result = FFileSystemAdapter;
    else
        result = FDefaultFSAdapter;
    return result;
  }

  public final void setFileSystemAdapter(TElCustomFileSystemAdapter value)
  {
    FFileSystemAdapter = value;
  }

  /**
   * Returns a copy of the handler, not the field, so changing the result does not change this
   * reader.
   */
  public final TSBBzip2ProgressEvent getOnProgress() {
    TSBBzip2ProgressEvent result = new TSBBzip2ProgressEvent();
    (FOnProgress).fpcDeepCopy(result);
    return result;
  }
  
  /**
   * Copies the incoming handler into the existing field object rather than replacing that object.
   */
  public final void setOnProgress(TSBBzip2ProgressEvent event) {
    TSBBzip2ProgressEvent Value = new TSBBzip2ProgressEvent();
    event.fpcDeepCopy(Value);
    Value.fpcDeepCopy(FOnProgress);
  }
  
  /**
   * The event holders are created before anything else because the do* methods read method.code on
   * them without a null check. Archive errors are ignored by default.
   */
  public /* constructor */ TElBZip2Reader(TSBBaseObject AOwner) {
    super(AOwner);
    FOnProgress = new TSBBzip2ProgressEvent();
    FOnExtractionStreamNeeded = new TSBBzip2ExtractionStreamNeededEvent();
    FOnUserActionNeeded = new TSBBzip2UserActionNeededEvent();
    FOnArchiveError = new TSBBZip2ArchiveErrorEvent();
    FFileSystemAdapter = null;
    FWorkStream = null;
    FDiscardOutput = false;
    FOwnStream = false;
    FOpened = false;
    FIsReadOnly = false;
    ((TSBBzip2ProgressEvent)new TSBBzip2ProgressEvent()).fpcDeepCopy(FOnProgress);
    FProcessingUnits = new ArrayList();
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    FCompressedSize = 0;
    FVerbosity = 0;
    FSmall = false;
    FIgnoreArchiveErrors = true;
    FExtractionPath = "";
    FExtractionStream = null;
    ((TSBBzip2ExtractionStreamNeededEvent)new TSBBzip2ExtractionStreamNeededEvent()).fpcDeepCopy(FOnExtractionStreamNeeded);
    ((TSBBzip2UserActionNeededEvent)new TSBBzip2UserActionNeededEvent()).fpcDeepCopy(FOnUserActionNeeded);
    FCheckingArchive = false;
    FArchiveCheckFailed = false;
  } // TElBZip2Reader.Create 

  /**
   * Same setup as the owner constructor, with a null owner.
   */
  public /* constructor */ TElBZip2Reader() {
    super(null);
    FOnProgress = new TSBBzip2ProgressEvent();
    FOnExtractionStreamNeeded = new TSBBzip2ExtractionStreamNeededEvent();
    FOnUserActionNeeded = new TSBBzip2UserActionNeededEvent();
    FOnArchiveError = new TSBBZip2ArchiveErrorEvent();
    FFileSystemAdapter = null;
    FWorkStream = null;
    FDiscardOutput = false;
    FOwnStream = false;
    FOpened = false;
    FIsReadOnly = false;
    ((TSBBzip2ProgressEvent)new TSBBzip2ProgressEvent()).fpcDeepCopy(FOnProgress);
    FProcessingUnits = new ArrayList();
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    FCompressedSize = 0;
    FVerbosity = 0;
    FSmall = false;
    FIgnoreArchiveErrors = true;
    FExtractionPath = "";
    FExtractionStream = null;
    ((TSBBzip2ExtractionStreamNeededEvent)new TSBBzip2ExtractionStreamNeededEvent()).fpcDeepCopy(FOnExtractionStreamNeeded);
    ((TSBBzip2UserActionNeededEvent)new TSBBzip2UserActionNeededEvent()).fpcDeepCopy(FOnUserActionNeeded);
    FDiscardOutput = false;
    FCheckingArchive = false;
    FArchiveCheckFailed = false;
  }
  
  @Override
  public /* destructor */ void Destroy()
  {        
    // Closing first releases an owned work stream before the default adapter is freed.
    if (getOpened())
      close();
    {
      // After close, the unit list, the default adapter, the buffer and the path are released in
      // turn.
      Object[] processingRef = new Object[1];
      processingRef[0] = FProcessingUnits;
      SBUtils.freeAndNil(processingRef);
      FProcessingUnits = (ArrayList) processingRef[0];
    }
    {
      Object[] defaultAdapterRef = new Object[1];
      defaultAdapterRef[0] = FDefaultFSAdapter;
      SBUtils.freeAndNil(defaultAdapterRef);
      FDefaultFSAdapter = (TElCustomFileSystemAdapter) defaultAdapterRef[0];
    }
    {
      byte[][] buffers = new byte[1][];
      system.fpc_initialize_array_dynarr(buffers, 0);
      byte[][] buffers1 = buffers;
      buffers1[0] = FBuffer;
      SBUtils.releaseArray(buffers1);
      FBuffer = buffers1[0];
    }
    {
      String[] paths = new String[1];
      system.fpc_initialize_array_unicodestring(paths, 0);
      String[] paths1 = paths;
      paths1[0] = FExtractionPath;
      SBUtils.releaseString(paths1);
      FExtractionPath = paths1[0];
    }
    // The caller's adapter and the extraction stream are only set to null, not freed.
    FFileSystemAdapter = null;
    FExtractionStream = null;
    /* Inherited */
    super.Destroy();
  }  // TElBZip2Reader.Destroy 
  
  /* overload */ public void open(String FileName, boolean ReadOnly) {
    // Opens FileName through the current adapter and takes ownership of the resulting stream, so
    // close frees it. Writable opens are exclusive; read-only opens deny other writers. The
    // compressed size is fixed here from the stream length.
    int errcode = 0;
    TElCustomFileSystemAdapter FSAdapter = null;
    TElVFSOutputFileStream OutFS = null;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if ((SBUtils.getVersion() != 0) ||
          (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      SBArcBase.tickCounter();
    FSAdapter = currentFSAdapter();
    if (!ReadOnly)
    {
      OutFS = new TElVFSOutputFileStream();
      try {
        errcode = FSAdapter.getFileStream(FileName, 3, TSBFileShareMode.ssmExclusive, OutFS);
        FWorkStream = OutFS.Stream;
      } finally { 
        Object[] outRef = new Object[1];
        outRef[0] = OutFS;
        SBUtils.freeAndNil(outRef);
        OutFS = (TElVFSOutputFileStream) outRef[0];
      }
      // A nonzero code from the adapter becomes an exception, and the open fields below are then
      // left unchanged.
      if (errcode != 0)
          SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
    }
    else
    {
      OutFS = new TElVFSOutputFileStream();
      try {
        errcode = FSAdapter.getFileStream(FileName, 1, TSBFileShareMode.ssmDenyWrite, OutFS);
        FWorkStream = OutFS.Stream;
      } finally { 
        Object[] outRef = new Object[1];
        outRef[0] = OutFS;
        SBUtils.freeAndNil(outRef);
        OutFS = (TElVFSOutputFileStream) outRef[0];
      }
      if (errcode != 0)
          SBCustomFSAdapter.raiseVFSAdapterError(errcode, FileName);
    }
    FCompressedSize = FWorkStream.getLength();
    FIsReadOnly = ReadOnly;
    FOwnStream = true;
    FOpened = true;
  } // TElBZip2Reader.Open 
    
  /* overload */ public void open(TElStream Stream) {
    // Uses the caller's stream without taking ownership, so close leaves it open. Its length is
    // read once here as the compressed size.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if ((SBUtils.getVersion() != 0) ||
          (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      SBArcBase.tickCounter();
    FWorkStream = Stream;
    FCompressedSize = FWorkStream.getLength();
    FIsReadOnly = false;
    FOwnStream = false;
    FOpened = true;
  }
  
  /**
   * Does nothing when not open. Frees the work stream only if open(String, boolean) created it,
   * then asks the current adapter to close its files.
   */
  public void close() {
    if (FOpened)
    {
      if (FOwnStream)
        {
          Object[] streamRef = new Object[1];
          streamRef[0] = FWorkStream;
          SBUtils.freeAndNil(streamRef);
          FWorkStream = (TElStream) streamRef[0];
          FOwnStream = false;
        };
      FOpened = false;
      currentFSAdapter().closeAllFiles();
    };
  }
  
  /* overload */ public final void extract(String OutputFile) {
    // A null or empty name clears the path, so the destination then comes from the stream-needed
    // event. A directory name is rejected before any work starts.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if (!FNewArchive)
    {
      // Clearing any earlier stream makes doExtractionStreamNeeded choose between the path and the
      // event.
      FExtractionStream = null;
      if ((OutputFile == null ? 0 : (int) ((long) OutputFile.length())) <= 0)
          FExtractionPath = "";
      else
        {
          FExtractionPath = OutputFile;
          if (SBStrUtils.pathIsDirectory(FExtractionPath))
            throw new EElBZip2FatalError("Not correctly set output file");
        };
      internalExtract();
    }
    else
      throw new EElBZip2Error("Can't extract from new archive");
  }
  
  /* overload */ public final void extract(TElStream Stream) {
    // The given stream becomes the destination and is not owned, so it stays open after
    // extraction; the path is cleared so it cannot compete with the stream.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if (!FNewArchive)
    {
      FExtractionStream = Stream;
      FExtractionPath = "";
      internalExtract();
    }
    else
      throw new EElBZip2Error("Can't extract from new archive");
  }

  public long getCompressedSize() {
    long result = 0;
    result = FCompressedSize;
    return result;
  }

  public boolean getSmall() {
    boolean result = false;
    result = FSmall;
    return result;
  }

  public void setSmall(boolean value) {
    FSmall = value;
  }

  public boolean getIgnoreArchiveErrors() {
    boolean result = false;
    result = FIgnoreArchiveErrors;
    return result;
  }

  public void setIgnoreArchiveErrors(boolean value) {
    FIgnoreArchiveErrors = value;
  }

  public TElCustomFileSystemAdapter getFileSystemAdapter() {
    TElCustomFileSystemAdapter result = null;
    result = FFileSystemAdapter;
    return result;
  }

  public TSBBzip2ExtractionStreamNeededEvent getOnExtractionStreamNeeded() {
    TSBBzip2ExtractionStreamNeededEvent result = new TSBBzip2ExtractionStreamNeededEvent();
    ((FpcBaseProcVarType)FOnExtractionStreamNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtractionStreamNeeded(TSBBzip2ExtractionStreamNeededEvent value) {
    value.fpcDeepCopy(FOnExtractionStreamNeeded);
  }

  public TSBBzip2UserActionNeededEvent getOnUserActionNeeded() {
    TSBBzip2UserActionNeededEvent result = new TSBBzip2UserActionNeededEvent();
    FOnUserActionNeeded.fpcDeepCopy(result);
    return result;
  }

  public void setOnUserActionNeeded(TSBBzip2UserActionNeededEvent value) {
    value.fpcDeepCopy(FOnUserActionNeeded);
  }

  public TSBBZip2ArchiveErrorEvent getOnArchiveError() {
    TSBBZip2ArchiveErrorEvent result = new TSBBZip2ArchiveErrorEvent();
    FOnArchiveError.fpcDeepCopy(result);
    return result;
  }

  public void setOnArchiveError(TSBBZip2ArchiveErrorEvent value) {
    value.fpcDeepCopy(FOnArchiveError);
  }

  /**
   * Class-method helper that create finds by name and calls to build a reader with the given
   * owner.
   */
  public static TElBZip2Reader create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner) { TElBZip2Reader result = null; result = new TElBZip2Reader(AOwner); return result; }

  /**
   * Looks up create__fpcvirtualclassmethod__ on cls by name and invokes it with AOwner, so the
   * class passed in decides which constructor runs.
   */
  public static TElBZip2Reader create(Class cls, TSBBaseObject AOwner) {
    final class TElBZip2Reader_func extends FpcBaseProcVarType    
    {
      public TElBZip2Reader_func(Object inst, String methodName, Class[] argTypes)
      {
        super(inst, methodName, argTypes);
      }

      public TElBZip2Reader_func(TMethod meth)
      {
        super(meth);
      }

      public TElBZip2Reader_func() {}

      public final TElBZip2Reader invoke(TSBBaseObject AOwner) { TElBZip2Reader result = null; result = (TElBZip2Reader) invokeObjectFunc(new Object[] { (Object) AOwner }); return result; }
    } 
    // Empty holder; the copy below gives it the method bound to cls, and it is then invoked.
    TElBZip2Reader_func procVar = new TElBZip2Reader_func();
    TElBZip2Reader result = null;
    // Dispatches to create__fpcvirtualclassmethod__ of the given class
    new TElBZip2Reader_func(cls, "create__fpcvirtualclassmethod__",
      new Class[] { Class.class, TSBBaseObject.class }).fpcDeepCopy(procVar);
    result = procVar.invoke(AOwner);
    return result;
  } // TElBZip2Reader.Create 
} //end class TElBZip2Reader
