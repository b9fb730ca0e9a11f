package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSFTPServerBlockEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCloseHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteDataEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateHardLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerExtendedRequestEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindCloseEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindFirstEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindNextEvent;
import ObnoRix.SFTPCommon.TElSFTPServerOpenFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReceiveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRemoveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRenameFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAbsolutePathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashByHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestHomeDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestStatVFSEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReturnPathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendVendorIDEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerTextSeekEvent;
import ObnoRix.SFTPCommon.TElSFTPServerUnblockEvent;
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SSHCommon.SBSSHCommon;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPServer extends TSBBaseObject {
    TSBSftpErrorEvent FOnError;
    protected byte[] FInBuffer;
    protected byte[] FOutBuffer;
    protected TElSharedResource FSharedResource;
    protected int FInBufferIndex;
    protected boolean FActive;
    protected boolean FVersionSelect;
    protected boolean FFTranslationControl;
    protected TElSftpSupportedExtension FSupported;
    protected byte[] FNewLineConvention;
    protected String FFilenameCharset;
    protected String FNegotiatedCharset;
    protected boolean FFilenameTranslation;
    protected TNotifyEvent FOnClose;
    protected short FVersion;
    protected short FVersions;
    protected TElSftpVendorIDExtension FClientVendorID;
    protected TElSFTPServerBlockEvent FOnBlock;
    protected TElSFTPServerUnblockEvent FOnUnblock;
    protected TElSFTPServerCloseHandleEvent FOnCloseHandle;
    protected TElSFTPServerCreateDirectoryEvent FOnCreateDirectory;
    protected TElSFTPServerCreateSymLinkEvent FOnCreateSymLink;
    protected TElSFTPServerCreateHardLinkEvent FOnCreateHardLink;
    protected TElSFTPServerFindCloseEvent FOnFindClose;
    protected TElSFTPServerFindFirstEvent FOnFindFirst;
    protected TElSFTPServerFindNextEvent FOnFindNext;
    protected TNotifyEvent FOnOpen;
    protected TElSFTPServerOpenFileEvent FOnOpenFile;
    protected TElSFTPServerReadEvent FOnReadFile;
    protected TElSFTPServerReadSymLinkEvent FOnReadSymLink;
    protected TElSFTPServerReceiveEvent FOnReceive;
    protected TElSFTPServerRemoveEvent FOnRemove;
    protected TElSFTPServerRenameFileEvent FOnRenameFile;
    protected TElSFTPServerRequestAbsolutePathEvent FOnRequestAbsolutePath;
    protected TElSFTPServerRequestAttributesEvent FOnRequestAttributes;
    protected TElSFTPServerRequestAttributes2Event FOnRequestAttributes2;
    protected TElSFTPServerSendEvent FOnSend;
    protected TElSFTPServerSetAttributesEvent FOnSetAttributes;
    protected TElSFTPServerSetAttributes2Event FOnSetAttributes2;
    protected TElSFTPServerTextSeekEvent FOnTextSeek;
    protected TElSftpServerVersionChangeEvent FOnVersionChange;
    protected TElSFTPServerWriteEvent FOnWriteFile;
    protected TElSFTPServerExtendedRequestEvent FOnExtendedRequest;
    protected TElSFTPServerSendVendorIDEvent FOnSendVendorID;
    protected TElSFTPServerRequestFileHashEvent FOnRequestFileHash;
    protected TElSFTPServerRequestFileHashByHandleEvent FOnRequestFileHashByHandle;
    protected TElSFTPServerRequestAvailableSpaceEvent FOnRequestAvailableSpace;
    protected TElSFTPServerRequestStatVFSEvent FonRequestStatVFS;
    protected TElSFTPServerRequestHomeDirectoryEvent FOnRequestHomeDirectory;
    protected TElSFTPServerCopyRemoteFileEvent FOnCopyRemoteFile;
    protected TElSFTPServerCopyRemoteDataEvent FOnCopyRemoteData;
    protected TElSFTPServerReturnPathEvent FOnMakeTempFolder;
    protected TElSFTPServerReturnPathEvent FOnRequestTempFolder;
    protected ArrayList FHandles;
    protected ArrayList FFileInfos;

    protected int FClientVersion;
    protected int FServerVersion;
    protected String FLangTag;
    protected int FErrorCode;
    protected String FComment;
    protected boolean FUseUTF8;
    protected boolean FUseUTF8OnSFTP3;
    protected String FRemoteCharset;
    protected TPlConverter FRemoteEncodingToLocal;
    protected TPlConverter FRemoteEncodingFromLocal;
    static String sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL;
    static short[] sftpSendFxpVersion$$108$VersionIndeces = new short[7];

    static {
        sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL = "No more files can not be opened due to evaluation version restrictions.";
        // Version bit masks 1, 2, 4, 8, 16, 32, 64
        system.fpc_tcon_smallint_array_from_string("\u0001\u0002\u0004\b\u0010 @",
                sftpSendFxpVersion$$108$VersionIndeces, 0, 7);
        fpc_init_typed_consts_helper();
    }

    protected final byte[] encodeString(String S) {
        byte[] result = new byte[0];
        result = SBSSHCommon.sshEncodeString(S, FUseUTF8, FRemoteEncodingFromLocal);
        return result;
    }

    protected final String decodeString(byte[] Buf) {
        String result = "";
        result = SBSSHCommon.sshDecodeString(Buf, FUseUTF8, FRemoteEncodingToLocal);
        return result;
    }

    protected void doClose() {
        if (((TNotifyEvent) FOnClose).method.code != null) {
            ((TNotifyEvent) FOnClose).invoke(this);
        }
    }

    protected void doCloseHandle(org.freepascal.rtl.TObject Data, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnCloseHandle.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnCloseHandle.invoke(this, Data, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doBlock(org.freepascal.rtl.TObject Data, long Offset, long Length, int LockMask, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnBlock.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnBlock.invoke(this, Data, Offset, Length, LockMask, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected final void doUnblock(org.freepascal.rtl.TObject Data, long Offset, long Length, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnUnblock.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnUnblock.invoke(this, Data, Offset, Length, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doCreateDirectory(String Path, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnCreateDirectory.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnCreateDirectory.invoke(this, Path, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doCreateHardLink(String NewLinkPath, String ExistingPath, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnCreateHardLink.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnCreateHardLink.invoke(this, NewLinkPath, ExistingPath, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doCreateSymLink(String LinkPath, String TargetPath, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnCreateSymLink.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnCreateSymLink.invoke(this, LinkPath, TargetPath, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doFindClose(org.freepascal.rtl.TObject Data, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnFindClose.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnFindClose.invoke(this, Data, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doFindFirst(String Path, org.freepascal.rtl.TObject[] Data, TElSftpFileInfo Info, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        TSBObject SData = new TSBObject();
        if (FOnFindFirst.method.code != null) {
            TSBObject.assign(Data[0]).fpcDeepCopy(SData);
            TSBInteger.assign(FErrorCode).fpcDeepCopy(SErrorCode);
            TSBString.assign(FComment).fpcDeepCopy(SComment);
            FOnFindFirst.invoke(this, Path, SData, Info, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
            Data[0] = (org.freepascal.rtl.TObject) SData.value;
        }
    }

    protected void doFindNext(org.freepascal.rtl.TObject Data, TElSftpFileInfo Info, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnFindNext.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnFindNext.invoke(this, Data, Info, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doOpen() {
        if (((TNotifyEvent) FOnOpen).method.code != null) {
            ((TNotifyEvent) FOnOpen).invoke(this);
        }
    }

    protected void doOpenFile(String Path, int Modes, int Access, int DesiredAccess, TElSftpFileAttributes Attributes, org.freepascal.rtl.TObject[] Data, int[] ErrorCode, String[] Comment) {
        TSBObject SData = new TSBObject();
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnOpenFile.method.code != null) {
            TSBObject.assign(Data[0]).fpcDeepCopy(SData);
            TSBInteger.assign(FErrorCode).fpcDeepCopy(SErrorCode);
            TSBString.assign(FComment).fpcDeepCopy(SComment);
            FOnOpenFile.invoke(this, Path, Modes, Access, DesiredAccess, Attributes, SData, SErrorCode, SComment);
            Data[0] = (org.freepascal.rtl.TObject) SData.value;
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doReadFile(org.freepascal.rtl.TObject Data, long Offset, byte[][] Buffer, int BufferOffset, int Count, int[] Read, int[] ErrorCode, String[] Comment) {
        TSBInteger SRead = new TSBInteger();
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnReadFile.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            TSBInteger.assign(0).fpcDeepCopy(SRead);
            FOnReadFile.invoke(this, Data, Offset, Buffer[0], BufferOffset, Count, SRead, SErrorCode, SComment);
            Read[0] = TSBInteger.assign(SRead);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doReadSymLink(String Path, TElSftpFileInfo Info, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnReadSymLink.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnReadSymLink.invoke(this, Path, Info, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doReceive(byte[][] Buffer, int MaxSize, TSBInteger Written) {
        if (FOnReceive.method.code != null) {
            FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
        }
    }

    protected void doRemove(String Path, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnRemove.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnRemove.invoke(this, Path, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doRenameFile(String OldPath, String NewPath, int Flags, int[] ErrorCode, String[] Comment) {
        TSBInteger SErrorCode = new TSBInteger();
        TSBString SComment = new TSBString();
        if (FOnRenameFile.method.code != null) {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            FOnRenameFile.invoke(this, OldPath, NewPath, Flags, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }
}
