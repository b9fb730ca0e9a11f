/*
 * Downloads a remote file into a local file-system adapter over an FTPS session, and forwards
 * cipher-suite and compression settings to the wrapped SSL client. The download routine first
 * checks the transfer mode against the existing local file and may skip. It then makes sure the
 * destination folder exists, optionally asks a handler for a different file name, and opens a
 * local stream in a mode-dependent way. Next it streams the remote data into it and finally
 * restores the saved file times. FOpCriteriaNotMet is reset on every call and reports whether the
 * mode's precondition caused the skip.
 */
package ObnoRix.FTPSClient;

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
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;

public class TElSimpleFTPSClient extends TSBBaseObject {
    /**
     * SSL engine that owns the cipher and compression settings; the accessors below only read and
     * write through it and keep no copy.
     */
    protected TElSSLClient FClient;
    /**
     * When set, the times of a file that is overwritten are read before the download and written
     * back afterwards.
     */
    protected boolean FPreserveExistingFileTimes;
    /**
     * Handler asked for a replacement local name under the two renaming modes (ordinals 5 and 6).
     */
    protected TSBFTPSFileNameChangeNeededEvent FOnFileNameChangeNeeded;
    /**
     * When set, a newly created local file is removed if the transfer fails before any byte was
     * written.
     */
    protected boolean FDeleteFailedDownloads;
    /**
     * True after the last download returned early only because mode ordinal 1 or 4 found nothing
     * to do.
     */
    protected boolean FOpCriteriaNotMet;

    /**
     * <p>Returns True, if given cipher suite is enabled for usage (client hello), False otherwise.</p>
     *
     * @param Index The number of cipher.
     */
    public final boolean getCipherSuite(short Index) {
        // FClient is used through its TElSSLClass API, so every accessor here reflects the live
        // session settings.
        boolean __try_result = ((TElSSLClass) FClient).getCipherSuite(Index);
        return __try_result;
    }

    /**
     * <p>Enables or disables the given cipher suite for usage (client hello).</p>
     *
     * @param Index The number of cipher.
     * @param Value Enabling flag.
     */
    public final void setCipherSuite(short Index, boolean Value) {
        ((TElSSLClass) FClient).setCipherSuite(Index, Value);
    }

    /**
     * <p>Returns the cipher suite priority.</p>
     *
     * @param Index The number of cipher.
     */
    public final int getCipherSuitePriority(short Index) {
        int __try_result = ((TElSSLClass) FClient).getCipherSuitePriority(Index);
        return __try_result;
    }

    /**
     * <p>Sets the cipher suite priority.</p>
     *
     * @param Index The number of cipher.
     * @param Value The priority value.
     */
    public final void setCipherSuitePriority(short Index, int Value) {
        ((TElSSLClass) FClient).setCipherSuitePriority(Index, Value);
    }

    /**
     * <p>Allows to check which compression
     * 					algorithms are enabled for usage</p>
     *
     * @param Index Index of the compression algorithm
     */
    public final boolean getCompressionAlgorithm(short Index) {
        boolean __try_result = ((TElSSLClass) FClient).getCompressionAlgorithm(Index);
        return __try_result;
    }

    /**
     * <p>Set compression algorithm
     * 					state</p>
     *
     * @param Index Index of the compression algorithm
     * @param Value Set to <b>True</b> to enable specified compression
     * 					algorithm or to <b>False</b> to disable it
     */
    public final void setCompressionAlgorithm(short Index, boolean Value) {
        ((TElSSLClass) FClient).setCompressionAlgorithm(Index, Value);
    }

