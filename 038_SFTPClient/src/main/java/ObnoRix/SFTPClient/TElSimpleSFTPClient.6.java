package ObnoRix.SFTPClient;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSFileTimes;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TSBSftpFileNameChangeNeededEvent;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
    /**
     * Reset to 0 at the start of each transfer and set to 120837 when a transfer is skipped for an
     * existing or equal-size target. Other early returns leave it 0.
     */
    protected int FErrorCode;
    protected boolean FAdjustFileTimes;
    protected boolean FPreserveExistingFileTimes;
    protected boolean FDeleteFailedDownloads;
    protected TSBSftpFileNameChangeNeededEvent FOnFileNameChangeNeeded;

    /* TElSimpleSFTPClient.InternalDownloadFile */
    protected final void internalDownloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation)
    {
        // Downloads one remote file to LocalFileName through the current file system adapter.
        // Failures throw, while skips return early.
        String NewFileName = "";
        TElStream Stream = null;
        boolean SetNewName = false;
        boolean NewFileCreated = false;
        long Received = 0L;
        boolean SaveOldFileTimes = false;
        TElVFSFileTimes OldTimes = new TElVFSFileTimes();
        int errcode = 0;
        TElSftpFileAttributes Attrs = null;
        String DestFolder = "";
        TSBBoolean Force = new TSBBoolean();
        TSBBoolean Skip = new TSBBoolean();
        TSBBoolean Cancel = new TSBBoolean();
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        TElVFSEntryInformation EntryInfo = null;
        long LocalSize = 0L;
        long RemoteSize = 0L;
        TElVFSOutputFileStream SRef = null;
        SaveOldFileTimes = false;
        FErrorCode = 0;
        // Mode ordinal 1 refuses an existing local file. This check and the equal-size check below
        // return with FErrorCode 120837 rather than throwing, so callers must read FErrorCode to
        // tell a skip from a completed transfer.
        if (Mode.fpcOrdinal() == 1 && FSAdapter.fileExists(LocalFileName))
        {
            FErrorCode = 120837;
            return;
        }
        // Only sizes are compared, so files of equal length count as already downloaded whatever
        // their content.
        if (Mode.fpcOrdinal() == 4 && FSAdapter.fileExists(LocalFileName) && this.fileExists(RemoteFileName))
        {
            //checking sizes to determine if download is needed at all
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                if (EntryInfo.getFileType().fpcOrdinal() != 1)
                    throw new EElSimpleSFTPClientError("Destination entry exists and is not a file - can not override", 120836);
                LocalSize = EntryInfo.getSize();
                RemoteSize = this.getFileSize(RemoteFileName);
                if (RemoteSize == LocalSize)
                {
                    FErrorCode = 120837;
                    return;
                }
            } finally {
                // This also runs on the early return and when the type check throws, so EntryInfo
                // is always released.
                Object[] ref = new Object[] { EntryInfo };
                SBUtils.freeAndNil(ref);
                EntryInfo = (TElVFSEntryInformation) ref[0];
            }
        }
        //ensuring if destination folder exists
        DestFolder = SBStrUtils.sbExtractFilePath(SBStrUtils.expandFileName(LocalFileName));
        if (!FSAdapter.directoryExists(DestFolder))
        {
            // Skip and Cancel are in/out flags, so they are cleared before the call. Skip is
            // checked first and wins when both are set.
            TSBBoolean.assign(false).fpcDeepCopy(Skip);
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            conditionallyCreateLocalDirectory(DestFolder, FSAdapter, Skip, Cancel);
            if (TSBBoolean.assign(Skip))
                return;
            if (TSBBoolean.assign(Cancel))
            {
                // A single transfer just stops. Inside a multi-file operation, the internal
                // exception carries the cancellation to the enclosing operation.
                if (!CalledWithinMultiFileOperation)
                    return;
                else
                    throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
            }
        }
        // checking whether the local file name is already taken
        NewFileName = LocalFileName;

        // Mode 6 asks the handler again and again until it returns an unused name, sets Force, or
        // returns an empty name. An empty name, or no handler assigned, leaves SetNewName false
        // and the download is skipped without error.
        if (Mode.fpcOrdinal() == 6 && FSAdapter.fileExists(NewFileName))
        {
            SetNewName = false;
            TSBBoolean.assign(false).fpcDeepCopy(Force);
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
                if (NewFileName != null && NewFileName.length() != 0)
                {
                    // the existing local file is moved to the new name, the download goes to the original name
                    if (system.fpc_unicodestr_compare_equal(LocalFileName, NewFileName) != 0)
                    {
                        if (TSBBoolean.and(Force, FSAdapter.fileExists(NewFileName)))
                        {
                            FSAdapter.fileDelete(NewFileName);
                        }
                        // With Force and an existing target, that target was deleted just above,
                        // so the move has a free name.
                        FSAdapter.fileMove(LocalFileName, NewFileName);
                    }
                    // After the old file is moved aside, the download always targets the original
                    // LocalFileName. If the same name comes back under Force, nothing is moved and
                    // the original is overwritten.
                    NewFileName = LocalFileName;
                }
            }
            if (!SetNewName)
                return;
        }
        else if (Mode.fpcOrdinal() == 5 && FSAdapter.fileExists(NewFileName))
        {
            SetNewName = false;
            TSBBoolean.assign(false).fpcDeepCopy(Force);
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
            }
            if (!SetNewName)
                return;
        }
        NewFileCreated = false;
        //creating destination stream
        SRef = new TElVFSOutputFileStream();
        // Local times are read before the stream is opened, since writing changes them. If reading
        // fails, SaveOldFileTimes stays false and the remote times are applied instead when
        // FAdjustFileTimes is set.
        if (FSAdapter.fileExists(NewFileName) && FPreserveExistingFileTimes)
        {
            errcode = FSAdapter.fileGetTimes(NewFileName, OldTimes);
            if (errcode == 0)
                SaveOldFileTimes = true;
        }
        // the file is written anew unless an existing one is appended to or resumed
        if ((Mode.fpcOrdinal() != 2 && Mode.fpcOrdinal() != 3) || !FSAdapter.fileExists(NewFileName))
        {
            errcode = FSAdapter.getFileStream(NewFileName, 4, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
            NewFileCreated = true;
        }
        else if (Mode.fpcOrdinal() == 3)
        {
            errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
            // RestartFrom of -1 asks for no fixed offset. Any other value needs the existing local
            // file to be at least that long, so resuming from 500 over a 300-byte file throws
            // 120833. The stream is freed here because the try/finally below has not been entered
            // yet.
            if ((RestartFrom != -1) && !(FSAdapter.fileGetSize(Stream) >= RestartFrom))
            {
                Object[] ref = new Object[] { Stream };
                SBUtils.freeAndNil(ref);
                Stream = (TElStream) ref[0];
                throw new EElSimpleSFTPClientError("Resume offset is too large", 120833);
            }
        }
        else if (Mode.fpcOrdinal() == 2)
        {
            errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
        }
        else
            return;
        Received = -1L;
        try
        {
            try
            {
                this.downloadStream(RemoteFileName, Stream, Mode, RestartFrom);
            }
            finally
            {
                // The position is taken before the stream is freed. For append or resume it
                // includes the bytes already in the file.
                Received = Stream.getPosition();
                Object[] ref = new Object[] { Stream };
                SBUtils.freeAndNil(ref);
                Stream = (TElStream) ref[0];
            }
        }
        catch (Exception Err)
        {
            // removing the newly created file if nothing was received
            if (NewFileCreated && FDeleteFailedDownloads && Received == 0)
            {
                // Only a file this call created, and that got no bytes, is removed. Received stays
                // -1 if reading the position throws, and appended or partly filled files are kept.
                FSAdapter.fileDelete(NewFileName);
            }
            throw Err;
        }
        // Preserved local times take precedence over FAdjustFileTimes.
        if (!SaveOldFileTimes)
        {
            // copying the remote file times to the local file
            if (FAdjustFileTimes)
            {
                Attrs = new TElSftpFileAttributes();
                try
                {
                    Attrs.setIncludedAttributes(448);
                    this.requestAttributes(RemoteFileName, true, Attrs);
                    // These checks run after the data is written, so the downloaded file stays on
                    // disk when they throw. A zero ctime is replaced by the mtime, e.g. ctime 0
                    // and mtime 1000 give both 1000.
                    if ((Attrs.getMTimeCardinal()) == 0 || (Attrs.getATimeCardinal()) == 0)
                        throw new EElSimpleSFTPClientError("Failed to read file attributes");
                    if ((Attrs.getCTimeCardinal()) == 0)
                        Attrs.setCTimeCardinal(Attrs.getMTimeCardinal());
                    errcode = FSAdapter.fileSetTimes(NewFileName, Attrs.getCTime(), Attrs.getMTime(), Attrs.getATime());
                    if (errcode != 0)
                    {
                        throw new EElSimpleSFTPClientError("Failed to write file attributes", 120834);
                    }
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }
        else
        {
            errcode = FSAdapter.fileSetTimes(NewFileName, OldTimes.CreationTime, OldTimes.ModificationTime, OldTimes.LastAccessTime);
            if (errcode != 0)
            {
                throw new EElSimpleSFTPClientError("Failed to write file attributes", 120834);
            }
        }
    }

    /* TElSimpleSFTPClient.InternalUploadFile */
    protected final void internalUploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation)
    {
        // Uploads one local file to RemoteFileName. It follows the same mode, rename-handler and
        // file-time rules as the download, applied to the server side.
        TElStream Stream = null;
        boolean SetNewName = false;
        Date TC = null;
        Date TA = null;
        Date TM = null;
        Date OldCTime = null;
        Date OldMTime = null;
        Date OldATime = null;
        boolean SaveOldFileTimes = false;
        TElSftpFileAttributes Attrs = null;
        int i = 0;
        TElVFSOutputFileStream SRef = null;
        TElVFSFileTimes TmRef = null;
        String NewFileName = "";
        TSBBoolean Force = new TSBBoolean();
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        TElVFSEntryInformation EntryInfo = null;
        long LocalSize = 0L;
        long RemoteSize = 0L;
        SRef = new TElVFSOutputFileStream();
        TmRef = new TElVFSFileTimes();
        SaveOldFileTimes = false;
        FErrorCode = 0;
        // Unlike the download path, mode ordinal 1 gets no check here and is passed on to
        // internalUploadStream. Equal sizes skip with FErrorCode 120837.
        if (Mode.fpcOrdinal() == 4 && this.fileExists(RemoteFileName) && FSAdapter.fileExists(LocalFileName))
        {
            //checking sizes to determine if uploading is needed at all
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                if (EntryInfo.getFileType().fpcOrdinal() != 1)
                    throw new EElSimpleSFTPClientError("Source entry exists and is not a file - can not read", 120835);
                LocalSize = EntryInfo.getSize();
                RemoteSize = this.getFileSize(RemoteFileName);
                if (RemoteSize == LocalSize)
                {
                    FErrorCode = 120837;
                    return;
                }
            } finally {
                Object[] ref = new Object[] { EntryInfo };
                SBUtils.freeAndNil(ref);
                EntryInfo = (TElVFSEntryInformation) ref[0];
            }
        }
        // checking whether the remote file name is already taken
        NewFileName = RemoteFileName;
        // In mode 6 the existing remote file is renamed to the handler's name and the upload goes
        // to RemoteFileName. An empty name or no handler skips the upload without error.
        if (Mode.fpcOrdinal() == 6 && this.fileExists(NewFileName))
        {
            SetNewName = false;
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!this.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
                if (NewFileName != null && NewFileName.length() != 0)
                {
                    // the existing remote file is moved to the new name, the upload goes to the original name
                    if (system.fpc_unicodestr_compare_equal(RemoteFileName, NewFileName) != 0)
                    {
                        if (TSBBoolean.and(Force, this.fileExists(NewFileName)))
                        {
                            // With Force, an existing file at the new name is removed first so
                            // renameFile has a free target.
                            this.removeFile(NewFileName);
                        }
                        this.renameFile(RemoteFileName, NewFileName);
                    }
                    NewFileName = RemoteFileName;
                }
            }
            if (!SetNewName)
                return;
        }
        else if (Mode.fpcOrdinal() == 5 && this.fileExists(NewFileName))
        {
            SetNewName = false;
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!this.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
            }
            if (!SetNewName)
                return;
        }
        // Preserving File Times
        if (FPreserveExistingFileTimes)
        {
            if (this.fileExists(NewFileName))
            {
                Attrs = new TElSftpFileAttributes();
                try
                {
                    Attrs.setIncludedAttributes(448);
                    this.requestAttributes(NewFileName, true, Attrs);
                    OldCTime = Attrs.getCTime();
                    OldMTime = Attrs.getMTime();
                    OldATime = Attrs.getATime();
                    SaveOldFileTimes = true;
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }

        // creating a file stream
        i = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, SRef);
        Stream = SRef.Stream;
        if (i != 0)
        {
            SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, i, LocalFileName);
        }
        try
        {
            // CalledWithinMultiFileOperation is forwarded, so cancellation inside the stream
            // upload follows this call's context.
            this.internalUploadStream(Stream, NewFileName, Mode, RestartFrom, CalledWithinMultiFileOperation);
        }
        finally
        {
            Object[] ref = new Object[] { Stream };
            SBUtils.freeAndNil(ref);
            Stream = (TElStream) ref[0];
        }
        if (!SaveOldFileTimes)
        {
            if (FAdjustFileTimes)
            {
                // Times are copied out before the error check and are discarded by the throw on
                // failure.
                i = FSAdapter.fileGetTimes(LocalFileName, TmRef);
                TC = TmRef.CreationTime;
                TM = TmRef.ModificationTime;
                TA = TmRef.LastAccessTime;
                if (i != 0)
                    throw new EElSimpleSFTPClientError("Failed to read file attributes");
                Attrs = new TElSftpFileAttributes();
                try
                {
                    Attrs.setIncludedAttributes(448);
                    // Unix seconds are narrowed to int, keeping the low 32 bits, so 4294967296
                    // becomes 0.
                    Attrs.setATimeCardinal((int) SBUtils.dateTimeToUnixTime(TA));
                    Attrs.setMTimeCardinal((int) SBUtils.dateTimeToUnixTime(TM));
                    Attrs.setCTimeCardinal((int) SBUtils.dateTimeToUnixTime(TC));
                    this.setAttributes(NewFileName, Attrs);
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }
        else
        {
            // The old remote times are written back, overriding whatever the upload left on the
            // server.
            Attrs = new TElSftpFileAttributes();
            try
            {
                Attrs.setIncludedAttributes(448);
                Attrs.setATimeCardinal((int) SBUtils.dateTimeToUnixTime(OldATime));
                Attrs.setMTimeCardinal((int) SBUtils.dateTimeToUnixTime(OldMTime));
                Attrs.setCTimeCardinal((int) SBUtils.dateTimeToUnixTime(OldCTime));
                this.setAttributes(NewFileName, Attrs);
            }
            finally
            {
                Object[] ref = new Object[] { Attrs };
                SBUtils.freeAndNil(ref);
                Attrs = (TElSftpFileAttributes) ref[0];
            }
        }
    }

}
