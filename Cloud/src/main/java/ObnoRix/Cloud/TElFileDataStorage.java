/*
 * Stores named objects as files under a configurable directory, going through a pluggable
 * file-system adapter. Each object keeps its data in one file and, outside embedded metadata mode,
 * its security metadata in a sibling file; getFilenames derives both paths from the object name.
 * The overridden ds* methods do the raw work: they take the object name from the object or the
 * params, build both paths, check an optional ETag precondition, stream bytes through a 64 KiB
 * buffer while reporting progress, and refresh the ETag afterwards. ETags combine the data file's
 * modification time and size. Most public wrappers create a temporary TElFileDataStorageParams,
 * call an inherited ds* entry point and free the params in a finally block.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSFileTimes;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBLong;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * File-backed data storage whose state is the root directory, the two file extensions and an
 * optional adapter override. Every path and every file operation goes through currentFSAdapter, so
 * changing the adapter between calls redirects all later operations.
 */
public class TElFileDataStorage extends TElCustomDataStorage
{
    /**
     * Disk adapter used whenever no adapter has been set with setFileSystemAdapter; it is created
     * with the storage and freed in Destroy.
     */
    protected TElCustomFileSystemAdapter FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    
    /**
     * Directory prefixed to every data and metadata path in getFilenames and enumerated by dsList;
     * getFilenames appends the adapter's separator when it is missing, so the value may be stored
     * with or without a trailing separator.
     */
    protected String FDirectory;
    
    /**
     * Optional adapter that takes precedence over the default one when non-null; Destroy frees it,
     * so the storage takes ownership of whatever adapter is assigned.
     */
    protected TElCustomFileSystemAdapter FFileSystemAdapter;
    
    /**
     * Extension appended to object names to form data file paths, with or without a leading dot.
     * dsList always enumerates "*.d" and strips two characters, so listing finds objects only
     * while this keeps its ".d" default.
     */
    protected String FDataFileExtention;
    
    /**
     * Extension for metadata file paths, ".md" by default; in external metadata mode it must not
     * produce the same path as the data extension, or getFilenames throws.
     */
    protected String FMedataFileExtension;
    