    /**
     * RestartFrom of -1 means no resume offset. CalledWithinMultiFileOperation turns a user cancel
     * into an exception so it leaves this call instead of being a silent return.
     */
    protected final void internalDownloadFile(String RemoteFileName,
            String LocalFileName, final TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation) {
        TSBBoolean Skip = new TSBBoolean();
        TSBBoolean Cancel = new TSBBoolean();
        TSBBoolean Force = new TSBBoolean();
        String DestFolder = "";
        String NewFileName = "";
        TElStream Stream = null;
        int errcode;
        long LocalSize;
        long RemoteSize;
        TElVFSEntryInformation EntryInfo = null;
        boolean NewFileCreated;
        long Received;
        TElVFSFileTimes OldTimes = null;
        boolean SaveOldFileTimes;
        boolean SetNewName;
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        // Reset first so a stale true from an earlier call never leaks into this result.
        FOpCriteriaNotMet = false;
        NewFileCreated = false;
        SaveOldFileTimes = false;
        // Mode ordinal 1 never touches an existing local file.
        if (Mode.fpcOrdinal() == 1 && FSAdapter.fileExists(LocalFileName)) {
            FOpCriteriaNotMet = true;
            return;
        }
        // skip the download when local and remote files already have the same size
        if (Mode.fpcOrdinal() == 4 && FSAdapter.fileExists(LocalFileName) && fileExists(RemoteFileName)) {
            // Example: local 1000 bytes and remote 1000 bytes gives a skip. Remote 1200 bytes goes
            // on to a full download.
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                // Any entry type other than ordinal 1 (a directory, for instance) can't be
                // compared or overwritten, so the call fails with 116738.
                if (EntryInfo.getFileType().fpcOrdinal() != 1) {
                    throw new EElFTPSError("Destination entry exists and is not a file - can not override", 116738);
                }
                LocalSize = EntryInfo.getSize();
                RemoteSize = getFileSize(RemoteFileName);
                if (RemoteSize == LocalSize) {
                    FOpCriteriaNotMet = true;
                    return;
                }
            } finally {
                // The one-element array lets freeAndNil clear the variable, because Java can't
                // pass it by reference.
                Object[] EntryInfoRef = new Object[] { EntryInfo };
                SBUtils.freeAndNil(EntryInfoRef);
                EntryInfo = (TElVFSEntryInformation)EntryInfoRef[0];
            }
        }
        // check destination directory
        DestFolder = SBStrUtils.sbExtractFilePath(SBStrUtils.expandFileName(LocalFileName));
        if (!FSAdapter.directoryExists(DestFolder)) {
            // Both flags are cleared before the callback, so only what the helper sets decides
            // skip or cancel.
            TSBBoolean.assign(false).fpcDeepCopy(Skip);
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            conditionallyCreateLocalDirectory(DestFolder, FSAdapter, Skip, Cancel);
            // A skip only ends this file and raises no error.
            if (TSBBoolean.assign(Skip)) {
                return;
            }
            if (TSBBoolean.assign(Cancel)) {
                if (CalledWithinMultiFileOperation == true) {
                    throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                }
                return;
            }
        }
        NewFileName = LocalFileName;
        if (Mode.fpcOrdinal() == 6 && FSAdapter.fileExists(NewFileName)) 
        {
            // ask the handler for a new name, move the existing local file there and download into the original name
            SetNewName = false;
            // Without an assigned handler SetNewName stays false and the download is dropped.
            if (FOnFileNameChangeNeeded.method.code != null) {
                do {
                    String[] NameRef = new String[] { NewFileName };
                    // The handler may change the name and set Force. The loop repeats until it
                    // returns a free name, a forced name, or an empty name.
                    FOnFileNameChangeNeeded.invoke(this, NameRef, Force);
                    NewFileName = NameRef[0];
                    // An empty or null name means the handler declined, which ends the whole
                    // download.
                    if (NewFileName == null || NewFileName.length() == 0) {
                        break;
                    }
                    // A name is accepted if no file exists there, or if the handler forced it.
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force) == true) {
                        SetNewName = true;
                    }
                } while (!SetNewName);
                if (NewFileName != null && NewFileName.length() > 0) {
                    if (!java.util.Objects.equals(LocalFileName, NewFileName)) {
                        // A forced target that already exists is deleted first, so the old local
                        // file can be moved onto that name.
                        if (TSBBoolean.and(Force, FSAdapter.fileExists(NewFileName))) {
                            FSAdapter.fileDelete(NewFileName);
                        }
                        FSAdapter.fileMove(LocalFileName, NewFileName);
                    }
                    // The existing content now lives under the new name, and the download goes to
                    // the original path.
                    NewFileName = LocalFileName;
                }
            }
            if (!SetNewName) {
                return;
            }
        } else if (Mode.fpcOrdinal() == 5 && FSAdapter.fileExists(NewFileName)) {
            // ask the handler for a new name to download into
            SetNewName = false;
            if (FOnFileNameChangeNeeded.method.code != null) {
                do {
                    String[] NameRef = new String[] { NewFileName };
                    FOnFileNameChangeNeeded.invoke(this, NameRef, Force);
                    NewFileName = NameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0) {
                        break;
                    }
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force) == true) {
                        SetNewName = true;
                    }
                } while (!SetNewName);
            }
            if (!SetNewName) {
                return;
            }
        }
        TElVFSOutputFileStream OutFS = new TElVFSOutputFileStream();
        // Times are read before the stream is opened, while the old file is still intact.
        if (FSAdapter.fileExists(NewFileName) && FPreserveExistingFileTimes) {
            errcode = FSAdapter.fileGetTimes(NewFileName, OldTimes);
            if (errcode == 0) {
                SaveOldFileTimes = true;
            }
        }
        // now open the file stream
        if ((Mode.fpcOrdinal() < 2 || Mode.fpcOrdinal() > 3) || !FSAdapter.fileExists(NewFileName)) {
            errcode = FSAdapter.getFileStream(NewFileName, 4, TSBFileShareMode.ssmDenyWrite, OutFS);
            Stream = OutFS.Stream;
            if (errcode != 0) {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
            NewFileCreated = true;
        } else {
            if (Mode.fpcOrdinal() == 2) {
                errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, OutFS);
                Stream = OutFS.Stream;
                if (errcode != 0) {
                    SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
                }
            } else if (Mode.fpcOrdinal() == 3) {
                errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, OutFS);
                Stream = OutFS.Stream;
                if (errcode != 0) {
                    SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
                }
                // the local file must be at least RestartFrom bytes long
                if (RestartFrom != -1 && FSAdapter.fileGetSize(Stream) < RestartFrom) {
                    Object[] StreamRef = new Object[] { Stream };
                    SBUtils.freeAndNil(StreamRef);
                    Stream = (TElStream)StreamRef[0];
                    throw new EElFTPSError("Resume offset is too large", 116739);
                }
            } else
            {
                return;
            }
        }
        Received = -1;
        {
            try {
                try {
                    downloadStream(RemoteFileName, Stream, Mode, RestartFrom);
                } finally {
                    // The position is read before the stream is freed, so the catch below knows
                    // how much was written even if downloadStream threw.
                    Received = Stream.getPosition();
                    Object[] StreamRef = new Object[] { Stream };
                    SBUtils.freeAndNil(StreamRef);
                    Stream = (TElStream)StreamRef[0];
                }
            } catch (Exception E) {
                // Only an empty file this call created is removed. Partial data and files that
                // already existed are kept.
                if (NewFileCreated && (FDeleteFailedDownloads && Received == 0)) {
                    FSAdapter.fileDelete(NewFileName);
                }
                throw E;
            }
        }
        if (SaveOldFileTimes) {
            // Writes back the times captured earlier, so an overwritten file keeps its previous
            // timestamps. A non-zero code fails with 116741.
            errcode = FSAdapter.fileSetTimes(NewFileName, OldTimes.CreationTime, OldTimes.ModificationTime, OldTimes.LastAccessTime);
            if (errcode != 0) {
                throw new EElFTPSError("Failed to write file attributes", 116741);
            }
        }
    }

}
