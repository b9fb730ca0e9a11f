/*
 * Adds FTP-level behaviour on top of an SSL client: choosing the transfer MODE, converting file
 * names to and from the remote charset, and uploading files under different transfer modes. An
 * upload starts in internalUploadFile, which uses the mode to decide whether to skip, rename or
 * keep existing file times. It then opens the local file through the current file system adapter
 * and passes the stream to internalUploadStream. That method checks the remote size to pick an
 * offset, creates missing remote directories through conditionallyCreateRemoteDirectory, and calls
 * send. Skip and Cancel are TSBBoolean holders shared by these methods and the file-operation
 * callbacks, so a callback can stop the work part way through.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject {

    /**
     * The underlying SSL client; the SRP credential and SSL option accessors below pass straight
     * through to it.
     */
    protected TElSSLClient FClient;

    /**
     * Compared with 2 in setModeZ: only in that state does a MODE change reach the server at once.
     */
    protected short FFTPState;

    /**
     * Read by sendModeRequest; while false, a MODE Z request is never sent and MODE S is used.
     */
    protected boolean FModeZSupported;

    protected boolean FModeZ;

    /**
     * Sent as a single character computed as the value plus 48, so level 6 becomes "MODE Z LEVEL
     * 6".
     */
    protected byte FZCompressionLevel;

    protected boolean FPreserveExistingFileTimes;

    protected TSBFTPSFileNameChangeNeededEvent FOnFileNameChangeNeeded;

    /**
     * Reset at the start of every internalUploadFile call and set to true only when that call
     * skips the upload because the remote and local sizes match.
     */
    protected boolean FOpCriteriaNotMet;

    protected String FRemoteCharset;

    /**
     * Created and freed together with FRemoteEncodingFromLocal in setRemoteCharset; both are null
     * while no remote charset is set.
     */
    protected TPlConverter FRemoteEncodingToLocal;

    protected TPlConverter FRemoteEncodingFromLocal;

    public final void setModeZ(boolean Value) {
        // Changing to the same value does nothing, so no redundant MODE command is sent.
        if (FModeZ != Value) {
            FModeZ = Value;
            // In any other state only the field changes, and the new mode has to be sent later.
            if (FFTPState == 2) {
                sendModeRequest(FModeZ);
            }
        }
    }

    public final void setSRPUsername(String Username) {
        FClient.setSRPUsername(Username);
    }

    public final void setSRPPassword(String Password) {
        FClient.setSRPPassword(Password);
    }

    public final String getSRPUsername() {
        String result = "";
        result = FClient.getSRPUsername();
        return result;
    }

    public final String getSRPPassword() {
        String result = "";
        result = FClient.getSRPPassword();
        return result;
    }

    /**
     * The cast means the options are stored on the SSL base class of FClient.
     */
    public final void setSSLOptions(short Value) {
        ((TElSSLClass) FClient).setOptions(Value);
    }

    public final short getSSLOptions() {
        short result = 0;
        result = ((TElSSLClass) FClient).getOptions();
        return result;
    }

    /*
        This method sends a MODE request to the server.

        MODE S is used unless ModeZ is True and supported by server.
    */
    protected final void sendModeRequest(boolean ModeZ) {
        boolean zok;
        int Code;
        Code = 0;
        // Plain stream mode is used when compression is off or when the server has not been marked
        // as supporting it.
        if (!ModeZ || !FModeZSupported) {
            sendCmd("MODE S", SBSimpleFTPS.OKAccCodes);
        } else {
            zok = false;
            /*
                first, try ZLIB block mode with specific compression level
            */
            String[] nameRef = new String[1];
            system.fpc_initialize_array_unicodestring(nameRef, 0);
            nameRef[0] = "";
            // The concatenation writes into nameRef[0], which acts as a by-reference string
            // holder.
            system.fpc_unicodestr_concat(nameRef, "MODE Z LEVEL ",
                    system.fpc_uchar_to_unicodestr((char) ((FZCompressionLevel & 0xff) + 48)));
            Code = sendCmd(nameRef[0], SBSimpleFTPS.ModeZAccCodes);
            // 0xc8 is 200, the FTP "command okay" reply; any other code leads to one retry without
            // the level parameter.
            if (Code != 0xc8) {
                /*
                server didn't accept the request, fall back
                to MODE Z without a level parameter
                */
                Code = sendCmd("MODE Z", SBSimpleFTPS.OKAccCodes);
                if (Code == 0xc8) {
                    zok = true;
                }
            } else {
                zok = true;
            }
            // This is reached only when both the level form and the plain form got a reply other
            // than 200; the last reply code goes into the exception.
            if (!zok) {
                throw new EElFTPSUnacceptedReplyError("Unsupported MODE Z parameter",
                        Code);
            }
        }
    }

    public final void setRemoteCharset(String Value) {
        int length;
        // A null value is treated like an empty string.
        if (Value == null) {
            length = 0;
        } else {
            length = Value.length();
        }
        // An empty charset frees both converters, so names pass between client and server without
        // conversion.
        if (length <= 0) {
            if (FRemoteEncodingToLocal != null) {
                Object[] holder = new Object[1];
                holder[0] = FRemoteEncodingToLocal;
                // freeAndNil takes the object through a one-element array and returns null in it,
                // which is why the field is reassigned from the holder.
                SBUtils.freeAndNil(holder);
                FRemoteEncodingToLocal = (TPlConverter) holder[0];
            }
            if (FRemoteEncodingFromLocal != null) {
                Object[] holder = new Object[1];
                holder[0] = FRemoteEncodingFromLocal;
                SBUtils.freeAndNil(holder);
                FRemoteEncodingFromLocal = (TPlConverter) holder[0];
            }
        } else {
            // Both converters are always created together, so testing one of them is enough; one
            // always produces "unicode" and the other always consumes it.
            if (FRemoteEncodingToLocal == null) {
                FRemoteEncodingToLocal = new TPlConverter();
                FRemoteEncodingFromLocal = new TPlConverter();
                FRemoteEncodingToLocal.setDstCharsetName("unicode");
                FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
            }
            // Only the remote side of each converter changes, so switching charsets reuses the
            // existing pair.
            FRemoteEncodingToLocal.setSrcCharsetName(Value);
            FRemoteEncodingFromLocal.setDstCharsetName(Value);
        }
        FRemoteCharset = Value;
    }

    /*
        This internal method uploads the data read from the input stream to a
        remote file, creating the remote directory first if needed.

        @param LocalStream An input stream to upload the data from.
        @param RemoteFileName The resulting name of a remote file on a target file system.
        @param Mode The upload mode.
        @param RestartFrom Restart offset. Only valid in "resume" mode.
        @param CalledWithinMultiFileOperation 'True' if internal method is called
         within multiple file operation; 'False' otherwise.
    */
    protected final void internalUploadStream(TElStream LocalStream, String RemoteFileName,
                                              TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation) {
        TSBBoolean Cancel = new TSBBoolean();
        TSBBoolean Skip = new TSBBoolean();
        String DirName;
        long FileSize;
        boolean Process;
        long Offset;
        Process = true;
        Offset = 0;
        // Only modes 1, 2 and 3 look at the remote file; for all other modes Process stays true
        // and the offset stays 0.
        if (Mode.fpcOrdinal() == 1 ||
                Mode.fpcOrdinal() == 2 ||
                Mode.fpcOrdinal() == 3) {
            try {
                FileSize = getFileSize(RemoteFileName);
            } catch (Exception e) {
                // If the handler asks for it, the size lookup error is rethrown; otherwise the
                // remote file is treated as absent (-1) and the upload goes ahead from offset 0.
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
                FileSize = (long) -1;
            }
            if (FileSize != -1) {
                // With mode 1, an existing remote file of any size stops the upload.
                if (Mode.fpcOrdinal() == 1) {
                    Process = false;
                } else if (Mode.fpcOrdinal() == 2) {
                    Offset = RestartFrom;
                    Process = true;
                } else if (Mode.fpcOrdinal() == 3) {
                    // With mode 3, nothing is sent when the local stream is not longer than the
                    // remote file. For example, remote 1000 and local 1500 with RestartFrom -1
                    // gives Offset 1000, so only the last 500 bytes are sent.
                    if (LocalStream.getLength() <= FileSize) {
                        Process = false;
                    } else {
                        Process = true;
                    }
                    if (RestartFrom != -1) {
                        Offset = RestartFrom;
                    } else {
                        Offset = FileSize;
                    }
                    // An explicit RestartFrom beyond the current remote size is rejected:
                    // RestartFrom 1200 against a 1000-byte file raises error 0x1c803.
                    if (FileSize < Offset) {
                        throw new EElFTPSError("Resume offset is too large", 0x1c803);
                    }
                }
            }
        }
        if (Process) {
            /*
            first, create all directories in RemoteFileName path if necessary
            */
            try {
                // A missing parent path is created before the transfer, because the upload would
                // otherwise target a directory that does not exist.
                DirName = SBStrUtils.sbExtractFilePath(RemoteFileName);
                if (!directoryExists(DirName)) {
                    // Both holders are written to false so that the callbacks start from a clean
                    // state.
                    TSBBoolean.assign(false).fpcDeepCopy(Skip);
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    int i;
                    if (DirName == null) {
                        i = 0;
                    } else {
                        i = DirName.length();
                    }
                    // A trailing slash is added when missing, so "pub/docs" becomes "pub/docs/";
                    // empty paths are left as they are.
                    if (i > 0 && !SBStrUtils.stringEndsWith(DirName, "/")) {
                        String[] nameRef = new String[1];
                        system.fpc_initialize_array_unicodestring(nameRef, 0);
                        nameRef[0] = DirName;
                        system.fpc_unicodestr_concat(nameRef, DirName, "/");
                        DirName = nameRef[0];
                    }
                    conditionallyCreateRemoteDirectory(DirName, Skip, Cancel);
                    // Skip ends this file quietly without sending anything.
                    if (TSBBoolean.assign(Skip)) {
                        return;
                    }
                    if (TSBBoolean.assign(Cancel)) {
                        // A single upload just returns on cancel; inside a multi-file operation
                        // the internal exception carries the cancellation up to the caller's loop.
                        if (!CalledWithinMultiFileOperation) {
                            return;
                        } else {
                            throw new EElFTPInternalMultipleFileOperationCancellationException(
                                    "Multi-element operation cancelled (internal)");
                        }
                    }
                }
            } catch (EElFTPInternalMultipleFileOperationCancellationException e) {
                // This catch must stay before the general one so that the cancellation exception
                // is never swallowed by the default handler.
                throw e;
            } catch (Exception e) {
                // Other directory errors are rethrown only when the handler asks for it; otherwise
                // the upload still goes ahead.
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }
            /*
            second, upload the file itself
            */
            long startOffset = Offset;
            boolean append;
            // Only mode 2 asks send to append; every other mode writes starting at the chosen
            // offset.
            if (Mode.fpcOrdinal() == 2) {
                append = true;
            } else {
                append = false;
            }
            send(LocalStream, RemoteFileName, startOffset, -1L, append, Offset);
        }
    }

    /*
        This internal method conditionally creates a directory on a remote FTP file
        system taking current callback settings into account.

        @param RemotePath The remote directory path to create.
    */
    protected final void conditionallyCreateRemoteDirectory(String RemotePath,
                                                            TSBBoolean Skip, TSBBoolean Cancel) {
        String LastErrMsg;
        int LastErrCode;
        boolean Success;
        LastErrMsg = "";
        TSBBoolean.assign(false).fpcDeepCopy(Skip);
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        Success = false;
        LastErrCode = -1;
        // The callback runs before anything is created and may set Skip or Cancel, which stops the
        // creation.
        doFileOperation(TSBFtpFileOperation.ffoMakeDir, RemotePath, "",
                Skip, Cancel);
        if (!TSBBoolean.or(Cancel, Skip)) {
            try {
                // createCompletePath receives the whole path, not only its last segment.
                createCompletePath(RemotePath);
                Success = true;
            } catch (Exception e) {
                // Error-handling mode 1 always rethrows; otherwise the handler decides, and a
                // swallowed error is recorded for the result callback.
                if (getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
                LastErrMsg = e.getMessage();
                // The code stays -1 unless the exception carries an SBB error code.
                if (e instanceof EObnoRixError) {
                    LastErrCode = ((EObnoRixError) e).getErrorCode();
                }
            }
            // The result callback is always called once after an attempt, with code 0 on success,
            // and it may still set Cancel.
            if (!Success) {
                doFileOperationResult(TSBFtpFileOperation.ffoMakeDir, RemotePath,
                        "", LastErrCode, LastErrMsg, Cancel);
            } else {
                doFileOperationResult(TSBFtpFileOperation.ffoMakeDir, RemotePath,
                        "", 0, "", Cancel);
            }
        }
    }

    /*
        This internal method conditionally creates a directory on a local file
        system taking current callback settings into account.

        @param LocalPath The local directory path to create.
    */
    protected final void conditionallyCreateLocalDirectory(String LocalPath,
                                                           TElCustomFileSystemAdapter FSAdapter, TSBBoolean Skip, TSBBoolean Cancel) {
        String LastErrMsg;
        int LastErrCode;
        boolean Success;
        LastErrMsg = "";
        TSBBoolean.assign(false).fpcDeepCopy(Skip);
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        Success = false;
        LastErrCode = -1;
        // Works like the remote variant, but the path is passed in the local slot and the
        // directory is made through the given adapter.
        doFileOperation(TSBFtpFileOperation.ffoMakeDir, "", LocalPath,
                Skip, Cancel);
        if (!TSBBoolean.or(Cancel, Skip)) {
            try {
                FSAdapter.directoryMake(LocalPath);
                Success = true;
            } catch (Exception e) {
                // Error-handling mode 1 always rethrows; otherwise the handler decides, and a
                // swallowed error is recorded for the result callback.
                if (getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
                LastErrMsg = e.getMessage();
                if (e instanceof EObnoRixError) {
                    LastErrCode = ((EObnoRixError) e).getErrorCode();
                }
            }
            // The result callback is always called once after an attempt, with code 0 on success,
            // and it may still set Cancel.
            if (!Success) {
                doFileOperationResult(TSBFtpFileOperation.ffoMakeDir, "", LocalPath,
                        LastErrCode, LastErrMsg, Cancel);
            } else {
                doFileOperationResult(TSBFtpFileOperation.ffoMakeDir, "", LocalPath,
                        0, "", Cancel);
            }
        }
    }

    /*
        This internal method uploads a local file to a remote file, taking the
        upload mode into account.

        @param LocalFileName Filesystem name (in terms of FSAdapter) of local file
                              that has to be uploaded.
        @param RemoteFileName The resulting name of a remote file on a target file
         system.
        @param Mode The upload mode.
        @param RestartFrom Restart offset. Only valid in "resume" mode.
        @param CalledWithinMultiFileOperation 'True' if internal method is called
         within multiple file operation; 'False' otherwise.
    */
    protected final void internalUploadFile(String LocalFileName, String RemoteFileName,
                                            TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation) {
        TSBBoolean Force = new TSBBoolean();
        String NewFileName;
        TElStream Stream;
        int code;
        TElVFSOutputFileStream OutFS;
        TElVFSEntryInformation EntryInfo;
        long LocalSize;
        long RemoteSize;
        Date NowTime;
        Date OldMTime;
        boolean SaveOldFileTimes;
        boolean SetNewName;
        TElCustomFileSystemAdapter FSAdapter;
        code = 0;
        Stream = null;
        OutFS = null;
        EntryInfo = null;
        LocalSize = 0;
        RemoteSize = 0;
        NowTime = null;
        OldMTime = null;
        FSAdapter = currentFSAdapter();
        // Cleared here so that it only reflects the outcome of this call.
        FOpCriteriaNotMet = false;
        SaveOldFileTimes = false;
        /*
        skip the upload if the remote file already has the size of the local file
        */
        if (Mode.fpcOrdinal() == 4 &&
                fileExists(RemoteFileName) &&
                FSAdapter.fileExists(LocalFileName)) {
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                // File type ordinal 1 is the only one accepted; any other existing entry raises
                // error 0x1c801 before sizes are compared.
                if (EntryInfo.getFileType().fpcOrdinal() != 1) {
                    throw new EElFTPSError("Source entry exists and is not a file - can not read",
                            0x1c801);
                }
                LocalSize = EntryInfo.getSize();
                RemoteSize = getFileSize(RemoteFileName);
                // Equal sizes mark the operation as skipped; code is only a local flag for
                // returning after EntryInfo has been freed.
                if (RemoteSize == LocalSize) {
                    FOpCriteriaNotMet = true;
                    code = 2;
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = EntryInfo;
                SBUtils.freeAndNil(holder);
                EntryInfo = (TElVFSEntryInformation) holder[0];
            }
            if (code != 0) {
                return;
            }
        }
        NewFileName = RemoteFileName;
        // With mode 5 and an existing target, the upload goes to another name chosen through
        // FOnFileNameChangeNeeded.
        if (Mode.fpcOrdinal() == 5 && fileExists(NewFileName)) {
            SetNewName = false;
            // Without an assigned handler, SetNewName stays false and the upload is skipped.
            if (((TSBFTPSFileNameChangeNeededEvent) FOnFileNameChangeNeeded).method.code != null) {
                do {
                    TSBFTPSFileNameChangeNeededEvent event = (TSBFTPSFileNameChangeNeededEvent)
                            FOnFileNameChangeNeeded;
                    String[] nameRef = new String[1];
                    system.fpc_initialize_array_unicodestring(nameRef, 0);
                    nameRef[0] = NewFileName;
                    // The handler gets the current name and may replace it and set Force; the loop
                    // repeats until a name is free or forced.
                    event.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    int nameLength;
                    if (NewFileName == null) {
                        nameLength = 0;
                    } else {
                        nameLength = NewFileName.length();
                    }
                    // An empty name from the handler ends the loop with SetNewName false, which
                    // skips the upload.
                    if (nameLength == 0) {
                        break;
                    }
                    boolean canUse;
                    if (!fileExists(NewFileName)) {
                        canUse = true;
                    } else {
                        canUse = false;
                    }
                    if (TSBBoolean.or(canUse, Force)) {
                        SetNewName = true;
                    }
                } while (!SetNewName);
            }
            if (!SetNewName) {
                return;
            }
        } else if (Mode.fpcOrdinal() == 6 && fileExists(NewFileName)) {
            SetNewName = false;
            if (((TSBFTPSFileNameChangeNeededEvent) FOnFileNameChangeNeeded).method.code != null) {
                do {
                    TSBFTPSFileNameChangeNeededEvent event = (TSBFTPSFileNameChangeNeededEvent)
                            FOnFileNameChangeNeeded;
                    String[] nameRef = new String[1];
                    system.fpc_initialize_array_unicodestring(nameRef, 0);
                    nameRef[0] = NewFileName;
                    event.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    int nameLength;
                    if (NewFileName == null) {
                        nameLength = 0;
                    } else {
                        nameLength = NewFileName.length();
                    }
                    if (nameLength == 0) {
                        break;
                    }
                    boolean canUse;
                    if (!fileExists(NewFileName)) {
                        canUse = true;
                    } else {
                        canUse = false;
                    }
                    if (TSBBoolean.or(canUse, Force)) {
                        SetNewName = true;
                    }
                } while (!SetNewName);
                int nameLength;
                if (NewFileName == null) {
                    nameLength = 0;
                } else {
                    nameLength = NewFileName.length();
                }
                // When the chosen name differs from the original, the existing file is renamed to
                // it, first deleting a file with that name when Force is set. The upload then
                // still goes to the original name.
                if (nameLength != 0) {
                    /*
                    move the existing remote file to the new name and upload to the original one
                    */
                    if (system.fpc_unicodestr_compare_equal(RemoteFileName, NewFileName) != 0) {
                        if (TSBBoolean.and(Force, fileExists(NewFileName))) {
                            delete(NewFileName);
                        }
                        rename(RemoteFileName, NewFileName);
                    }
                    NewFileName = RemoteFileName;
                }
            }
            // This also covers a missing handler and a cancelled (empty) name, so mode 6 never
            // overwrites without a name to move the old file to.
            if (!SetNewName) {
                return;
            }
        }
        /*
        now, get output file stream
        */
        OutFS = new TElVFSOutputFileStream();
        /*
        remember the existing remote modification time if it has to be preserved
        */
        if (fileExists(NewFileName) && FPreserveExistingFileTimes) {
            NowTime = SBUtils.dateTimeNow();
            OldMTime = getFileTime(NewFileName);
            if (SBUtils.dateTimeBefore(OldMTime, NowTime)) {
                SaveOldFileTimes = true;
            }
        }
        // The local file is opened with deny-write sharing, so other writers are blocked during
        // the upload.
        code = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite,
                OutFS);
        Stream = OutFS.Stream;
        if (code != 0) {
            SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, code, LocalFileName
            );
        }
        try {
            // Mode is passed on unchanged, so the size and offset rules in internalUploadStream
            // still apply to the final name.
            internalUploadStream(Stream, NewFileName, Mode, RestartFrom, CalledWithinMultiFileOperation
            );
        } finally {
            // The local stream is freed even when the upload throws.
            Object[] holder = new Object[1];
            holder[0] = Stream;
            SBUtils.freeAndNil(holder);
            Stream = (TElStream) holder[0];
        }
        /*
        restore old time on the file
        */
        if (SaveOldFileTimes) {
            setFileTime(NewFileName, OldMTime);
        }
    }
}