    /**
     * Reports every feature as supported, whatever Feat is, because the second assignment
     * overrides the first.
     */
    @Override
    protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat)
    {
        boolean result;
        
        result = false;
        result = true;
        
        return result;
    }
    
    /**
     * Writes Count bytes from Stream into the object's data file starting at Offset. It creates
     * the file and its directory when absent and zero-pads when the file is shorter than Offset.
     * On success it stores the new ETag on Obj and Data and returns the number of bytes written,
     * padding included, in Written[0].
     */
    @Override
    protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, 
        boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
    {
        // The callback record is deep-copied into a local, and every progress report in this
        // method goes through that copy.
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        byte[] Buf = new byte[0];
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        byte[] ActualETag = new byte[0];
        String DataFileDir = "";
        TElVFSOutputFileStream Ref = null;
        TElStream fileStream = null;
        int Read = 0, ToRead = 0;
        long TotalToWrite = 0, TotalWritten = 0;
        int ErrCode = 0;
        
        // External metadata is refused in embedded mode only when it is non-empty, so a null or
        // empty SecMetadata passes this check.
        if (super.FEmbeddedMetadataMode && ((SecMetadata!= null ? SecMetadata.length : 0) > 0))
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
        // The adapter is resolved once so that the existence checks, the directory creation and
        // the stream opening all use the same adapter for this call.
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        // Pairs with dsFinishOperation at the end; an exception thrown in between leaves the
        // method without reaching that call.
        dsStartOperation(TSBDataStorageOperation.dsoWrite);
        // A supplied Obj always decides the name; Data is only consulted for the name when Obj is
        // null, and it must then be a TElFileDataStorageParams, otherwise the cast throws.
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        // getFilenames returns both paths through one-element arrays and can itself throw, for a
        // name with a ".." segment or when the data and metadata paths coincide.
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        // A missing data file is created, after creating its directory when needed; an existing
        // one goes to the else branch, which applies the ETag precondition first.
        if (!FSAdapter.fileExists(DataFile))
        {
            // sbExtractFilePath takes the directory part of the data path, which may include
            // subdirectories coming from slashes in the object name.
            DataFileDir = SBStrUtils.sbExtractFilePath(DataFile);
            if (!FSAdapter.directoryExists(DataFileDir))
                FSAdapter.directoryMake(DataFileDir);
            
            // A new file is opened with adapter mode 4, a different mode from the one used for an
            // existing file below.
            ErrCode = FSAdapter.getFileStream(DataFile, 4, TSBFileShareMode.ssmDenyWrite, Ref);
        }
        else
        {
            // The current ETag is computed when the caller supplied a non-empty expected ETag, or
            // when an Obj was given together with Data, in which case Obj's cached ETag is
            // refreshed even without a precondition. With Data null nothing here runs.
            if (Data != null && ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 || Obj != null))
            {
                ActualETag = recalculateETag(DataFile);
                if (Obj instanceof TElFileDataStorageObject)
                    ((TElFileDataStorageObject) Obj).FETag = ActualETag;
                
                // When the expected ETag differs from the file's current one, the write is aborted
                // before any byte is written; the exception carries the actual ETag so the caller
                // can re-read and retry.
                if ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 && !SBUtils.compareContent(((TElFileDataStorageParams) Data).getETag(), ActualETag))
                    throw new EElPreconditionFailedFileDataStorageError("Precondition failed", ActualETag);
            }
            
            // An existing file is opened with adapter mode 2, which is kept separate from the
            // creation path above.
            ErrCode = FSAdapter.getFileStream(DataFile, 2, TSBFileShareMode.ssmDenyWrite, Ref);
        }
        
        // Any nonzero code from either open call becomes the generic file-inaccessible exception,
        // and the adapter's own code is not kept.
        checkFileSystemAdapterError(ErrCode);
        fileStream = Ref.Stream;
        // Allocates the 65536-byte transfer buffer that is used for both padding and copying.
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
        try
        {
            // A Count of zero or less becomes -1, meaning copy until the source is exhausted. A
            // positive Count is clamped to what remains after the source position; for example,
            // length 100, position 30 and Count 200 give 70.
            if (Count <= 0)
                Count = -1;
            else
                Count = SBUtils.min(Count, Stream.getLength() - Stream.getPosition());
            
            // The progress total is the source size for an unbounded copy, where tryGetStreamSize
            // may yield -1. Otherwise it is Count plus any gap the padding must fill; for example,
            // a 10-byte file, Offset 50 and Count 70 give 70 + 50 - 10 = 110.
            if (Count == -1)
                TotalToWrite = tryGetStreamSize(Stream);
            else
                if (fileStream.getLength() >= Offset)
                    TotalToWrite = Count;
                else
                    TotalToWrite = Count + Offset - fileStream.getLength();
            
            reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, TotalToWrite, 0);
            TotalWritten = 0;
            // Padding happens only when Offset lies past the current end of file; otherwise the
            // copy simply starts at Offset and overwrites bytes already there.
            if (fileStream.getLength() < Offset)
            {
                // pad the gap between the current end of file and Offset
                SBUtils.fillChar(Buf, (int) SBUtils.min(Offset - fileStream.getLength(), Buf != null ? Buf.length : 0), (byte) 0, 0);
                // Padding is appended at the current end of file, so no existing byte is
                // overwritten by zeros.
                fileStream.setPosition(fileStream.getLength());
                // Only min(gap, buffer size) bytes of the buffer are zeroed, but each pass writes
                // at most that many, so every padding byte is zero; a 10-byte file with Offset 50
                // gets one pass of 40 zeros, all counted in TotalWritten.
                while (fileStream.getPosition() < Offset)
                {
                    Read = (int) SBUtils.min(Buf != null ? Buf.length : 0, Offset - fileStream.getPosition());
                    fileStream.write(Buf, 0, Read);
                    
                    TotalWritten = TotalWritten + Read;
                    reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, TotalToWrite, TotalWritten);
                }
                
            }
            else
                fileStream.setPosition(Offset);
            
            // Each pass reads at most one buffer, or fewer when a bounded Count has less left. The
            // loop ends when a bounded Count reaches 0 or when the source returns no bytes, and
            // the second condition is the only exit for an unbounded copy.
            for ( ; ; )
            {
                if (Count < 0)
                    ToRead = Buf != null ? Buf.length : 0;
                else
                    ToRead = (int) SBUtils.min(Count, Buf != null ? Buf.length : 0);
                
                // A short read is allowed; only the bytes actually read are written to the file,
                // so the file never receives stale buffer contents.
                Read = Stream.read(Buf, 0, ToRead);
                fileStream.write(Buf, 0, Read);
                if (Count >= 0)
                    Count = Count - Read;
                
                TotalWritten = TotalWritten + Read;
                reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, TotalToWrite, TotalWritten);
                // Testing Count before Read means a Count clamped to 0 ends after a single empty
                // pass without touching the file.
                if (Count == 0)
                    break;
                
                if (Read == 0)
                    break;
                
            }
            // Written[0] is set only when the copy completes; if the copy throws, including a
            // cancellation raised by reportProgress, it keeps its earlier value.
            Written[0] = TotalWritten;
        }
        finally
        {
            // The finally block runs on cancellation and failure too, so the file stream is freed
            // and the buffer released on every exit path of the copy.
            Object[] os = new Object[] { fileStream };
            SBUtils.freeAndNil(os);
            fileStream = (TElStream) os[0];
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        
        // The ETag is recomputed from the file's time and size after its stream has been freed,
        // and is published to both Obj and Data.
        ActualETag = recalculateETag(DataFile);
        if (Obj instanceof TElFileDataStorageObject)
            ((TElFileDataStorageObject) Obj).FETag = ActualETag;
        
        // FNewETag on the params is how a wrapper learns the new ETag, as in the writeObject
        // overload that fills a result object.
        if (Data != null)
            ((TElFileDataStorageParams) Data).FNewETag = ActualETag;
        
        // Metadata is rewritten only on request and only in external mode; a null or empty
        // SecMetadata then writes zero bytes into a file opened with mode 4.
        if (OverwriteMetadata && !super.FEmbeddedMetadataMode)
        {
            checkFileSystemAdapterError(FSAdapter.getFileStream(MetadataFile, 4, TSBFileShareMode.ssmDenyWrite, Ref));
            fileStream = Ref.Stream;
            try
            {
                fileStream.write(SecMetadata, 0, (SecMetadata!= null ? SecMetadata.length : 0));
            }
            finally
            {
                Object[] os = new Object[] { fileStream };
                SBUtils.freeAndNil(os);
                fileStream = (TElStream) os[0];
            }
            
        }
        
        // Ends the write operation started by dsStartOperation above.
        dsFinishOperation(TSBDataStorageOperation.dsoWrite);
    }
    
    /**
     * Replaces an object's whole content with the bytes read from Stream, then stores SecMetadata
     * in the metadata file, or deletes that file when SecMetadata is empty. Unlike
     * dsRawWriteBlock, it refuses to replace an existing object unless FOverwrite is set.
     */
    @Override
    protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        byte[] Buf = new byte[0];
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        String DataFileDir = "";
        byte[] ActualETag = new byte[0];
        TElVFSOutputFileStream Ref = null;
        TElStream fileStream = null;
        int Read = 0, ToRead = 0;
        long Total = 0, TotalRead = 0;
        
        // Same guard as in the block write: only non-empty external metadata is rejected in
        // embedded mode. As a result, the metadata-writing branch at the end can run only in
        // external mode.
        if (super.FEmbeddedMetadataMode && ((SecMetadata!= null ? SecMetadata.length : 0) > 0))
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoWrite);
        // The name comes from Obj when given, otherwise from Data, which must then be non-null.
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        // When overwriting is off, an existing data file or a leftover metadata file alone makes
        // the object count as existing, so both are checked.
        if (!super.FOverwrite && (FSAdapter.fileExists(DataFile) || FSAdapter.fileExists(MetadataFile)))
            throw new EElFileDataStorageError("Object already exists");
        
        // For a new object only its directory is prepared here; the file itself is opened below
        // with the same mode whether it existed or not.
        if (!FSAdapter.fileExists(DataFile))
        {
            DataFileDir = SBStrUtils.sbExtractFilePath(DataFile);
            if (!FSAdapter.directoryExists(DataFileDir))
                FSAdapter.directoryMake(DataFileDir);
            
        }
        else
            if (Data != null && ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 || Obj != null))
            {
                // Same precondition logic as dsRawWriteBlock: refresh Obj's ETag, and fail when a
                // supplied non-empty ETag does not match the current one.
                ActualETag = recalculateETag(DataFile);
                if (Obj instanceof TElFileDataStorageObject)
                    ((TElFileDataStorageObject) Obj).FETag = ActualETag;
                
                // A mismatch aborts before the data file is opened, so the existing content is
                // left as it was.
                if ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 && !SBUtils.compareContent(((TElFileDataStorageParams) Data).getETag(), ActualETag))
                    throw new EElPreconditionFailedFileDataStorageError("Precondition failed", ActualETag);
                
            }
        
        // Both new and existing data files are opened with adapter mode 20, whereas the block
        // write chooses between modes 4 and 2.
        checkFileSystemAdapterError(FSAdapter.getFileStream(DataFile, 20, TSBFileShareMode.ssmDenyWrite, Ref));
        fileStream = Ref.Stream;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
        try
        {
            // Same count normalization as the block write: zero or less means unbounded, and
            // positive values are clamped to what remains after the source position.
            if (Count <= 0)
                Count = -1;
            else
                Count = SBUtils.min(Count, Stream.getLength() - Stream.getPosition());
            
            // No offset is involved, so the progress total is just the byte count, or the source
            // length for an unbounded write.
            if (Count == -1)
                Total = tryGetStreamSize(Stream);
            else
                Total = Count;
            // TotalRead counts bytes taken from the source, which equals bytes written to the file
            // because each pass writes exactly what was read.
            TotalRead = 0L;
            reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, Total, TotalRead);
            // Same termination rules as the block copy: a bounded count reaching 0, or a read
            // returning no bytes.
            for ( ; ; )
            {
                if (Count < 0)
                    ToRead = (Buf!= null ? Buf.length : 0);
                else
                    ToRead = (int) SBUtils.min(Count, Buf!= null ? Buf.length : 0);
                
                Read = Stream.read(Buf, 0, ToRead);
                fileStream.write(Buf, 0, Read);
                TotalRead = TotalRead + Read;
                if (Count >= 0)
                    Count = Count - Read;
                
                reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, Total, TotalRead);
                if (Count == 0)
                    break;
                
                if (Read == 0)
                    break;
                
            }
        }
        finally
        {
            // The stream and buffer are released on every exit, including a user cancellation
            // raised from reportProgress.
            Object[] os = new Object[] { fileStream };
            SBUtils.freeAndNil(os);
            fileStream = (TElStream) os[0];
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        
        // The new ETag is computed after the data stream is freed and is published to Obj and to
        // the params for the writeObject result overload.
        ActualETag = recalculateETag(DataFile);
        if (Obj instanceof TElFileDataStorageObject)
            ((TElFileDataStorageObject) Obj).FETag = ActualETag;
        
        if (Data != null)
            ((TElFileDataStorageParams) Data).FNewETag = ActualETag;
        
        // An empty SecMetadata removes any stale metadata file in external mode, so
        // dsAcquireObject and dsList, which need a non-empty metadata file, no longer report the
        // object as secured.
        if ((SecMetadata!= null ? SecMetadata.length : 0) <= 0)
        {
            if (!super.FEmbeddedMetadataMode && FSAdapter.fileExists(MetadataFile))
                checkFileSystemAdapterError(FSAdapter.fileDelete(MetadataFile));
            
        }
        else
        {
            // This branch is reached only in external mode, since the opening guard rejects
            // non-empty metadata in embedded mode; the metadata file is opened with mode 20 like
            // the data file.
            checkFileSystemAdapterError(FSAdapter.getFileStream(MetadataFile, 20, TSBFileShareMode.ssmDenyWrite, Ref));
            fileStream = Ref.Stream;
            try
            {
                fileStream.write(SecMetadata, 0, (SecMetadata!= null ? SecMetadata.length : 0));
            }
            finally
            {
                Object[] os = new Object[] { fileStream };
                SBUtils.freeAndNil(os);
                fileStream = (TElStream) os[0];
            }
            
        }
        
        // Closes the operation opened at the start of the method.
        dsFinishOperation(TSBDataStorageOperation.dsoWrite);
    }
    
    /**
     * Copies up to Size bytes of the object's data file, starting at Offset, into Stream and
     * reports the planned byte count in Read[0]. The ETag precondition applies only while the data
     * file exists.
     */
    @Override
    protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[] Read, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        byte[] Buf = new byte[0];
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        byte[] ActualETag = new byte[0];
        TElVFSOutputFileStream Ref = null;
        TElStream fileStream = null;
        int chunk = 0, ToRead = 0;
        
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        ActualETag = SBUtils.emptyArray();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoRead);
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        // When the data file is missing the precondition is skipped, and the open call below then
        // fails with the file-inaccessible exception.
        if (FSAdapter.fileExists(DataFile) && Data != null && ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 || Obj != null))
        {
            ActualETag = recalculateETag(DataFile);
            if (Obj instanceof TElFileDataStorageObject)
                ((TElFileDataStorageObject) Obj).FETag = ActualETag;
            
            if ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 && !SBUtils.compareContent(((TElFileDataStorageParams) Data).getETag(), ActualETag))
                throw new EElPreconditionFailedFileDataStorageError("Precondition failed", ActualETag);
            
        }
        
        // Data is read through a stream opened with adapter mode 1, the same mode used for
        // metadata reads and size queries.
        checkFileSystemAdapterError(FSAdapter.getFileStream(DataFile, 1, TSBFileShareMode.ssmDenyWrite, Ref));
        fileStream = Ref.Stream;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
        try
        {
            // A negative Offset is treated as 0, and a zero Offset leaves the freshly opened
            // stream at its start.
            if (Offset < 0)
                Offset = 0;
            
            if (Offset > 0)
                fileStream.setPosition(Offset);
            
            // A positive Size is clamped to the bytes after the position; zero or negative means
            // read to the end. For example, length 1000, Offset 900 and Size 500 give 100.
            if (Size > 0)
                Size = SBUtils.min(Size, fileStream.getLength() - fileStream.getPosition());
            else
                Size = fileStream.getLength() - fileStream.getPosition();
            
            // An Offset past the end makes the remaining length negative; clamping it to 0 turns
            // the call into an empty read instead of a negative count.
            if (Size < 0)
                Size = 0;
            
            // Read[0] holds the planned size, computed before copying, and is also the progress
            // total.
            Read[0] = Size;
            ToRead = (int)Size;
            reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, Read[0], 0);
            // Progress reports bytes done as the planned size minus what is still to read; for
            // example, 100 planned with 40 left reports 60.
            while (ToRead > 0)
            {
                chunk = fileStream.read(Buf, 0, SBUtils.min(Buf != null ? Buf.length : 0, ToRead));
                Stream.write(Buf, 0, chunk);
                ToRead = ToRead - chunk;
                reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, Read[0], Read[0] - ToRead);
            }
        }
        finally
        {
            // Frees the file stream and releases the buffer whether the copy finished, failed or
            // was cancelled.
            Object[] os = new Object[] { fileStream };
            SBUtils.freeAndNil(os);
            fileStream = (TElStream) os[0];
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }
    
    /**
     * Copies the whole data file into Stream, from its start to its end, after the same
     * conditional ETag check used by dsRawReadBlock.
     */
    @Override
    protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        byte[] Buf = new byte[0];
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        byte[] ActualETag = new byte[0];
        TElVFSOutputFileStream Ref = null;
        TElStream fileStream = null;
        int chunk = 0;
        
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        ActualETag = SBUtils.emptyArray();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoRead);
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        // The precondition is evaluated only for an existing data file and a non-null Data; it
        // also refreshes Obj's cached ETag when Obj is given.
        if (FSAdapter.fileExists(DataFile) && Data != null && ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 || Obj != null))
        {
            ActualETag = recalculateETag(DataFile);
            if (Obj instanceof TElFileDataStorageObject)
                ((TElFileDataStorageObject) Obj).FETag = ActualETag;
            
            if ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0 && !SBUtils.compareContent(((TElFileDataStorageParams) Data).getETag(), ActualETag))
                throw new EElPreconditionFailedFileDataStorageError("Precondition failed", ActualETag);
            
        }
        
        checkFileSystemAdapterError(FSAdapter.getFileStream(DataFile, 1, TSBFileShareMode.ssmDenyWrite, Ref));
        fileStream = Ref.Stream;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
        try
        {
            // The progress total is the file length, and each report passes the current file
            // position as the amount done.
            reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, fileStream.getLength(), 0);
            // The loop ends when the file position reaches the file length; the stream is not
            // repositioned, so reading starts wherever the opened stream begins.
            while (fileStream.getLength() > fileStream.getPosition())
            {
                chunk = fileStream.read(Buf, 0, (Buf!= null ? Buf.length : 0));
                Stream.write(Buf, 0, chunk);
                reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, fileStream.getLength(), fileStream.getPosition());
            }
        }
        finally
        {
            // The finally block frees the stream and the buffer on both normal and exceptional
            // exits.
            Object[] os = new Object[] { fileStream };
            SBUtils.freeAndNil(os);
            fileStream = (TElStream) os[0];
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }
    
    /**
     * Copies an object's data file to a destination name and handles metadata according to
     * PreserveMetadata, then returns a freshly acquired object for the copy. The caller owns that
     * object; copyObject, for instance, frees it.
     */
    @Override
    protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc func)
    {
        TElCustomDataStorageObject result;
        
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        String SrcObjName = "", DestObjName = "";
        String SrcDataFile = "", SrcMetadataFile = "", DestDataFile = "", DestMetadataFile = "";
        boolean Succ;
        int I;
        TElStream fileStream = null;
        TElVFSOutputFileStream Ref = null;
        result = null;
        // Non-empty metadata for the destination is rejected in embedded mode, as in the write
        // methods.
        if (super.FEmbeddedMetadataMode && ((SecMetadata!= null ? SecMetadata.length : 0) > 0))
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
        
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoCopy);
        // The source name comes from Obj when given; when Obj is null, Data must supply it.
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            SrcObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            SrcObjName = Obj.getName();
        
        // Without Data the destination name is generated; with Data it is taken as given, so
        // copyObject, which always passes params, never gets a generated name.
        if (Data == null)
        {
            // pick the first free "<name>.copy[.N]" name
            Succ = false;
            // Indices start at 0. For a source "a" where "a.copy" and "a.copy.1" exist, the loop
            // settles on "a.copy.2". objectExists checks only data files, and there is no upper
            // bound on the index.
            I = 0;
            do
            {
                DestObjName = getNextObjName(SrcObjName, I);
                if (!objectExists(DestObjName))
                    Succ = true;
                else
                    I = I + 1;
                
            }
            while (!(Succ));
        }
        else
            DestObjName = ((TElFileDataStorageParams) Data).getOtherObjName();
        
        String[] srcDataFileRef = { SrcDataFile };
        String[] srcMetadataFileRef = { SrcMetadataFile };
        // Both name pairs pass through getFilenames, so the destination name is checked for ".."
        // segments just like the source.
        getFilenames(SrcObjName, srcDataFileRef, srcMetadataFileRef);
        SrcDataFile = srcDataFileRef[0];
        SrcMetadataFile = srcMetadataFileRef[0];
        String[] destDataFileRef = { DestDataFile };
        String[] destMetadataFileRef = { DestMetadataFile };
        getFilenames(DestObjName, destDataFileRef, destMetadataFileRef);
        DestDataFile = destDataFileRef[0];
        DestMetadataFile = destMetadataFileRef[0];
        // fileCopy returns 0 on success; any other result ends in the "Failed to copy object"
        // exception, and no metadata is touched in that case.
        if (FSAdapter.fileCopy(SrcDataFile, DestDataFile) == 0)
        {
            // In embedded mode only the data file is copied, because getFilenames leaves no
            // metadata path in that mode.
            if (!super.FEmbeddedMetadataMode)
            {
                // Without PreserveMetadata the destination metadata file receives SecMetadata,
                // which may be empty. With PreserveMetadata the source metadata file, which an
                // unprotected object doesn't have, is copied, and a failed copy throws.
                if (!PreserveMetadata)
                {
                    // Without PreserveMetadata the destination metadata file is opened with mode 4
                    // and receives SecMetadata, whose length may be zero.
                    checkFileSystemAdapterError(FSAdapter.getFileStream(DestMetadataFile, 4, TSBFileShareMode.ssmDenyWrite, Ref));
                    fileStream = Ref.Stream;
                    try
                    {
                        fileStream.write(SecMetadata, 0, (SecMetadata!= null ? SecMetadata.length : 0));
                    }
                    finally
                    {
                        Object[] os = new Object[] { fileStream };
                        SBUtils.freeAndNil(os);
                        fileStream = (TElStream) os[0];
                    }
                    
                }
                else if (FSAdapter.fileExists(SrcMetadataFile) && FSAdapter.fileCopy(SrcMetadataFile, DestMetadataFile) != 0)
                    throw new EElFileDataStorageError("Failed to copy object");
                
            }
            
            // The returned object is built by acquireObject from the destination file's size and
            // times, so its ETag describes the copy and not the source.
            result = acquireObject(DestObjName);
        }
        else
            throw new EElFileDataStorageError("Failed to copy object");
        
        // Ends the copy operation; a thrown exception never reaches this call.
        dsFinishOperation(TSBDataStorageOperation.dsoCopy);
        return result;
    }
    
    /**
     * Builds candidate copy names: index 0 gives OrigName + ".copy" and index N gives OrigName +
     * ".copy." + N; for example, "doc" with 3 gives "doc.copy.3".
     */
    private static String getNextObjName(String OrigName, int NameIdx)
    {
        String result = "";
        if (NameIdx != 0)
            result = OrigName + ".copy." + SBStrUtils.intToStr(NameIdx);
        else
            result = OrigName + ".copy";
        
        return result;
    }
    
    /**
     * Reads the object's external metadata file into SecMetadata[0]. Returns false when the data
     * file is missing; when no metadata file exists, returns true with an empty array, which
     * getProtectionInfo treats as an unprotected object.
     */
    @Override
    protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata)
    {
        boolean result;
        
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        TElStream fileStream = null;
        boolean MDExists = false;
        TElVFSOutputFileStream Ref = null;
        // Unlike the writers, this throws in embedded mode unconditionally, since there is no
        // external file to read; getProtectionInfo calls dsGetEmbSecMetadata in that mode instead.
        if (super.FEmbeddedMetadataMode)
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        result = true;
        // The output starts empty so that a missing metadata file, or an exception the handler
        // swallows, leaves an empty result rather than stale bytes.
        SecMetadata[0] = SBUtils.emptyArray();
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        try
        {
            // A missing data file means the object does not exist, whether or not a metadata file
            // is present.
            if (!FSAdapter.fileExists(DataFile))
            {
                result = false;
                return result;
            }
            MDExists = FSAdapter.fileExists(MetadataFile);
            if (MDExists)
            {
                checkFileSystemAdapterError(FSAdapter.getFileStream(MetadataFile, 1, TSBFileShareMode.ssmDenyWrite, Ref));
                fileStream = Ref.Stream;
                try
                {
                    // The array is sized from the file length and filled by a single read call on
                    // the stream.
                    SecMetadata[0] = (byte[]) system.fpc_setlength_dynarr_generic(SecMetadata[0], new byte[(int) fileStream.getLength()], false, true);
                    fileStream.read(SecMetadata[0], 0, (SecMetadata[0]!= null ? SecMetadata[0].length : 0));
                }
                finally
                {
                    Object[] os = new Object[] { fileStream };
                    SBUtils.freeAndNil(os);
                    fileStream = (TElStream) os[0];
                }
                
            }
            
        }
        catch (java.lang.Exception ee)
        {
            // Exceptions the default handler asks to rethrow propagate; any other exception clears
            // the metadata and the method still returns the result already set.
            if (SBUtils.defaultExceptionHandler(ee))
                throw ee;
            else
                SecMetadata[0] = SBUtils.emptyArray();
            
        }
        
        // Ends the info-read operation started near the top.
        dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
        return result;
    }
    
    /**
     * Overwrites the object's metadata file with SecMetadata. The metadata file is written whether
     * or not the data file exists.
     */
    @Override
    protected void dsSetSecMetadata(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data)
    {
        String DataFile = "";
        String MetadataFile = "";
        String ObjName = "";
        TElStream fileStream = null;
        TElVFSOutputFileStream Ref = null;
        // As in the writers, only non-empty metadata is refused in embedded mode.
        if (super.FEmbeddedMetadataMode && ((SecMetadata!= null ? SecMetadata.length : 0) > 0))
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        dsStartOperation(TSBDataStorageOperation.dsoWriteInfo);
        if (Obj == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj.getName();
        
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        try
        {
            // Opens the metadata file with mode 4 and writes the whole array; a null array writes
            // zero bytes.
            checkFileSystemAdapterError(FSAdapter.getFileStream(MetadataFile, 4, TSBFileShareMode.ssmDenyWrite, Ref));
            fileStream = Ref.Stream;
            try
            {
                fileStream.write(SecMetadata, 0, (SecMetadata!= null ? SecMetadata.length : 0));
            }
            finally
            {
                Object[] os = new Object[] { fileStream };
                SBUtils.freeAndNil(os);
                fileStream = (TElStream) os[0];
            }
            
        }
        catch (java.lang.Exception ee)
        {
            // Exceptions the default handler does not ask to rethrow are swallowed, and the
            // operation then finishes as if the write had succeeded.
            if (SBUtils.defaultExceptionHandler(ee))
                throw ee;
            
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoWriteInfo);
    }
    
    /**
     * Builds a TElFileDataStorageObject describing an existing data file, with size, name,
     * modification time, ETag and secured flag; returns null when the data file is absent. Data is
     * required because no object is passed in.
     */
    @Override
    protected TElCustomDataStorageObject dsAcquireObject(TObject Data)
    {
        TElCustomDataStorageObject result;
        
        String Path = "";
        String DataFile = "";
        String MetadataFile = "";
        TElFileDataStorageParams params = null;
        TElFileDataStorageObject Obj = null;
        TElVFSFileTimes Times = null;
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
        if (Data == null)
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
        
        params = (TElFileDataStorageParams) Data;
        result = null;
        Path = FDirectory;
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(params.getObjName(), dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        // An absent data file yields null instead of an exception, which lets acquireObject and
        // dsRawCopyObject pass the missing case on to their callers.
        if (FSAdapter.fileExists(DataFile))
        {
            Obj = new TElFileDataStorageObject();
            // The size is obtained by opening the file through the adapter, so an unreadable file
            // throws here even though it exists.
            Obj.FSize = getFileSystemAdapterFileSize(DataFile);
            Obj.FName = params.getObjName();
            Obj.FSecured = false;
            Times = new TElVFSFileTimes();
            // A failed time lookup does not abort; a fixed fallback time is used, so the ETag then
            // varies only with the file size.
            if (FSAdapter.fileGetTimes(DataFile, Times) != 0)
                Obj.FModificationTime = SBUtils.dateTimeFromOADate(0.0);
            else
                Obj.FModificationTime = Times.ModificationTime;
            
            // composeETag is the same helper recalculateETag uses, so this value matches what the
            // precondition checks compute for an unchanged file.
            Obj.FETag = SBFileDataStorage.composeETag(Obj.FModificationTime, Obj.FSize);
            // The object counts as secured only in external mode and only when its metadata file
            // exists with at least one byte.
            if (!super.FEmbeddedMetadataMode && FSAdapter.fileExists(MetadataFile) && getFileSystemAdapterFileSize(MetadataFile) > 0)
                Obj.FSecured = true;
            
            result = Obj;
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
        return result;
    }
    
    /**
     * Frees the object and nulls the caller's slot through the one-element array, so the caller
     * cannot keep using the freed reference.
     */
    @Override
    protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data)
    {
        Object[] os = new Object[] { Obj[0] };
        SBUtils.freeAndNil(os);
        Obj[0] = (TElCustomDataStorageObject) os[0];
    }
    
    /**
     * Removes the object's data and metadata files and frees Obj[0] if one was passed. The ETag
     * precondition is checked only when Data carries a non-empty ETag; an Obj alone does not
     * trigger it, unlike in the read and write methods.
     */
    @Override
    protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data)
    {
        String ObjName = "";
        String ObjFile = "";
        String ObjMDFile = "";
        byte[] ActualETag = new byte[0];
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        ActualETag = SBUtils.emptyArray();
        dsStartOperation(TSBDataStorageOperation.dsoDelete);
        if (Obj[0] == null)
        {
            if (Data == null)
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            
            ObjName = ((TElFileDataStorageParams) Data).getObjName();
        }
        else
            ObjName = Obj[0].getName();
        
        String[] objFileRef = { ObjFile };
        String[] objMDFileRef = { ObjMDFile };
        getFilenames(ObjName, objFileRef, objMDFileRef);
        ObjFile = objFileRef[0];
        ObjMDFile = objMDFileRef[0];
        // The precondition runs only while the data file exists; a missing file skips it and the
        // delete below does nothing.
        if (FSAdapter.fileExists(ObjFile) && Data != null && ((((TElFileDataStorageParams) Data).getETag()!= null ? ((TElFileDataStorageParams) Data).getETag().length : 0) > 0))
        {
            TElVFSFileTimes Times = null;
            Times = new TElVFSFileTimes();
            // The current ETag is composed inline from the file's time and size, the same way
            // recalculateETag does it.
            FSAdapter.fileGetTimes(ObjFile, Times);
            long Size = 0;
            Size = getFileSystemAdapterFileSize(ObjFile);
            ActualETag = SBFileDataStorage.composeETag(Times.ModificationTime, Size);
            if (!SBUtils.compareContent(((TElFileDataStorageParams) Data).getETag(), ActualETag))
                throw new EElPreconditionFailedFileDataStorageError("Precondition failed", ActualETag);
            
        }
        
        // Missing files are skipped, so deleting an absent object completes without an exception.
        if (FSAdapter.fileExists(ObjFile))
            FSAdapter.fileDelete(ObjFile);
        
        // The metadata file is removed only in external mode; in embedded mode getFilenames yields
        // no metadata path.
        if (!super.FEmbeddedMetadataMode && FSAdapter.fileExists(ObjMDFile))
            FSAdapter.fileDelete(ObjMDFile);
        
        // The object is freed after the files are gone, and the caller's slot is nulled.
        if (Obj[0] != null)
        {
            Object[] os = new Object[] { Obj[0] };
            SBUtils.freeAndNil(os);
            Obj[0] = (TElCustomDataStorageObject) os[0];
        }
        dsFinishOperation(TSBDataStorageOperation.dsoDelete);
    }
    
    /**
     * Adds one TElFileDataStorageObject to ObjList for each file matching "*.d" directly in
     * FDirectory, filling in size, name, ETag and secured flag. The entry list is freed
     * afterwards.
     */
    @Override
    protected void dsList(TObject Data, TElDataStorageObjectList ObjList)
    {
        String Path = "";
        String DataFile = "";
        String MetadataFile = "";
        String FullName = "";
        int K = 0;
        TElFileDataStorageObject Obj = null;
        TElVFSEntryInformationList EntryInfos = null;
        TElCustomFileSystemAdapter FSAdapter = null;
        DataFile = "";
        MetadataFile = "";
        EntryInfos = new TElVFSEntryInformationList();
        FSAdapter = currentFSAdapter();
        dsStartOperation(TSBDataStorageOperation.dsoList);
        Path = FDirectory;
        // The pattern is fixed to "*.d" and does not follow FDataFileExtention; an enumeration
        // failure throws before the loop starts.
        checkFileSystemAdapterError(FSAdapter.enumDirectoryEntries(Path, "*.d", false, EntryInfos));
        try
        {
            for (K = 0; K <= EntryInfos.getCount() - 1; K++)
            {
                // Joins the directory and the entry name, adding the adapter separator only when
                // the directory is non-empty and lacks one.
                FullName = Path != null ? Path : "";
                if (FullName.length() > 0 && (FSAdapter.getPathSeparator() != FullName.charAt(FullName.length() - 1)))
                    FullName = FullName + FSAdapter.getPathSeparator();
                
                FullName = FullName + EntryInfos.getItem(K).getName();
                Obj = new TElFileDataStorageObject();
                Obj.FSize = EntryInfos.getItem(K).getSize();
                Obj.FName = EntryInfos.getItem(K).getName();
                // Each entry's ETag comes from recalculateETag, which opens the file to read its
                // size, so listing opens every data file once.
                Obj.FETag = recalculateETag(FullName);
                // strip the ".d" extension to get the object name
                Obj.FName = SBStrUtils.stringSubstring(Obj.FName, 1, (Obj.FName == null ? 0 : Obj.FName.length()) - 2);
                // getFilenames rebuilds the metadata path from the stripped name; for example,
                // "report.d" becomes "report" and its metadata path ends in "report.md". It also
                // applies the ".." check to the listed name.
                String[] dataFileRef = { DataFile };
                String[] metadataFileRef = { MetadataFile };
                getFilenames(Obj.FName, dataFileRef, metadataFileRef);
                DataFile = dataFileRef[0];
                MetadataFile = metadataFileRef[0];
                // The secured flag uses the same rule as dsAcquireObject: external mode and a
                // non-empty metadata file.
                Obj.FSecured = false;
                if (!super.FEmbeddedMetadataMode && FSAdapter.fileExists(MetadataFile) && getFileSystemAdapterFileSize(MetadataFile) > 0)
                    Obj.FSecured = true;
                
                // The object is handed to ObjList and is not freed here.
                Obj.addToList(ObjList);
            }
        }
        finally
        {
            // Frees the enumeration results even when building an entry throws.
            Object[] os = new Object[] { EntryInfos };
            SBUtils.freeAndNil(os);
            EntryInfos = (TElVFSEntryInformationList) os[0];
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoList);
    }
    
    /**
     * Builds the data and metadata paths for an object name as directory + name + extension, using
     * the adapter's separator. It throws for names with a ".." segment, and, in external mode,
     * when both paths come out equal. In embedded mode the metadata path is left empty.
     */
    protected final void getFilenames(String ObjName, String[] ObjFile, String[] ObjMetadataFile)
    {
        String Path = "";
        char Separator = 0;
        // Rejecting ".." segments keeps object names from producing paths that climb out of
        // FDirectory.
        if (hasParentDirectorySegment(ObjName))
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
        
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Separator = FSAdapter.getPathSeparator();
        Path = FDirectory != null ? FDirectory : "";
        // A directory without a trailing separator gets one, so "store" and "store" plus separator
        // give the same paths.
        if (Path.length() > 0 && (Path.charAt(Path.length() - 1) != Separator))
            Path = Path + Separator;
        
        // The dot is added only when the extension lacks one; for example, directory "store", name
        // "a" and extension "d" or ".d" both give the data path "store" + separator + "a.d". An
        // empty extension leaves the bare name.
        if (!SBStrUtils.stringIsEmpty(FDataFileExtention))
        {
            if (!SBStrUtils.stringStartsWith(FDataFileExtention, "."))
                ObjFile[0] = Path + ObjName + "." + FDataFileExtention;
            else
                ObjFile[0] = Path + ObjName + FDataFileExtention;
            
        }
        else
            ObjFile[0] = Path + ObjName;
        
        if (!SBStrUtils.stringIsEmpty(FMedataFileExtension))
        {
            if (!SBStrUtils.stringStartsWith(FMedataFileExtension, "."))
                ObjMetadataFile[0] = Path + ObjName + "." + FMedataFileExtension;
            else
                ObjMetadataFile[0] = Path + ObjName + FMedataFileExtension;
            
        }
        else
            ObjMetadataFile[0] = Path + ObjName;
        
        // Both slash styles in the whole path, directory included, are turned into the adapter's
        // separator, so object names may use either style to address subdirectories.
        ObjFile[0] = SBStrUtils.stringReplace(ObjFile[0], "/", String.valueOf(FSAdapter.getPathSeparator()));
        ObjFile[0] = SBStrUtils.stringReplace(ObjFile[0], "\\", String.valueOf(FSAdapter.getPathSeparator()));
        ObjMetadataFile[0] = SBStrUtils.stringReplace(ObjMetadataFile[0], "/", String.valueOf(FSAdapter.getPathSeparator()));
        ObjMetadataFile[0] = SBStrUtils.stringReplace(ObjMetadataFile[0], "\\", String.valueOf(FSAdapter.getPathSeparator()));
        // In external mode equal data and metadata paths are refused, since writing metadata would
        // overwrite the data; in embedded mode the metadata path is blanked instead.
        if (!super.FEmbeddedMetadataMode)
        {
            if (SBStrUtils.stringEquals(ObjFile[0], ObjMetadataFile[0], true))
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Data file extension cannot equal metadata file extension");
            
        }
        else
            ObjMetadataFile[0] = "";
        
    }
    
    /**
     * Splits the name on forward and back slashes and reports true when any segment, after
     * trimming spaces, is exactly "..". For example, "a/../b" and "a\ .. \b" give true, "a/..b"
     * gives false, and null gives false.
     */
    private static boolean hasParentDirectorySegment(String ObjName)
    {
        if (ObjName == null)
            return false;
        
        for (String part : ObjName.split("[/\\\\]"))
        {
            if (part.trim().equals(".."))
                return true;
        }
        
        return false;
    }
    
    /**
     * Invokes the progress callback only when one is assigned, passing a cancel flag that starts
     * false; when the callback sets it, the method throws the interrupted-by-user exception.
     * Because callers report from inside try blocks, their finally blocks still release streams
     * and buffers.
     */
    protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        if (ProgressFunc.method.code != null)
        {
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ProgressFunc.invoke(Operation, Total, Current, null, Cancel);
            if (TSBBoolean.assign(Cancel))
                throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
            
        }
        
    }
    
    /**
     * Zero means success; every nonzero adapter code maps to the same file-inaccessible exception,
     * so callers cannot tell the failures apart.
     */
    protected final void checkFileSystemAdapterError(int ErrCode)
    {
        if (ErrCode == 0)
            return;
        
        throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FILE_INACCESSIBLE, "Storage file is inaccessible");
    }
    
    /**
     * Opens the file with adapter mode 1 to read its size, and closes the handle in a finally
     * block even when the size query throws. An open failure throws the file-inaccessible
     * exception.
     */
    protected final long getFileSystemAdapterFileSize(String Path)
    {
        long result;
        
        TObject Handle = null;
        TElVFSOutputFileHandle Ref = null;
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileHandle();
        checkFileSystemAdapterError(FSAdapter.fileOpen(Path, 1, TSBFileShareMode.ssmDenyWrite, Ref));
        Handle = Ref.Handle;
        try
        {
            result = FSAdapter.fileGetSize(Handle);
        }
        finally
        {
            FSAdapter.fileClose(Handle);
        }
        
        return result;
    }
    
    /**
     * Returns the stream length, or -1 when getLength throws and the default handler swallows the
     * exception; the write methods then pass -1 on as an unknown progress total.
     */
    protected final long tryGetStreamSize(TElStream Stream)
    {
        long result;
        
        result = -1;
        try {result = Stream.getLength();}
        catch (java.lang.Exception ee) {
            if (SBUtils.defaultExceptionHandler(ee))
                throw ee;
            
        }
        
        return result;
    }
    
    /**
     * An adapter set through setFileSystemAdapter wins; otherwise the built-in disk adapter is
     * used.
     */
    protected final TElCustomFileSystemAdapter currentFSAdapter()
    {
        TElCustomFileSystemAdapter result;
        
        result = null;
        if (FFileSystemAdapter != null)
            result = FFileSystemAdapter;
        else
            result = FDefaultFSAdapter;
        
        return result;
    }
    
    /**
     * Composes the ETag from the file's modification time and its size. The time lookup's result
     * code is not checked, but the size lookup throws when the file cannot be opened.
     */
    protected final byte[] recalculateETag(String Filename)
    {
        byte[] result;
        
        TElVFSFileTimes Times = null;
        long Size = 0;
        result = new byte[0];
        Times = new TElVFSFileTimes();
        currentFSAdapter().fileGetTimes(Filename, Times);
        Size = getFileSystemAdapterFileSize(Filename);
        result = SBFileDataStorage.composeETag(Times.ModificationTime, Size);
        
        return result;
    }
    
    /**
     * Stores the reference without freeing any previous adapter; Destroy later frees the adapter
     * held at that time.
     */
    public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
    {
        FFileSystemAdapter = Value;
    }
    
    /**
     * Defaults to an empty directory, ".d" data files and ".md" metadata files, which matches the
     * "*.d" pattern dsList enumerates.
     */
    public TElFileDataStorage() {
        super();
        FDirectory = SBStrUtils.EmptyString;
        FDataFileExtention = ".d";
        FMedataFileExtension = ".md";
    }
    
    @Override
    public void Destroy()
    {
        Object[] os = new Object[] { FDefaultFSAdapter };
        SBUtils.freeAndNil(os);
        FDefaultFSAdapter = (TElCustomFileSystemAdapter) os[0];
        Object[] os1 = new Object[] { FFileSystemAdapter };
        SBUtils.freeAndNil(os1);
        FFileSystemAdapter = (TElCustomFileSystemAdapter) os1[0];
        String[] ss = new String[] { FDirectory };
        SBUtils.releaseString(ss);
        FDirectory = ss[0];
        super.Destroy();
    }
    
    /**
     * Looks up an object by name through a temporary params object; returns null when its data
     * file does not exist, and the caller owns the returned object.
     */
    public final TElFileDataStorageObject acquireObject(String ObjName)
    {
        TElFileDataStorageObject result;
        
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            result = (TElFileDataStorageObject)dsAcquireObject(params);
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
        return result;
    }
    
    /**
     * Converts the string to bytes, writes them into a memory stream, rewinds that stream to 0 so
     * the whole content is read, and stores it via the stream overload; the memory stream is freed
     * afterwards.
     */
    public final void writeObject(String ObjName, String Data, TElCustomDataStorageSecurityHandler Handler)
    {
        byte[] Buf = new byte[0];
        TElMemoryStream Strm = null;
        Strm = new TElMemoryStream();
        try
        {
            Buf = SBUtils.bytesOfString(Data);
            Strm.write(Buf, 0, (Buf!= null ? Buf.length : 0));
            Strm.setPosition(0L);
            writeObject(ObjName, Strm, Handler);
        }
        finally
        {
            Object[] os = new Object[] { Strm };
            SBUtils.freeAndNil(os);
            Strm = (TElMemoryStream) os[0];
        }
        
    }
    
    /**
     * Writes the stream as the whole object with a count of 0; dsRawWriteObject treats a count of
     * zero or less as reading until the source is exhausted.
     */
    public final void writeObject(String ObjName, TElStream Strm, TElCustomDataStorageSecurityHandler Handler)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            dsWriteObject(Strm, 0L, null, params, Handler);
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Same as the plain overload, except that a non-empty ETag turns the write into a conditional
     * one that fails when the stored object has changed.
     */
    public final void writeObject(String ObjName, TElStream Strm, byte[] ETag, TElCustomDataStorageSecurityHandler Handler)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName, "", ETag);
        try
        {
            dsWriteObject(Strm, 0L, null, params, Handler);
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * After a successful write the new ETag is copied into Res before the params are freed in the
     * finally block, so Res must be read only after this returns.
     */
    public final void writeObject(String ObjName, TElStream Strm, byte[] ETag, TElCustomDataStorageSecurityHandler Handler, TElFileDataStorageWriteObjectResult Res)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName, "", ETag);
        try
        {
            dsWriteObject(Strm, 0L, null, params, Handler);
            if (Res != null)
                Res.FETag = params.getNewETag();
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * The params carry an empty name, so the target is identified only by Obj, whose name the raw
     * methods use in preference.
     */
    public final void writeObject(TElFileDataStorageObject Obj, TElStream Strm, TElCustomDataStorageSecurityHandler Handler)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams("");
        try
        {
            dsWriteObject(Strm, 0L, Obj, params, Handler);
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Conditional write for an existing object: the supplied ETag is compared with the data file's
     * current ETag before any byte is written.
     */
    public final void writeObject(TElFileDataStorageObject Obj, TElStream Strm, byte[] ETag, TElCustomDataStorageSecurityHandler Handler)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams("", "", ETag);
        try
        {
            dsWriteObject(Strm, 0L, Obj, params, Handler);
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Passes the stream's full length as the count; dsRawWriteBlock clamps a positive count to the
     * bytes left after the stream's position. Written receives the byte count through a
     * one-element array, padding included.
     */
    public final void writeBlock(String ObjName, TElStream Strm, TElCustomDataStorageSecurityHandler Handler, long Offset, TSBLong Written)
    {
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            // For example, a 100-byte stream positioned at 40 is passed a count of 100, which
            // dsRawWriteBlock clamps to 60.
            long length = Strm.getLength();
            long[] writtenRef = new long[] { Written.value };
            dsWriteBlock(Strm, length, Offset, writtenRef, null, params, Handler);
            Written.value = writtenRef[0];
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Reads the whole object by name into Strm; any security handler returned by dsReadObject is
     * freed here because this overload gives the caller no way to receive it.
     */
    public final void readObject(String ObjName, TElStream Strm)
    {
        TElCustomDataStorageSecurityHandler Handler = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            Handler = null;
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[] { Handler };
            dsReadObject(Strm, null, params, handlerRef);
            Handler = handlerRef[0];
            if (Handler != null)
            {
                Object[] os = new Object[] { Handler };
                SBUtils.freeAndNil(os);
                Handler = (TElCustomDataStorageSecurityHandler) os[0];
            }
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Conditional read: a non-empty ETag makes the read fail with the precondition exception when
     * the data file has changed.
     */
    public final void readObject(String ObjName, TElStream Strm, byte[] ETag)
    {
        TElCustomDataStorageSecurityHandler Handler = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName, "", ETag);
        try
        {
            Handler = null;
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[] { Handler };
            dsReadObject(Strm, null, params, handlerRef);
            Handler = handlerRef[0];
            if (Handler != null)
            {
                Object[] os = new Object[] { Handler };
                SBUtils.freeAndNil(os);
                Handler = (TElCustomDataStorageSecurityHandler) os[0];
            }
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Reads into Strm, starting with Obj's existing handler. When dsReadObject returns a different
     * handler, the old one is freed and the new one is stored on Obj, which then owns it.
     */
    public final void readObject(TElFileDataStorageObject Obj, TElStream Strm)
    {
        TElCustomDataStorageSecurityHandler Handler = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams("");
        try
        {
            if (Obj.FHandler == null)
                Handler = null;
            else
                Handler = Obj.FHandler;
            
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[] { Handler };
            dsReadObject(Strm, Obj, params, handlerRef);
            Handler = handlerRef[0];
            if (Handler != null && Handler != Obj.FHandler)
            {
                Object[] os = new Object[] { Obj.FHandler };
                SBUtils.freeAndNil(os);
                Obj.FHandler = (TElCustomDataStorageSecurityHandler) os[0];
                Obj.FHandler = Handler;
            }
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Unlike the overload without ETag, any handler returned here is freed instead of being stored
     * on Obj.
     */
    public final void readObject(TElFileDataStorageObject Obj, TElStream Strm, byte[] ETag)
    {
        TElCustomDataStorageSecurityHandler Handler = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams("", "", ETag);
        try
        {
            Handler = null;
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[] { Handler };
            dsReadObject(Strm, Obj, params, handlerRef);
            Handler = handlerRef[0];
            if (Handler != null)
            {
                Object[] os = new Object[] { Handler };
                SBUtils.freeAndNil(os);
                Handler = (TElCustomDataStorageSecurityHandler) os[0];
            }
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Both names travel in the params, so the destination is taken as given and no ".copy" name is
     * generated. The object returned for the copy and any extra handler are freed before
     * returning.
     */
    public final void copyObject(String SrcObjName, String DestObjName, TElCustomDataStorageSecurityHandler Handler)
    {
        TElCustomDataStorageObject copiedObj = null;
        TElCustomDataStorageSecurityHandler ExHandler = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(SrcObjName, DestObjName);
        try
        {
            ExHandler = null;
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[] { ExHandler };
            copiedObj = dsCopyObject(null, params, handlerRef, Handler);
            ExHandler = handlerRef[0];
            if (ExHandler != null)
            {
                Object[] os = new Object[] { ExHandler };
                SBUtils.freeAndNil(os);
                ExHandler = (TElCustomDataStorageSecurityHandler) os[0];
            }
            
            Object[] os = new Object[] { copiedObj };
            SBUtils.freeAndNil(os);
            copiedObj = (TElCustomDataStorageObject) os[0];
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * With a null object slot the raw delete takes the name from the params; no precondition
     * applies because the params carry no ETag.
     */
    public final void deleteObject(String ObjName)
    {
        TElCustomDataStorageObject obj = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            obj = null;
            TElCustomDataStorageObject[] objRef = new TElCustomDataStorageObject[] { obj };
            dsDeleteObject(objRef, params);
            obj = objRef[0];
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * A non-empty ETag makes the delete conditional on the data file's current ETag.
     */
    public final void deleteObject(String ObjName, byte[] ETag)
    {
        TElCustomDataStorageObject obj = null;
        TElFileDataStorageParams params = null;
        params = new TElFileDataStorageParams(ObjName, "", ETag);
        try
        {
            obj = null;
            TElCustomDataStorageObject[] objRef = new TElCustomDataStorageObject[] { obj };
            dsDeleteObject(objRef, params);
            obj = objRef[0];
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
    }
    
    /**
     * Only the data file decides existence; a name with a ".." segment throws from getFilenames
     * instead of returning false.
     */
    public final boolean objectExists(String ObjName)
    {
        boolean result;
        
        String DataFile = "";
        String MetadataFile = "";
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        String[] dataFileRef = { DataFile };
        String[] metadataFileRef = { MetadataFile };
        getFilenames(ObjName, dataFileRef, metadataFileRef);
        DataFile = dataFileRef[0];
        MetadataFile = metadataFileRef[0];
        result = FSAdapter.fileExists(DataFile);
        
        return result;
    }
    
    /**
     * Returns a security handler built from the object's metadata, read from the external file or,
     * in embedded mode, through dsGetEmbSecMetadata. Returns null when the metadata is empty, and
     * throws when the object does not exist.
     */
    public final TElCustomDataStorageSecurityHandler getProtectionInfo(String ObjName)
    {
        TElCustomDataStorageSecurityHandler result;
        
        byte[] metadata = new byte[0];
        TElFileDataStorageParams params = null;
        result = null;
        params = new TElFileDataStorageParams(ObjName);
        try
        {
            byte[][] metadataRef = new byte[][] { metadata };
            if (!super.FEmbeddedMetadataMode)
            {
                boolean found = dsGetSecMetadata(null, params, metadataRef);
                metadata = metadataRef[0];
                if (!found)
                    throw new EElDataStorageError("Object does not exist");
                
            }
            else
            {
                boolean found = dsGetEmbSecMetadata(null, params, metadataRef);
                metadata = metadataRef[0];
                if (!found)
                    throw new EElDataStorageError("Object does not exist");
                
            }
            
            // Empty metadata means the object is unprotected, so no factory call is made and the
            // result stays null.
            if ((metadata!= null ? metadata.length : 0) > 0)
                result = SBDataStorage.dataStorageSecurityHandlersFactory().createInstanceFromMetadata(metadata);
            
        }
        finally
        {
            Object[] os = new Object[] { params };
            SBUtils.freeAndNil(os);
            params = (TElFileDataStorageParams) os[0];
        }
        
        return result;
    }
    
    public String getDataFileExtension() {
        String result;
        
        result = FDataFileExtention;
        
        return result;
    }
    
    /**
     * Changes the extension for all later path building; dsList keeps enumerating "*.d".
     */
    public void setDataFileExtension(String Value) {
        FDataFileExtention = Value;
    }
    
    public String getDirectory() {
        String result;
        
        result = FDirectory;
        
        return result;
    }
    
    /**
     * Stored as given; getFilenames adds the separator and turns slashes into the adapter's
     * separator when paths are built.
     */
    public void setDirectory(String Value) {
        FDirectory = Value;
    }
    
    @Override
    public boolean getEmbeddedMetadataMode()
    {
        boolean result;
        
        result = super.getEmbeddedMetadataMode();
        return result;
    }
    
    @Override
    public void setEmbeddedMetadataMode(boolean Value)
    {
        super.setEmbeddedMetadataMode(Value);
    }
    
    public TElCustomFileSystemAdapter getFileSystemAdapter() {
        TElCustomFileSystemAdapter result;
        
        result = FFileSystemAdapter;
        
        return result;
    }
    
    public String getMedataFileExtension() {
        String result;
        
        result = FMedataFileExtension;
        
        return result;
    }
    
    /**
     * In external mode a value that yields the same path as the data extension makes every later
     * getFilenames call throw.
     */
    public void setMedataFileExtension(String Value) {
        FMedataFileExtension = Value;
    }
}
