package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.SBSftpCommon;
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
import ObnoRix.SFTPCommon.TElSftpCheckFileExtension;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpCopyDataExtension;
import ObnoRix.SFTPCommon.TElSftpCopyFileExtension;
import ObnoRix.SFTPCommon.TElSftpExtendedReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFilenameCharsetExtension;
import ObnoRix.SFTPCommon.TElSftpFilenameTranslationExtension;
import ObnoRix.SFTPCommon.TElSftpNewlineExtension;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TElSftpVersionSelectExtension;
import ObnoRix.SFTPCommon.TElSftpVersionsExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileType;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPServer extends TSBBaseObject {
    TSBSftpErrorEvent FOnError;
	/**
	 * Holds the current request. Every read is bounded by the Size argument passed along to the
	 * SBSSHUtils readers.
	 */
    protected byte[] FInBuffer;
	// -----------------------------------------------------------------------
	/**
	 * Reply buffer. Read data is written into it in place, so its first bytes are reserved for the
	 * header.
	 */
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
	/**
	 * These fields are protected, so subclasses can reach them directly. Assigning a new object to
	 * one replaces the instance that the matching setter later copies into, whereas the setters
	 * only overwrite contents.
	 */
    protected TElSFTPServerRemoveEvent FOnRemove;
    protected TElSFTPServerRenameFileEvent FOnRenameFile;
    protected TElSFTPServerRequestAbsolutePathEvent FOnRequestAbsolutePath;
    protected TElSFTPServerRequestAttributesEvent FOnRequestAttributes;
    protected TElSFTPServerRequestAttributes2Event FOnRequestAttributes2;
    protected TElSFTPServerSendEvent FOnSend;
    protected TElSFTPServerSetAttributesEvent FOnSetAttributes;
    protected TElSFTPServerSetAttributes2Event FOnSetAttributes2;
    protected TElSFTPServerTextSeekEvent FOnTextSeek;
    /**
     * The type name here is spelled "Sftp", not "SFTP", and it is imported under that exact
     * casing. Renaming either form breaks the import.
     */
    protected TElSftpServerVersionChangeEvent FOnVersionChange;
    protected TElSFTPServerWriteEvent FOnWriteFile;
    protected TElSFTPServerExtendedRequestEvent FOnExtendedRequest;
    protected TElSFTPServerSendVendorIDEvent FOnSendVendorID;
    protected TElSFTPServerRequestFileHashEvent FOnRequestFileHash;
    protected TElSFTPServerRequestFileHashByHandleEvent FOnRequestFileHashByHandle;
    protected TElSFTPServerRequestAvailableSpaceEvent FOnRequestAvailableSpace;
    /**
     * This field name uses a lowercase "on", unlike its neighbours, while its accessors are
     * getOnRequestStatVFS and setOnRequestStatVFS. Search by the field name when tracing where it
     * is read or written.
     */
    protected TElSFTPServerRequestStatVFSEvent FonRequestStatVFS;
    protected TElSFTPServerRequestHomeDirectoryEvent FOnRequestHomeDirectory;
    protected TElSFTPServerCopyRemoteFileEvent FOnCopyRemoteFile;
    protected TElSFTPServerCopyRemoteDataEvent FOnCopyRemoteData;
    /**
     * This field shares its event type with FOnRequestTempFolder but is a separate object. Setting
     * one of the two handlers leaves the other unchanged.
     */
    protected TElSFTPServerReturnPathEvent FOnMakeTempFolder;
    protected TElSFTPServerReturnPathEvent FOnRequestTempFolder;
    protected ArrayList FHandles;
    protected ArrayList FFileInfos;

    protected int FClientVersion;
    protected int FServerVersion;
    protected String FLangTag;
	/**
	 * FErrorCode and FComment are shared in/out slots. Each handler receives their values as left
	 * by the previous request, and a nonzero code after the call turns into a status reply
	 * carrying FComment.
	 */
    protected int FErrorCode;
    protected String FComment;
    protected boolean FUseUTF8;
    protected boolean FUseUTF8OnSFTP3;
    protected String FRemoteCharset;
    protected TPlConverter FRemoteEncodingToLocal;
    protected TPlConverter FRemoteEncodingFromLocal;
    static String sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL;
    // version flags, indexed by protocol version number
    static short[] VersionIndeces = new short[7];

    static {
        sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL = "No more files can not be opened due to evaluation version restrictions.";
        // Version bit masks 1, 2, 4, 8, 16, 32, 64
        system.fpc_tcon_smallint_array_from_string("\u0001\u0002\u0004\b\u0010 @",
                VersionIndeces, 0, 7);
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

    /**
     * The values are copied into boxed holders so the handler can replace them, then copied back.
     * With no handler assigned, AbsolutePath, ErrorCode and Comment keep the caller's values.
     */
    protected void doRequestAbsolutePath(String Path, String[] AbsolutePath, TSBSftpRealpathControl Control, TElStringList ComposePath, int[] ErrorCode, String[] Comment)
    {        
        TSBInteger SErrorCode;
        TSBString SComment;
        TSBString SAbsolutePath;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        SAbsolutePath = new TSBString();
        if (this.FOnRequestAbsolutePath.method.code != null)
        {
            TSBString.assign(AbsolutePath[0]).fpcDeepCopy(SAbsolutePath);
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAbsolutePath.invoke(this, Path, SAbsolutePath, Control, ComposePath, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
            AbsolutePath[0] = TSBString.assign(SAbsolutePath);
        }
    }

    /**
     * With no handler assigned, ErrorCode and Comment are left as the caller set them, so the
     * caller's defaults decide the reply.
     */
    protected void doRequestAttributes(String Path, boolean FollowSymLinks, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnRequestAttributes.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAttributes.invoke(this, Path, FollowSymLinks, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doRequestAttributes2(TObject Data, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnRequestAttributes2.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAttributes2.invoke(this, Data, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * With no handler assigned, the outgoing data is silently discarded.
     */
    protected void doSend(byte[] Buffer, int Offset, int Size)
    {
        if (this.FOnSend.method.code != null)
            this.FOnSend.invoke(this, Buffer, Offset, Size);
    }

    protected void doSetAttributes(String Path, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnSetAttributes.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnSetAttributes.invoke(this, Path, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doSetAttributes2(TObject Data, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnSetAttributes2.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnSetAttributes2.invoke(this, Data, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * LineNumber is passed through to the handler unchanged. Without a handler, the caller's
     * ErrorCode and Comment stand.
     */
    protected void doTextSeek(TObject Data, long LineNumber, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnTextSeek.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnTextSeek.invoke(this, Data, LineNumber, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * Called with the version value. With no handler assigned, nothing happens.
     */
    protected final void doVersionChange(short Version)
    {
        if (this.FOnVersionChange.method.code != null)
            this.FOnVersionChange.invoke(this, Version);
    }

    /**
     * Buffer holds Count bytes starting at BufferOffset, to be written at the file position
     * Offset. Without a handler, the error fields are not touched.
     */
    protected void doWriteFile(TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnWriteFile.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnWriteFile.invoke(this, Data, Offset, Buffer, BufferOffset, Count, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * The handler writes any reply data into Response. Without a handler, ErrorCode and Comment
     * stay unchanged and Response is untouched.
     */
    protected final void doExtendedRequest(String Request, byte[] Buffer, int BufferOffset, int Size, TElStream Response, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnExtendedRequest.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnExtendedRequest.invoke(this, Request, Buffer, BufferOffset, Size, Response, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected String getLangTag()
    {
        String result;

        result = "";
        result = this.FLangTag;
        return result;
    }

    protected void setLangTag(String Value)
    {
        this.FLangTag = Value;
    }

    /**
     * Sets the table to exactly Count slots. Growing appends new handles. Shrinking frees every
     * handle at index Count or above before the list is truncated.
     */
    protected final void allocateHandles(int Count)
    {        
        int I;
        TSBSftpHandle SH;

        I = 0;
        SH = null;
        while (this.FHandles.getCount() < Count)
            this.FHandles.add(new TSBSftpHandle());
        if (this.FHandles.getCount() > Count)
        {
            for (int forEnd = this.FHandles.getCount() - 1, _I_ = Count; _I_ <= forEnd; _I_++)
            {
                I = _I_;
                SH = (TSBSftpHandle)(this.FHandles.getItem(I));
                Object[] handleRef = new Object[1];
                handleRef[0] = SH;
                SBUtils.freeAndNil(handleRef);
                SH = (TSBSftpHandle)handleRef[0];
            }
            SBUtils.setArrayListSize(this.FHandles, Count);
        }
    }

    /**
     * Returns the lowest unallocated slot, but does not mark it allocated. The caller must set the
     * allocated flag, or the next call returns the same index.
     */
    protected final int getNextFreeHandle()
    {
        int result;

        int I;
        int Index;

        Index = 0;
        result = 0;
        Index = -1;
        for (int forEnd = this.FHandles.getCount() - 1, _I_ = 0; _I_ <= forEnd; _I_++)
        {
            I = _I_;
            if (!((TSBSftpHandle)(this.FHandles.getItem(I))).getAllocated())
            {
                Index = I;
                break;
            }
        }
        // No free slot: grow the table in steps of 16, up to 128 handles
        if ((Index == -1) && (this.FHandles.getCount() < 128))
        {
            // The first new slot is returned. With 120 slots the table grows to 128 and 120 is
            // returned. With 128 slots all allocated the result stays -1.
            Index = this.FHandles.getCount();
            allocateHandles((int)(SBUtils.min((long)(this.FHandles.getCount() + 16), 128L)));
        }
        result = Index;
        return result;
    }

    protected final byte[] handleToString(int Handle)
    {
        byte[] result;

        result = new byte[0];
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = result;
        SBUtils.setLength(holderRef, 4);
        result = holderRef[0];
        // Big-endian, 4 bytes: handle 258 becomes {0,0,1,2}. stringToHandle must keep the same
        // byte order.
        result[0] = (byte)(((Handle >>> 24) & 255));
        result[1] = (byte)((((Handle >>> 16) & 255) & 255));
        result[2] = (byte)((((Handle >>> 8) & 255) & 255));
        result[3] = (byte)(((Handle & 255) & 255));
        return result;
    }

    protected final int stringToHandle(byte[] Str)
    {
        int result;

        if ((Str != null ? Str.length : 0) != 4)
            result = -1;
        else
            result = (((((Str[1] & 255) & 255)) << 16) | ((((Str[0] & 255) & 255)) << 24) | ((((Str[2] & 255) & 255)) << 8) | ((Str[3] & 255) & 255));
        return result;
    }

    protected final boolean isValidHandle(int Handle)
    {
        boolean result;

        // A slot that exists but is not allocated counts as invalid. Lookups that require an open
        // handle should go through here rather than getHandle.
        if ((Handle < 0) || (this.FHandles.getCount() <= Handle) || !((TSBSftpHandle)(this.FHandles.getItem(Handle))).FAllocated)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Returns the slot whether or not it is allocated, and null only when Index is out of range.
     */
    protected final TSBSftpHandle getHandle(int Index)
    {
        TSBSftpHandle result;

        if ((Index < 0) || (this.FHandles.getCount() <= Index))
            result = null;
        else
            result = (TSBSftpHandle)(this.FHandles.getItem(Index));
        return result;
    }

    protected final TSBSftpHandle getHandles(int Index)
    {
        TSBSftpHandle result;

        result = getHandle(Index);
        return result;
    }

    protected final void clearFileInfo(TElSftpFileInfo Info)
    {
        Info.setName("");
        Info.setLongName("");
        // With no included attributes and an unknown type, a reused info object carries nothing
        // over from its previous file.
        Info.getAttributes().setIncludedAttributes(0);
        Info.getAttributes().setFileType(TSBSftpFileType.ftUnknown);
    }

    /**
     * Returns the slot to the free state that getNextFreeHandle looks for, and drops the reference
     * held in FData.
     */
    protected final void clearHandleInfo(TSBSftpHandle Handle)
    {
        Handle.FAllocated = false;
        Handle.FName = "";
        clearFileInfo(Handle.FInfo);
        Handle.FInfoUsed = false;
        Handle.FEof = false;
        Handle.FData = null;
        Handle.FDirectory = false;
    }

    protected byte[] fakeAttrs()
    {
        byte[] result;

        int i;
        int size;

        result = new byte[0];
        i = 0;
        // Zero-filled attribute block. The zero flags word means no attribute fields follow. From
        // version 4 on, one more byte is added, so the length matches the version's layout.
        if (this.FServerVersion <= 3)
            size = 4;
        else
            size = 5;
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = result;
        SBUtils.setLength(holderRef, size);
        result = holderRef[0];
        for (int forEnd = size - 1, _i_ = 0; _i_ <= forEnd; _i_++)
        {
            i = _i_;
            result[i] = (byte)0;
        }
        return result;
    }

    protected byte[] makeAttrs(TElSftpFileInfo f)
    {
        byte[] result;

        result = new byte[0];
        // The encoding depends on the negotiated FServerVersion. Changing the version changes the
        // bytes produced for the same attributes.
        result = f.getAttributes().saveToBuffer(this.FServerVersion);
        return result;
    }

    protected void loadAttrs(byte[] Buffer, int Offset, int Size, TElSftpFileAttributes Attrs)
    {
        byte[] TmpBuf;

        TmpBuf = new byte[0];
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = TmpBuf;
        SBUtils.setLength(holderRef, Size);
        TmpBuf = holderRef[0];
        // Copies Size - Offset bytes starting at Offset, so Size acts as an end position within
        // Buffer rather than a byte count.
        SBUtils.sbMove(Buffer, Offset, TmpBuf, 0, Size - Offset);
        try
        {
            // Parsing follows FServerVersion, which must match the version the client used to
            // encode the block.
            Attrs.loadFromBuffer(TmpBuf, Size - Offset, this.FServerVersion);
        }
        finally
        {
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = TmpBuf;
            SBUtils.releaseArray(releaseRef);
            TmpBuf = releaseRef[0];
        }
    }

    // Reads a 4-byte length prefix, then the packet body into FInBuffer
    protected boolean getDataPacket(byte[][] Buffer, int[] Size)
    {
        boolean result;

        TSBInteger written;
        byte[] Tmp;
        int pktsize;

        written = new TSBInteger();
        Tmp = new byte[0];
        pktsize = 0;
        result = false;
        result = true;
        TSBInteger.assign(0).fpcDeepCopy(written);
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = Tmp;
        SBUtils.setLength(holderRef, 4);
        Tmp = holderRef[0];
        try
        {
            byte[][] headerHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(headerHolder, 0);
            byte[][] headerRef = headerHolder;
            headerRef[0] = Tmp;
            doReceive(headerRef, 4, written);
            Tmp = headerRef[0];
            pktsize = SBSSHUtils.readLength(Tmp, 0, 4);
            // Only after all 4 header bytes arrived is pktsize trusted; it is read first but
            // ignored on a short read, which fails with error 101.
            if (!TSBInteger.not_equal(written, 4))
            {
                // The body length must lie in 1..132072. Zero, negative (the high bit set) or
                // larger values fail with error 101 and nothing more is read.
                if ((pktsize < 1) || (pktsize > 132072))
                {
                    doError(101, "Invalid packet size");
                    result = false;
                }
                else
                {
                    byte[][] bodyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(bodyHolder, 0);
                    byte[][] bodyRef = bodyHolder;
                    bodyRef[0] = this.FInBuffer;
                    doReceive(bodyRef, pktsize, written);
                    this.FInBuffer = bodyRef[0];
                    // Size is set only when the full body arrived. On any failure it keeps the
                    // caller's value and the result is false.
                    if (!TSBInteger.not_equal(written, pktsize))
                    {
                        Size[0] = pktsize;
                        result = true;
                    }
                    else
                    {
                        doError(101, "Invalid packet size");
                        result = false;
                    }
                }
            }
            else
            {
                doError(101, "Invalid packet size");
                result = false;
            }
        }
        finally
        {
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = Tmp;
            SBUtils.releaseArray(releaseRef);
            Tmp = releaseRef[0];
        }
        return result;
    }
	
	protected void dispatchDataPacket(int Size)
	{
		int id;
		id = 0;
		try
		{
			// Byte 0 is the packet type. Type 1 (init) has no request id, and every other type
			// carries a 4-byte id at offset 1 that is echoed back in the reply.
			if ((FInBuffer[0] & 0xFF) != 1)
			{
				id = SBSSHUtils.readLength(FInBuffer, 1, Size);
				switch (FInBuffer[0] & 0xFF)
				{
					case 3:
						sftpParseFxpOpen(id, Size);
						break;
					case 4:
						sftpParseFxpClose(id, Size);
						break;
					case 5:
						sftpParseFxpRead(id, Size);
						break;
					case 6:
						sftpParseFxpWrite(id, Size);
						break;
					case 7:
						sftpParseFxpStat(id, Size, false);
						break;
					case 8:
						sftpParseFxpFStat(id, Size);
						break;
					case 9:
						sftpParseFxpSetStat(id, Size);
						break;
					case 10:
						sftpParseFxpFSetStat(id, Size);
						break;
					case 11:
						sftpParseFxpOpenDir(id, Size);
						break;
					case 12:
						sftpParseFxpReadDir(id, Size);
						break;
					case 13:
						sftpParseFxpRemove(id, Size);
						break;
					case 14:
						sftpParseFxpMkDir(id, Size);
						break;
					case 15:
						sftpParseFxpRmDir(id, Size);
						break;
					case 16:
						sftpParseFxpRealPath(id, Size);
						break;
					case 17:
						sftpParseFxpStat(id, Size, true);
						break;
					case 18:
						sftpParseFxpRename(id, Size);
						break;
					case 19:
						sftpParseFxpReadLink(id, Size);
						break;
					case 20:
						sftpParseFxpSymLink(id, Size);
						break;
					case 21:
						sftpParseFxpLink(id, Size);
						break;
					case 22:
						sftpParseFxpBlock(id, Size);
						break;
					case 23:
						sftpParseFxpUnblock(id, Size);
						break;
					case 200:
						sftpParseFxpExtended(id, Size);
						break;
					default: sftpSendFxpStatus(id, 8,
								"Unsupported packet type", "");
				}
			}
			else
			{
				// The type byte is excluded, so the init handler sees only the 4-byte version
				// field.
				sftpParseFxpInit(Size - 1);
			}
			
		}
		catch 
		(Exception E)
		{
			// A parse failure that the default handler does not claim is answered with status 5.
			// If the failure happened before the id was read, the reply goes out with id 0.
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			else
			{
				sftpSendFxpStatus(id, 5,
					"Invalid packet", "");
			}
		}
	}
	
	/**
	 * The caller must already have placed the Size-byte body in FOutBuffer after the room for the
	 * length prefix. Here the prefix is written at offset 0 and the prefix plus the body are sent
	 * together.
	 */
	protected void sendReply(int Size)
	{
		byte[] Tmp = new byte[0];
		Tmp = SBUtils.getBytes32(Size);
		try
		{
			SBUtils.sbMove(Tmp, 0, FOutBuffer, 0, Tmp != null ? Tmp.length : 0);
			doSend(FOutBuffer, 0, Size + (Tmp != null ? Tmp.length : 0));
		}
		finally
		{
			byte[][] tmpBox = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBox, 0);
			tmpBox[0] = Tmp;
			SBUtils.releaseArray(tmpBox);
			Tmp = tmpBox[0];
		}
	}

	/**
	*  Invokes the error event if a handler is assigned.
	 */
	protected void doError(int ErrorCode, String Comment)
	{
		if (FOnError.method.code != null)
		{
			FOnError.invoke(this, ErrorCode, Comment);
		}
	}

	protected void sftpParseFxpInit(int Size)
	{
		if (Size != 4)
		{
			doError(101, "Invalid packet size");
		}
		// Size + 1 restores the full packet length as the read limit, because the version sits
		// after the type byte.
		FClientVersion = SBSSHUtils.readLength(FInBuffer, 1, Size + 1);
		sftpSendFxpVersion();
	}

	protected void sftpParseFxpRealPath(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String name = "";
		String CPath = "";
		String name2 = "";
		String NErrMessage = "";
		int Index = 0;
		int Len = 0;
		short Control = 0;
		TElStringList ComposePath = null;
		int NErrCode = 0;
		TElSftpFileInfo FileInfo = null;
		TSBSftpRealpathControl RPControl =
			TSBSftpRealpathControl.rcNoCheck;
		try
		{
			name2 = "";
			NErrCode = 0;
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			name = decodeString(Buf);
			// Offset 9 skips the type byte, the 4-byte request id and the 4-byte length prefix of
			// the path, so a 3-byte path leaves Index at 12, where any optional fields begin.
			Index = 9 + (Buf != null ? Buf.length : 0);
			// Servers at version 5 or below read no control byte or compose paths. Above that, the
			// control defaults to 1 when the packet ends after the path.
			if (FServerVersion <= 5)
			{
				Control = 0;
				ComposePath = null;
			}
			else
			{
				Control = 1;
				ComposePath = new TElStringList();
				if (Size > Index)
				{
					Control = (short) (FInBuffer[Index] & 0xFF);
					Index++;
					while (Size > Index)
					{
						Buf = SBSSHUtils.readBuffer(FInBuffer, Index, Size);
						CPath = decodeString(Buf);
						Len = Buf != null ? Buf.length : 0;
						ComposePath.add(CPath);
						// Each compose path takes its byte length plus a 4-byte length prefix, so
						// a 6-byte path moves Index on by 10.
						Index += Len + 4;
					}
				}
			}
			try
			{
				RPControl = SBSftpCommon.byteToRealPathControl((byte) Control);
				{
					String[] name2Box = new String[1];
					system.fpc_initialize_array_unicodestring(name2Box, 0);
					name2Box[0] = name2;
					{
						int[] errorCodeBox = new int[1];
						// The one-element arrays act as in/out parameters. The handler sees the
						// current error code and comment, and whatever it leaves there is copied
						// back into the fields.
						errorCodeBox[0] = FErrorCode;
						{
							String[] commentBox = new String[1];
							system.fpc_initialize_array_unicodestring(commentBox, 0);
							commentBox[0] = FComment;
							doRequestAbsolutePath(name, 
								name2Box, RPControl, ComposePath, 
								errorCodeBox, commentBox);
							name2 = name2Box[0];
							FErrorCode = errorCodeBox[0];
							FComment = commentBox[0];
						}
					}
				}
				// Attributes are looked up only when the control's ordinal is 1 or 2. Any other
				// control, or a handler error, replies straight away with the name or the status.
				if ((FErrorCode != 0) || ((RPControl.fpcOrdinal() != 1)
					&& (RPControl.fpcOrdinal() != 2)))
				{
					if (FErrorCode == 0)
					{
						sftpSendFxpName0(id, name2);
					}
					else
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
				}
				else
				{
					FileInfo = new TElSftpFileInfo();
					try
					{
						{
							TElSftpFileAttributes attributes = FileInfo.getAttributes();
							{
								int[] nErrCodeBox = new int[1];
								nErrCodeBox[0] = NErrCode;
								{
									String[] nErrMessageBox = new String[1];
									system.fpc_initialize_array_unicodestring(nErrMessageBox, 0);
									nErrMessageBox[0] = NErrMessage;
									doRequestAttributes(name2, true, attributes, nErrCodeBox, nErrMessageBox);
									NErrCode = nErrCodeBox[0];
									NErrMessage = nErrMessageBox[0];
								}
							}
						}
						if (NErrCode != 0)
						{
							// With ordinal 1, a failed attribute lookup still answers with the
							// bare name. Only ordinal 2 turns it into a status reply.
							if (RPControl.fpcOrdinal() != 1)
							{
								FErrorCode = NErrCode;
								FComment = NErrMessage;
								sftpSendFxpStatus(id, FErrorCode, FComment, "");
							}
							else
							{
								sftpSendFxpName0(id, name2);
							}
						}
						else
						{
							// FErrorCode and FComment are reset here so they do not keep an error
							// from the path resolution step.
							FErrorCode = NErrCode;
							FComment = NErrMessage;
							FileInfo.setName(name2);
							sftpSendFxpName(id, FileInfo);
						}
					}
					finally
					{
						{
							Object[] fileInfoBox = new Object[1];
							fileInfoBox[0] = FileInfo;
							// The file info is freed on every path out, including when a reply or
							// handler call throws.
							SBUtils.freeAndNil(fileInfoBox);
							FileInfo = (TElSftpFileInfo) fileInfoBox[0];
						}
					}
				}
			}
			finally
			{
				if (ComposePath != null)
				{
					Object[] composeBox = new Object[1];
					composeBox[0] = ComposePath;
					SBUtils.freeAndNil(composeBox);
					ComposePath = (TElStringList) composeBox[0];
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] nameBox = new String[1];
				system.fpc_initialize_array_unicodestring(nameBox, 0);
				nameBox[0] = name;
				SBUtils.releaseString(nameBox);
				name = nameBox[0];
			}
			{
				String[] cPathBox = new String[1];
				system.fpc_initialize_array_unicodestring(cPathBox, 0);
				cPathBox[0] = CPath;
				SBUtils.releaseString(cPathBox);
				CPath = cPathBox[0];
			}
			{
				String[] name2Box = new String[1];
				system.fpc_initialize_array_unicodestring(name2Box, 0);
				name2Box[0] = name2;
				SBUtils.releaseString(name2Box);
				name2 = name2Box[0];
			}
			{
				String[] nErrMessageBox = new String[1];
				system.fpc_initialize_array_unicodestring(nErrMessageBox, 0);
				nErrMessageBox[0] = NErrMessage;
				SBUtils.releaseString(nErrMessageBox);
				NErrMessage = nErrMessageBox[0];
			}
		}
	}

	/**
	 * followsym is false for packet type 7 and true for type 17. Either way, only a zero error
	 * code from the handler produces an attributes reply.
	 */
	protected void sftpParseFxpStat(int id, int Size, boolean followsym)
	{
		byte[] Buf = new byte[0];
		String p = "";
		TElSftpFileInfo inf = null;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			inf = new TElSftpFileInfo();
			try
			{
				{
					TElSftpFileAttributes attributes = inf.getAttributes();
					{
						int[] errorCodeBox = new int[1];
						errorCodeBox[0] = FErrorCode;
						{
							String[] commentBox = new String[1];
							system.fpc_initialize_array_unicodestring(commentBox, 0);
							commentBox[0] = FComment;
							doRequestAttributes(p, followsym, 
								attributes, errorCodeBox, 
								commentBox);
							FErrorCode = errorCodeBox[0];
							FComment = commentBox[0];
						}
					}
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpAttrs(id, inf);
				}
			}
			finally
			{
				{
					Object[] infBox = new Object[1];
					infBox[0] = inf;
					SBUtils.freeAndNil(infBox);
					inf = (TElSftpFileInfo) infBox[0];
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}

	protected void sftpParseFxpFStat(int id, int Size)
	{
		byte[] p = new byte[0];
		TSBSftpHandle h = null;
		int HandleIndex = 0;
		try
		{
			p = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			HandleIndex = stringToHandle(p);
			if (!isValidHandle(HandleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle",
					"");
			}
			else
			{
				// Slot 0 of FFileInfos is a shared scratch entry. It is cleared first so fields
				// from an earlier request do not leak into this reply.
				clearFileInfo((TElSftpFileInfo) FFileInfos.getItem(0));
				h = getHandles(HandleIndex);
				{
					TObject data = h.getData();
					{
						TElSftpFileAttributes attributes = ((TElSftpFileInfo) FFileInfos
							.getItem(0)).getAttributes();
						{
							int[] errorCodeBox = new int[1];
							errorCodeBox[0] = FErrorCode;
							{
								String[] commentBox = new String[1];
								system.fpc_initialize_array_unicodestring(commentBox, 0);
								commentBox[0] = FComment;
								doRequestAttributes2(data, attributes,
									errorCodeBox, commentBox);
								FErrorCode = errorCodeBox[0];
								FComment = commentBox[0];
							}
						}
					}
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpAttrs(id, (TElSftpFileInfo) FFileInfos.getItem(0));
				}
			}
		}
		finally
		{
			byte[][] pBox = new byte[1][];
			system.fpc_initialize_array_dynarr(pBox, 0);
			pBox[0] = p;
			SBUtils.releaseArray(pBox);
			p = pBox[0];
		}
	}

	protected void sftpParseFxpOpenDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String p = "";
		TSBSftpHandle Handle = null;
		int HandleIndex = 0;
		TObject Data = null;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			HandleIndex = getNextFreeHandle();
			// A result of -1 means every handle slot is in use.
			if (HandleIndex == -1)
			{
				sftpSendFxpStatus(id, 4, "No more file"
						+ " handles available", "");
			}
			else
			{
				Handle = getHandles(HandleIndex);
				clearHandleInfo(Handle);
				Data = null;
				{
					TObject[] objects = new TObject[1];
					objects[0] = Data;
					{
						TElSftpFileInfo info = Handle.FInfo;
						{
							int[] errorCodeBox = new int[1];
							errorCodeBox[0] = FErrorCode;
							{
								String[] commentBox = new String[1];
								system.fpc_initialize_array_unicodestring(commentBox, 0);
								commentBox[0] = FComment;
								doFindFirst(p, objects, info, 
									errorCodeBox, commentBox);
								Data = objects[0];
								FErrorCode = errorCodeBox[0];
								FComment = commentBox[0];
							}
						}
					}
				}
				// An empty directory is still opened, with the handle marked as exhausted
				if (FErrorCode == 1)
				{
					Handle.setEof(true);
					Handle.setInfoUsed(false);
					FErrorCode = 0;
					FComment = "";
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// The handle is marked allocated only on success, so a failed open leaves the
					// slot free for reuse.
					Handle.setInfoUsed(true);
					Handle.setAllocated(true);
					Handle.setData(Data);
					Handle.setDirectory(true);
					sftpSendFxpHandle(id, handleToString(HandleIndex));
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}

	protected void sftpParseFxpReadDir(int id, int Size)
	{
		byte[] p = new byte[0];
		TSBSftpHandle h = null;
		int HandleIndex = 0;
		int I1 = 0;
		int EstLen = 0;
		try
		{
			p = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			HandleIndex = stringToHandle(p);
			if (!isValidHandle(HandleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid "
					+ "handle", "");
			}
			else
			{
				h = getHandles(HandleIndex);
				if (!h.getEof())
				{
					// The entry found when the directory was opened is waiting in the handle. It
					// is copied into slot 0 and sent first, so new lookups fill from slot 1.
					if (!h.getInfoUsed())
					{
						I1 = 0;
					}
					else
					{
						h.getInfo().copyTo((TElSftpFileInfo) FFileInfos.getItem(0));
						I1 = 1;
						h.setInfoUsed(false);
					}
					EstLen = 0;
					// Collect entries until the buffer is full or the estimated reply size is reached
					while (FFileInfos.getCount() > I1)
					{
						{
							TObject data = h.getData();
							{
								TElSftpFileInfo item = (TElSftpFileInfo) FFileInfos
									.getItem(I1);
								{
									int[] errorCodeBox = new int[1];
									errorCodeBox[0] = FErrorCode;
									{
										String[] commentBox = new String[1];
										system.fpc_initialize_array_unicodestring(commentBox, 0);
										commentBox[0] = FComment;
										doFindNext(data, item, 
											errorCodeBox, commentBox);
										FErrorCode = errorCodeBox[0];
										FComment = commentBox[0];
									}
								}
							}
						}
						// On a lookup error the directory counts as exhausted and the loop leaves
						// without counting the failed slot. The entries already collected are
						// still sent.
						if (FErrorCode != 0)
						{
							h.setEof(true);
							break;
						}
						else
						{
							byte[] attrs = makeAttrs((TElSftpFileInfo) FFileInfos
									.getItem(I1));
							EstLen += attrs != null ? attrs.length : 0;
							EstLen += 
								(((TElSftpFileInfo) FFileInfos.getItem(I1)).getName() == null) ? 0 : ((TElSftpFileInfo) FFileInfos
									.getItem(I1)).getName().length();
							EstLen += 
								(((TElSftpFileInfo) FFileInfos.getItem(I1)).getLongName() == null) ? 0 : ((TElSftpFileInfo) FFileInfos
									.getItem(I1)).getLongName().length();
							// The estimate is attribute bytes plus name and long-name character
							// counts plus 64 per entry. For example, 40 attribute bytes, a 10-char
							// name and a 50-char long name add 164. Collection stops once the
							// total passes 123880.
							EstLen += 64;
						}
						I1++;
						if (EstLen > 123880)
						{
							break;
						}
					}
					// Nothing was collected, so the error from the first lookup becomes the reply
					// status.
					if (I1 <= 0)
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
					else
					{
						sftpSendFxpNames(id, FFileInfos, I1, h.getEof());
					}
				}
				else
				{
					// A handle already at end of directory answers with status 1 instead of
					// calling the handler again.
					sftpSendFxpStatus(id, 1, "No files", "");
				}
			}
		}
		finally
		{
			byte[][] pBox = new byte[1][];
			system.fpc_initialize_array_dynarr(pBox, 0);
			pBox[0] = p;
			SBUtils.releaseArray(pBox);
			p = pBox[0];
		}
	}

	protected void sftpParseFxpMkDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String p = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			{
				int[] errorCodeBox = new int[1];
				errorCodeBox[0] = FErrorCode;
				{
					String[] commentBox = new String[1];
					system.fpc_initialize_array_unicodestring(commentBox, 0);
					commentBox[0] = FComment;
					// Creation is requested without attributes. Success is reported as status 0
					// with an empty message.
					doCreateDirectory(p, null, errorCodeBox, 
						commentBox);
					FErrorCode = errorCodeBox[0];
					FComment = commentBox[0];
				}
			}
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}

/**
 * Parses individual SFTP requests from FInBuffer, passes them to the do* handlers and sends
 * exactly one reply per request. In every parser, request fields start at index 5 of FInBuffer,
 * and offset counts bytes past that point.
 */

	/**
	 * Reads one path string and passes it to doRemove, the same handler used by
	 * sftpParseFxpRemove.
	 */
	protected void sftpParseFxpRmDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);
			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRemove(path, tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
		}
	}

	protected void sftpParseFxpOpen(int id, int Size)
	{
		String path = "";
		byte[] Buf = new byte[0];
		int offset = 0;
		int fl = 0;
		int Access = 0;
		int Flags = 0;
		TElSftpFileAttributes a = null;
		int oa = 0;
		int om = 0;
		TObject UserData = null;
		int handleIndex = 0;
		TSBSftpHandle Handle = null;
		// evaluation check; when it fails only an error status is returned
		if ((SBUtils.getVersion() == 0) && system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) == 0 || SBSftpServer.tickCounter())
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
				path = decodeString(Buf);
				// A string field takes 4 length bytes plus its data. For example, a 10-byte path
				// puts the next uint32 at offset 14, which is FInBuffer index 19.
				offset = (Buf != null ? Buf.length : 0) + 4;
				fl = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
				offset += 4;
				// From version 5 on, the first word is the access mask and a separate flags word
				// follows. Older versions send a single flags word, and Access stays 0.
				if (FServerVersion >= 5)
				{
					Access = fl;
					Flags = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
					offset += 4;
					om = 0;
					oa = 0;
					// the low three bits hold the open disposition
					switch (Flags & 7)
					{
						case 0:
							om |= 8;
							break;

						case 1:
							om |= 8 | 0x10;
							break;

						case 2:
							break;

						case 3:
							om |= 0x80;
							break;

						case 4:
							om |= 0x10;
							break;

						default:
							// Dispositions 5 to 7 are rejected before any handler is called.
							sftpSendFxpStatus(id, 8, "Unsupported value", "");
							return;

					}
					// Access bits 1, 2 and 4 are copied to om unchanged, and flag bit 8 also sets
					// om bit 4.
					if ((Access & 1) != 0)
					{
						om |= 1;
					}
					if ((Access & 2) != 0)
					{
						om |= 2;
					}
					if ((Access & 4) != 0)
					{
						om |= 4;
					}
					if ((Flags & 8) != 0)
					{
						om |= 4;
					}
					if ((Flags & 0x10) != 0)
					{
						om |= 0x100;
					}
					if ((Flags & 0x20) != 0)
					{
						om |= 0x40;
					}
					if ((Flags & 0x400) != 0)
					{
						om |= 0x200;
					}
					if ((Flags & 0x800) != 0)
					{
						om |= 0x400;
					}
					if ((Flags & 0x40) != 0)
					{
						oa |= 1;
					}
					if ((Flags & 0x80) != 0)
					{
						oa |= 2;
					}
					if ((Flags & 0x100) != 0)
					{
						oa |= 4;
					}
					if ((Flags & 0x200) != 0)
					{
						oa |= 8;
					}
				}
				else
				{
					Access = 0;
					oa = 0;
					om = 0;
					// Before version 5, each flag bit maps to the same bit value in om, so this is
					// a masked copy of bits 1 to 0x40.
					if ((fl & 0x40) != 0)
					{
						om |= 0x40;
					}
					if ((fl & 4) != 0)
					{
						om |= 4;
					}
					if ((fl & 8) != 0)
					{
						om |= 8;
					}
					if ((fl & 0x10) != 0)
					{
						om |= 0x10;
					}
					if ((fl & 0x20) != 0)
					{
						om |= 0x20;
					}
					if ((fl & 1) != 0)
					{
						om |= 1;
					}
					if ((fl & 2) != 0)
					{
						om |= 2;
					}
				}
				a = new TElSftpFileAttributes();
				try
				{
					// The attributes follow the flag words. The object is freed right after
					// doOpenFile returns, so the handler must not keep a reference to it.
					loadAttrs(FInBuffer, offset + 5, Size, a);
					UserData = null;
					int[] tempVar = new int[1];
					TObject[] objects = new TObject[1];
					objects[0] = UserData;
					tempVar[0] = FErrorCode;
					String[] tempVar2 = new String[1];
					tempVar2[0] = FComment;
					doOpenFile(path, om, oa, Access, a, objects, tempVar, tempVar2);
					UserData = objects[0];
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];

				}
				finally
				{
					Object[] os = new Object[1];
					os[0] = a;
					SBUtils.freeAndNil(os);
					a = (TElSftpFileAttributes) os[0];
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// -1 means every handle slot is in use. A successful open then gets status 4
					// instead of a handle.
					handleIndex = getNextFreeHandle();
					if (handleIndex == -1)
					{
						int[] closeCode = new int[1];
						String[] closeComment = new String[1];
						closeComment[0] = "";
						doCloseHandle(UserData, closeCode, closeComment);
						sftpSendFxpStatus(id, 4, "No more file handles available", "");
					}
					else
					{
						Handle = getHandles(handleIndex);
						// The slot is cleared before it is filled, so nothing from an earlier use
						// of the slot carries over.
						clearHandleInfo(Handle);
						Handle.setAllocated(true);
						Handle.setName(path);
						Handle.setData(UserData);
						sftpSendFxpHandle(id, handleToString(handleIndex));
					}
				}
			}
			finally
			{
				byte[][] tempVar3 = new byte[1][];
				tempVar3[0] = Buf;
				SBUtils.releaseArray(tempVar3);
				Buf = tempVar3[0];
			}
		}
		else
		{
			sftpSendFxpStatus(id, 4, sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL, "");
		}
	}

	protected void sftpParseFxpClose(int id, int Size)
	{
		byte[] tmp = new byte[0];
		TSBSftpHandle h = null;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			handleIndex = stringToHandle(tmp);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				h = getHandles(handleIndex);
				// Directory handles are closed through doFindClose and file handles through
				// doCloseHandle.
				if (!h.getDirectory())
				{
					int[] tempVar = new int[1];
					String[] tempVar2 = new String[1];
					tempVar[0] = FErrorCode;
					tempVar2[0] = FComment;
					doCloseHandle(h.getData(), tempVar, tempVar2);
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];
				}
				else
				{
					int[] tempVar3 = new int[1];
					String[] tempVar4 = new String[1];
					tempVar3[0] = FErrorCode;
					tempVar4[0] = FComment;
					doFindClose(h.getData(), tempVar3, tempVar4);
					FErrorCode = tempVar3[0];
					FComment = tempVar4[0];
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpStatus(id, 0, "", "");
				}
				// The slot is released after the status is sent, whether or not the close handler
				// reported an error.
				h.setAllocated(false);
			}
		}
		finally
		{
			byte[][] tempVar5 = new byte[1][];
			tempVar5[0] = tmp;
			SBUtils.releaseArray(tempVar5);
			tmp = tempVar5[0];
		}
	}

	protected void sftpParseFxpRead(int id, int Size)
	{
		byte[] handleBuf = new byte[0];
		byte[] tmp = new byte[0];
		byte[] tmp1 = new byte[0];
		byte[] tmp2 = new byte[0];
		int toSend = 0;
		int offset = 0;
		int len = 0;
		int readCount = 0;
		long ofs = 0L;
		int handleIndex = 0;
		try
		{
			readCount = 0;
			handleBuf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (handleBuf != null ? handleBuf.length : 0) + 4;
			ofs = SBSSHUtils.readUINT64(FInBuffer, offset + 5, Size);
			len = SBSSHUtils.readLength(FInBuffer, offset + 5 + 8, Size);
			// Reads are capped at 32768 bytes per request, whatever length the client asked for.
			if (len > 32768)
			{
				len = 32768;
			}
			handleIndex = stringToHandle(handleBuf);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				tmp1 = SBUtils.getBytes32(id);
				tmp2 = SBUtils.getBytes32(len);
				// Header is type byte 103, the 4-byte id and a 4-byte length, 9 bytes in all. Data
				// therefore starts at FOutBuffer index 13, leaving indices 0 to 3 free ahead of
				// the header.
				tmp = SBUtils.sbConcatArrays((byte) 103, tmp1, tmp2);
				byte[][] tempVar = new byte[1][];
				tempVar[0] = tmp1;
				SBUtils.releaseArray(tempVar);
				tmp1 = tempVar[0];
				byte[][] tempVar2 = new byte[1][];
				tempVar2[0] = tmp2;
				SBUtils.releaseArray(tempVar2);
				tmp2 = tempVar2[0];
				byte[][] tempVar3 = new byte[1][];
				tempVar3[0] = FOutBuffer;
				int[] tempVar4 = new int[1];
				tempVar4[0] = readCount;
				int[] tempVar5 = new int[1];
				tempVar5[0] = FErrorCode;
				String[] tempVar6 = new String[1];
				tempVar6[0] = FComment;
				// the data is read in place after the reply header
				doReadFile(getHandles(handleIndex).getData(), ofs, tempVar3, (tmp != null ? tmp.length : 0) + 4, len, tempVar4, tempVar5, tempVar6);
				FOutBuffer = tempVar3[0];
				readCount = tempVar4[0];
				FErrorCode = tempVar5[0];
				FComment = tempVar6[0];
				// nothing left to read at this offset: the client gets SSH_FX_EOF
				if (FErrorCode == 0 && readCount == 0 && len > 0)
					FErrorCode = 1;
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// The header is rebuilt with the actual byte count, which can be smaller than
					// len.
					tmp1 = SBUtils.getBytes32(id);
					tmp2 = SBUtils.getBytes32(readCount);
					tmp = SBUtils.sbConcatArrays((byte) 103, tmp1, tmp2);
					byte[][] tempVar7 = new byte[1][];
					tempVar7[0] = tmp1;
					SBUtils.releaseArray(tempVar7);
					tmp1 = tempVar7[0];
					byte[][] tempVar8 = new byte[1][];
					tempVar8[0] = tmp2;
					SBUtils.releaseArray(tempVar8);
					tmp2 = tempVar8[0];
					toSend = (tmp != null ? tmp.length : 0);
					// The header goes to index 4, directly before the data already read in place,
					// so sendReply covers 9 + readCount bytes.
					SBUtils.sbMove(tmp, 0, FOutBuffer, 4, toSend);
					sendReply(toSend + readCount);
				}
			}
		}
		finally
		{
			byte[][] tempVar9 = new byte[1][];
			tempVar9[0] = handleBuf;
			SBUtils.releaseArray(tempVar9);
			handleBuf = tempVar9[0];
			byte[][] tempVar10 = new byte[1][];
			tempVar10[0] = tmp;
			SBUtils.releaseArray(tempVar10);
			tmp = tempVar10[0];
		}
	}

	protected void sftpParseFxpWrite(int id, int Size)
	{
		byte[] tmp = new byte[0];
		int offset = 0;
		int len = 0;
		long ofs = 0L;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (tmp != null ? tmp.length : 0) + 4;
			ofs = SBSSHUtils.readUINT64(FInBuffer, offset + 5, Size);
			len = SBSSHUtils.readLength(FInBuffer, offset + 5 + 8, Size);
			handleIndex = stringToHandle(tmp);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				// This skips the 8-byte file offset and the 4-byte data length, so offset now
				// points at the data itself.
				offset += 12;
				// Widening to long keeps offset + 5 + len from wrapping past int range. The data
				// must fit inside both Size and the real buffer before any of it reaches
				// doWriteFile.
				if (len < 0 || (long) offset + 5 + len > Size || (long) offset + 5 + len > (FInBuffer != null ? FInBuffer.length : 0))
				{
					sftpSendFxpStatus(id, 5, "Bad message", "");
					return;
				}

				int[] tempVar = new int[1];
				tempVar[0] = FErrorCode;
				String[] tempVar2 = new String[1];
				tempVar2[0] = FComment;
				doWriteFile(getHandles(handleIndex).getData(), ofs, FInBuffer, offset + 5, len, tempVar, tempVar2);
				FErrorCode = tempVar[0];
				FComment = tempVar2[0];
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpStatus(id, 0, "", "");
				}
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = tmp;
			SBUtils.releaseArray(tempVar3);
			tmp = tempVar3[0];
		}
	}

	protected void sftpParseFxpRemove(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);

			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRemove(path, tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
		}
	}

	protected void sftpParseFxpRename(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		String newPath = "";
		int offset = 0;
		int Flags = 0;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (Buf != null ? Buf.length : 0) + 4;
			path = decodeString(Buf);
			Buf = SBSSHUtils.readBuffer(FInBuffer, offset + 5, Size);
			// offset now spans both strings. With 3-byte and 5-byte paths it is 7 + 9 = 16.
			offset = offset + (Buf != null ? Buf.length : 0) + 4;
			newPath = decodeString(Buf);
			// A rename flags word is only read for versions above 5. Otherwise no flags are
			// passed.
			if (FServerVersion <= 5)
			{
				Flags = 0;
			}
			else
			{
				Flags = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
			}
			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRenameFile(path, newPath, SBSftpCommon.uInt32ToRenameFlags(Flags), tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
			String[] tempVar5 = new String[1];
			tempVar5[0] = newPath;
			SBUtils.releaseString(tempVar5);
			newPath = tempVar5[0];
		}
	}

	protected void sftpParseFxpSetStat(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		TElSftpFileAttributes a = null;
		int offset = 0;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);
			offset = (Buf != null ? Buf.length : 0) + 4;
			a = new TElSftpFileAttributes();
			try
			{
				loadAttrs(FInBuffer, offset + 5, Size, a);

				int[] tempVar = new int[1];
				tempVar[0] = FErrorCode;
				String[] tempVar2 = new String[1];
				tempVar2[0] = FComment;
				doSetAttributes(path, a, tempVar, tempVar2);
				FErrorCode = tempVar[0];
				FComment = tempVar2[0];

			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = a;
				SBUtils.freeAndNil(os);
				a = (TElSftpFileAttributes) os[0];
			}
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
		}
	}

	protected void sftpParseFxpFSetStat(int id, int Size)
	{
		byte[] tmp = new byte[0];
		TElSftpFileAttributes a = null;
		int offset = 0;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (tmp != null ? tmp.length : 0) + 4;
			a = new TElSftpFileAttributes();
			try
			{
				// The attributes are parsed before the handle is checked, so a malformed attribute
				// block is handled even when the handle is invalid.
				loadAttrs(FInBuffer, offset + 5, Size, a);
				handleIndex = stringToHandle(tmp);
				if (!isValidHandle(handleIndex))
				{
					sftpSendFxpStatus(id, 9, "Invalid handle", "");
				}
				else
				{

					int[] tempVar = new int[1];
					tempVar[0] = FErrorCode;
					String[] tempVar2 = new String[1];
					tempVar2[0] = FComment;
					doSetAttributes2(getHandles(handleIndex).getData(), a, tempVar, tempVar2);
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];
					if (FErrorCode != 0)
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
					else
					{
						sftpSendFxpStatus(id, 0, "", "");
					}
				}
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = a;
				SBUtils.freeAndNil(os);
				a = (TElSftpFileAttributes) os[0];
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = tmp;
			SBUtils.releaseArray(tempVar3);
			tmp = tempVar3[0];
		}
	}

/**
 * SSH SFTP server implementation.
 */

    /**
     * Handles a link request. Fields start at offset 5: new link path, existing path, then a
     * boolean that picks symbolic (true) or hard (false).
     */
    protected void sftpParseFxpLink(int id, int Size) {
        String NewLinkPath = "";
        String ExistingPath = "";
        byte[] Buf = new byte[0];
        boolean SymLink = false;
        int Index = 0;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            // Index counts the bytes taken so far, the string plus its 4-byte length prefix. For a
            // 10-byte path, Index is 14 and the next field starts at offset 19.
            Index = (Buf != null ? Buf.length : 0) + 4;
            NewLinkPath = decodeString(Buf);
            Buf = SBSSHUtils.readBuffer(FInBuffer, Index + 5, Size);
            // Index adds the second string, so the boolean sits right after both. With 10- and
            // 6-byte paths that is 14 + 10 = 24, read at offset 29.
            Index = (Index + (Buf != null ? Buf.length : 0) + 4);
            ExistingPath = decodeString(Buf);
            SymLink = SBSSHUtils.readBoolean(FInBuffer, Index + 5, Size);
            // These one-element arrays act as out parameters. The handler starts from the last
            // stored code and comment, and whatever it leaves is stored and decides the reply.
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            if (!SymLink) {
                doCreateHardLink(NewLinkPath, ExistingPath, ErrorCode, Comment);
            } else {
                doCreateSymLink(NewLinkPath, ExistingPath, ErrorCode, Comment);
            }
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "Success", "");
            }
        } finally {
            // Runs on every exit path, including when a read or handler throws.
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseString(new String[] { NewLinkPath });
            SBUtils.releaseString(new String[] { ExistingPath });
        }
    }

    /**
     * Handles a symlink request. It reads the link path and then the target path, and always
     * creates a symbolic link.
     */
    protected void sftpParseFxpSymLink(int id, int Size) {
        String LinkPath = "";
        String TargetPath = "";
        byte[] Buf = new byte[0];
        int Index = 0;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            LinkPath = decodeString(Buf);
            // Only one string comes before the target, so Index is that string's length plus its
            // 4-byte prefix.
            Index = (Buf != null ? Buf.length : 0) + 4;
            Buf = SBSSHUtils.readBuffer(FInBuffer, Index + 5, Size);
            TargetPath = decodeString(Buf);
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doCreateSymLink(LinkPath, TargetPath, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "Success", "");
            }
        } finally {
            SBUtils.releaseString(new String[] { LinkPath });
            SBUtils.releaseString(new String[] { TargetPath });
            SBUtils.releaseArray(new byte[][] { Buf });
        }
    }

    /**
     * Handles a read-link request. On success it replies with a name packet built from Info, not
     * with a status.
     */
    protected void sftpParseFxpReadLink(int id, int Size) {
        byte[] Buf = new byte[0];
        String Path = "";
        TElSftpFileInfo Info = null;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Path = decodeString(Buf);
            Info = new TElSftpFileInfo();
            try {
                int[] ErrorCode = new int[] { FErrorCode };
                String[] Comment = new String[] { FComment };
                doReadSymLink(Path, Info, ErrorCode, Comment);
                FErrorCode = ErrorCode[0];
                FComment = Comment[0];
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    sftpSendFxpName(id, Info);
                }
            } finally {
                // Info is freed even if the handler or the reply throws.
                SBUtils.freeAndNil(new Object[] { Info });
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseString(new String[] { Path });
        }
    }

    /**
     * Handles a block request: handle string, then 8-byte start, 8-byte length and 4-byte mask.
     * For a 4-byte handle, Index is 8, so these are read at offsets 13, 21 and 29.
     */
    protected void sftpParseFxpBlock(int id, int Size) {
        byte[] HandleStr = new byte[0];
        int HandleInt = 0;
        int Index = 0;
        long Start = 0;
        long Len = 0;
        int RawMask = 0;
        int Mask = 0;
        TSBSftpHandle Handle = null;
        TObject Data = null;
        try {
            HandleStr = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Index = (HandleStr != null ? HandleStr.length : 0) + 4;
            Start = SBSSHUtils.readUINT64(FInBuffer, Index + 5, Size);
            Len = SBSSHUtils.readUINT64(FInBuffer, Index + 13, Size);
            RawMask = SBSSHUtils.readLength(FInBuffer, Index + 21, Size);
            HandleInt = stringToHandle(HandleStr);
            // An unknown handle gets status 9 carrying the stored comment, and no handler is
            // called.
            if (!isValidHandle(HandleInt)) {
                sftpSendFxpStatus(id, 9, FComment, "");
                return;
            }
            Handle = getHandles(HandleInt);
            Data = Handle.getData();
            // The raw wire mask is turned into a file-open access value before the handler sees
            // it.
            Mask = SBSftpCommon.uInt32ToFileOpenAccess(RawMask);
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doBlock(Data, Start, Len, Mask, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "", "");
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { HandleStr });
        }
    }

    /**
     * Handles an unblock request. It has the same layout as a block request but no mask.
     */
    protected void sftpParseFxpUnblock(int id, int Size) {
        byte[] HandleStr = new byte[0];
        int HandleInt = 0;
        int Index = 0;
        long Start = 0;
        long Len = 0;
        TSBSftpHandle Handle = null;
        TObject Data = null;
        try {
            HandleStr = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Index = (HandleStr != null ? HandleStr.length : 0) + 4;
            Start = SBSSHUtils.readUINT64(FInBuffer, Index + 5, Size);
            Len = SBSSHUtils.readUINT64(FInBuffer, Index + 13, Size);
            HandleInt = stringToHandle(HandleStr);
            if (!isValidHandle(HandleInt)) {
                sftpSendFxpStatus(id, 9, FComment, "");
                return;
            }
            Handle = getHandles(HandleInt);
            Data = Handle.getData();
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doUnblock(Data, Start, Len, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "", "");
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { HandleStr });
        }
    }

    /**
     * Handles an extended request. It checks the payload bounds, sends known names to their own
     * parsers, and passes everything else to doExtendedRequest.
     */
    protected void sftpParseFxpExtended(int id, int Size) {
        byte[] Buf = new byte[0];
        TSBString Path = new TSBString();
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Comment = new TSBString();
        // the parse handlers set Cont to pass the request on to doExtendedRequest
        TSBBoolean Cont = new TSBBoolean();
        TElMemoryStream Str = null;
        int Index = 0;
        int ReqPos = 0;
        byte[] ReqName = new byte[0];
        byte[] ReqData = new byte[0];
        try {
            ReqName = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            // ReqPos is the offset of the data after the name: 5, plus the 4-byte prefix, plus the
            // name. An 8-byte name gives 17.
            ReqPos = (ReqName != null ? ReqName.length : 0) + 9;
            // The payload runs up to offset Size. With Size 30 and an 8-byte name, this gives
            // 30 - 17 = 13 bytes.
            int ReqDataLen = Size - ReqPos;
            // A negative length, or data past the end of FInBuffer, is answered with status 5
            // before anything is copied.
            if (ReqDataLen < 0 || FInBuffer == null || ReqPos > FInBuffer.length || ReqDataLen > FInBuffer.length - ReqPos) {
                sftpSendFxpStatus(id, 5, "Bad message", "");
                return;
            }
            byte[][] ReqDataRef = new byte[][] { ReqData };
            SBUtils.setLength(ReqDataRef, ReqDataLen);
            ReqData = ReqDataRef[0];
            SBUtils.sbMove(FInBuffer, ReqPos, ReqData, 0, ReqDataLen);
            if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_TEXTSEEK))) {
                // Text seek re-reads the whole packet from Size and ignores ReqData. It never
                // falls through.
                sftpParseFxpTextSeek(id, Size);
                return;
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSION_SELECT))) {
                // Cont is cleared before each parser. A parser that answers the request leaves it
                // false. Setting it true sends the request on to doExtendedRequest below.
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseVersionSelect(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseVendorID(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_TRANSLATION_CONTROL))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseFilenameTranslationControl(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME)) ||
                    SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCheckFile(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseSpaceAvailable(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_STATVFS))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseStatVFS(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_FILE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCopyRemoteFile(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_DATA))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCopyRemoteData(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_HOME_DIRECTORY))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseHomeDirectory(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_GET_TEMP_FOLDER)) &&
                    (FOnRequestTempFolder.method.code != null)) {
                TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
                TSBString.assign(FComment).fpcDeepCopy(Comment);
                TSBString.assign("").fpcDeepCopy(Path);
                FOnRequestTempFolder.invoke(this, Path, ErrorCode, Comment);
                FErrorCode = TSBInteger.assign(ErrorCode);
                FComment = TSBString.assign(Comment);
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    // On success the folder path goes back as a single-name packet.
                    sftpSendFxpName0(id, TSBString.assign(Path));
                }
                return;
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_MAKE_TEMP_FOLDER)) &&
                    (FOnMakeTempFolder.method.code != null)) {
                TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
                TSBString.assign(FComment).fpcDeepCopy(Comment);
                TSBString.assign("").fpcDeepCopy(Path);
                FOnMakeTempFolder.invoke(this, Path, ErrorCode, Comment);
                FErrorCode = TSBInteger.assign(ErrorCode);
                FComment = TSBString.assign(Comment);
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    sftpSendFxpName0(id, TSBString.assign(Path));
                }
                return;
            }

            // Index equals ReqPos, the offset of the request data.
            Index = 9 + (ReqName != null ? ReqName.length : 0);
            // -4 is for the length prefix of the request name
            Size -= (4 + (ReqName != null ? ReqName.length : 0));
            Str = new TElMemoryStream();
            try {
                // This is the default reply: if doExtendedRequest leaves the code untouched, the
                // client gets status 8.
                FErrorCode = 8;
                FComment = "Unsupported extension";
                int[] RequestErrorCode = new int[] { FErrorCode };
                String[] RequestComment = new String[] { FComment };
                doExtendedRequest(SBUtils.stringOfBytes(ReqName), FInBuffer, Index, Size - 5, Str, RequestErrorCode, RequestComment);
                FErrorCode = RequestErrorCode[0];
                FComment = RequestComment[0];
                if (FErrorCode == 0) {
                    byte[][] BufRef = new byte[][] { Buf };
                    // The stream length is cast to int because the reply buffer is an array.
                    SBUtils.setLength(BufRef, (int) Str.getLength());
                    Buf = BufRef[0];
                    // Writing leaves the stream position at the end, so it is rewound before the
                    // whole reply is read out.
                    Str.setPosition(0);
                    Str.read(Buf, 0, (Buf != null ? Buf.length : 0));
                    sftpSendFxpExtendedReply(id, Buf, 0, (Buf != null ? Buf.length : 0));
                } else {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                }
            } finally {
                SBUtils.freeAndNil(new Object[] { Str });
            }
        } finally {
            // The name, data and reply buffers are released on every path, including the early
            // returns above.
            SBUtils.releaseArray(new byte[][] { ReqName });
            SBUtils.releaseArray(new byte[][] { ReqData });
            SBUtils.releaseArray(new byte[][] { Buf });
        }
    }

	// -----------------------------------------------------------------------

	protected void sftpSendFxpVersion() {
		TSBBoolean Flag = new TSBBoolean();
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[][] Ref = new byte[1][];
		Object[] ObjRef = new Object[1];
		int I = 0;
		TElSftpNewlineExtension NewlineExt = null;
		TElSftpVersionsExtension VersionsExt = null;
		TElSftpFilenameCharsetExtension FCharsetExt = null;
		TElSftpVendorIDExtension VendorIDExt = null;
		try {

			// Pick the highest version not above the client's and not above 6 whose flag overlaps
			// FVersions; e.g. client 6 with only version 3 enabled gives I = 3, and no overlap
			// leaves I = -1.
			for (I = Math.min(FClientVersion,
					VersionIndeces.length - 1); I >= 0; I--) {
				if ((VersionIndeces[I] & FVersions) != 0) {
					break;
				}
			}
			// No common version: report error 100 and close without sending any reply.
			if (I >= 0) {
				FServerVersion = I;
			} else {
				doError(
						100,
						"Unsupported version");
				doClose();
				return;
			}

			// FVersion keeps the chosen version's flag, while FServerVersion keeps its number.
			FVersion = VersionIndeces[FServerVersion];

			// build the reply packet

			Tmp1 = SBUtils.getBytes32(FServerVersion);
			// The reply starts with packet type 2, then the chosen version as a 32-bit value.
			Tmp = SBUtils.sbConcatArrays((byte) 2,
					Tmp1);

			// The one-element array lets releaseArray replace the caller's reference.
			Ref[0] = Tmp1;
			SBUtils.releaseArray(Ref);
			Tmp1 = Ref[0];

			// extensions to be sent, depending on the server version

			// 3:

			if (FServerVersion >= 3) {
				// add supported newline extension

				NewlineExt = new TElSftpNewlineExtension();
				NewlineExt.setNewline(FNewLineConvention);
				Tmp1 = Tmp;
				Tmp2 = NewlineExt.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];

				ObjRef[0] = NewlineExt;
				SBUtils.freeAndNil(ObjRef);
				NewlineExt = (TElSftpNewlineExtension) ObjRef[0];
			}

			// Extensions are appended only from version 3 up, in a fixed order: newline,
			// supported, versions, filename-charset, vendor ID.
			if (FServerVersion >= 3) {
				// add supported extensions (here: supported operations)

				if (FServerVersion >= 5) {
					// Version 5 and above get the second format of the supported extension, lower
					// versions the first.
					FSupported.setVersion(2);
				} else {
					FSupported
							.setVersion(1);
				}
				Tmp1 = Tmp;
				Tmp2 = FSupported.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];
			}

			// FVersionSelect is true only when the versions extension was actually advertised.
			FVersionSelect = false;
			if (FServerVersion >= 3) {
				// add versions extension (version select extension)

				VersionsExt = new TElSftpVersionsExtension();
				VersionsExt.setVersions(FVersions);

				Tmp1 = Tmp;
				Tmp2 = VersionsExt.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];
				ObjRef[0] = VersionsExt;
				SBUtils.freeAndNil(ObjRef);
				VersionsExt = (TElSftpVersionsExtension) ObjRef[0];

				FVersionSelect = true;
			}

			FFTranslationControl = false;
			// UTF-8 is the default above version 3, and on version 3 only when FUseUTF8OnSFTP3 is
			// set.
			if ((FServerVersion > 3) || (FUseUTF8OnSFTP3)) {
				// use UTF8 per default

				FNegotiatedCharset = "utf8";
				FUseUTF8 = true;
			} else {
				// don't use UTF8 per default

				FNegotiatedCharset = "";
				FUseUTF8 = false;
			}

			if (FServerVersion >= 6) {
				// send filename-charset extension

				if (((FFilenameCharset == null) ? 0 : FFilenameCharset.length()) > 0
						&& !FFilenameCharset.equals("utf8")) {
					// Sent only for a non-empty charset other than "utf8"; sending it turns on
					// FFTranslationControl.
					FCharsetExt = new TElSftpFilenameCharsetExtension();
					// The finally block frees the extension even if writing it fails.
					try {
						FCharsetExt.setCharset(FFilenameCharset);
						Tmp1 = Tmp;
						Tmp2 = FCharsetExt.write();
						Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
						Ref[0] = Tmp1;
						SBUtils.releaseArray(Ref);
						Tmp1 = Ref[0];
						Ref[0] = Tmp2;
						SBUtils.releaseArray(Ref);
						Tmp2 = Ref[0];
					} finally {
						ObjRef[0] = FCharsetExt;
						SBUtils.freeAndNil(ObjRef);
						FCharsetExt = (TElSftpFilenameCharsetExtension) ObjRef[0];
					}

					FFTranslationControl = true;
				}
			}

			if (FServerVersion >= 3) {
				// send vendor ID extension

				VendorIDExt = new TElSftpVendorIDExtension();

				// The vendor ID follows the same UTF-8 choice made above.
				VendorIDExt.setUseUTF8(FUseUTF8);
				// With no handler the vendor ID is always sent; a handler can suppress it by
				// clearing Flag.
				if (FOnSendVendorID.method.code == null) {
					Flag = TSBBoolean.assign(true);
				} else {
					FOnSendVendorID.invoke(this, VendorIDExt, Flag);
				}

				if (TSBBoolean.assign(Flag)) {
					Tmp1 = Tmp;
					Tmp2 = VendorIDExt.write();
					Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					Ref[0] = Tmp1;
					SBUtils.releaseArray(Ref);
					Tmp1 = Ref[0];
					Ref[0] = Tmp2;
					SBUtils.releaseArray(Ref);
					Tmp2 = Ref[0];
				}

				ObjRef[0] = VendorIDExt;
				SBUtils.freeAndNil(ObjRef);
				VendorIDExt = (TElSftpVendorIDExtension) ObjRef[0];
			}

			// send reply
			SBUtils.sbMove(Tmp, 0, FOutBuffer, 4,
					Tmp != null ? Tmp.length : 0);

			// The payload was copied to FOutBuffer from offset 4, so its first four bytes are not
			// written here.
			sendReply(Tmp != null ? Tmp.length : 0);

			// The session is opened only after the version reply has gone out.
			doOpen();
		} finally {
			Ref[0] = Tmp;
			SBUtils.releaseArray(Ref);
			Tmp = Ref[0];
		}

	}

	// -----------------------------------------------------------------------

	protected void sftpSendFxpName0(int id, String name) {
		byte[] Tmp = new byte[0];
		byte[] Name1 = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[][] Ref = new byte[1][];
		int ToSend = 0;

		Name1 = encodeString(name);

		// Packet type 104, the request id and a name count of 1.
		Tmp1 = SBUtils.getByteArrayFromByte((byte) 104);
		Tmp2 = SBUtils.getBytes32(id);
		Tmp3 = SBUtils.getBytes32(1);
		Tmp4 = SBSSHUtils.writeString(Name1, false);
		Tmp5 = fakeAttrs();

		// From version 4 a name entry has no long name; below that the plain name is written twice
		// to fill the long-name field.
		if (FServerVersion >= 4) {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp5 });
		} else {
			// the name doubles as the long name
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp4, Tmp5 });
		}

		Ref[0] = Tmp1;
		SBUtils.releaseArray(Ref);
		Tmp1 = Ref[0];
		Ref[0] = Tmp2;
		SBUtils.releaseArray(Ref);
		Tmp2 = Ref[0];
		Ref[0] = Tmp3;
		SBUtils.releaseArray(Ref);
		Tmp3 = Ref[0];
		Ref[0] = Tmp4;
		SBUtils.releaseArray(Ref);
		Tmp4 = Ref[0];
		Ref[0] = Tmp5;
		SBUtils.releaseArray(Ref);
		Tmp5 = Ref[0];

		// that should fit
		ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0,
				132068L);
		// Replies longer than 132068 bytes are cut to that length before being copied.
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);

		Ref[0] = Tmp;
		SBUtils.releaseArray(Ref);
		Tmp = Ref[0];

		Ref[0] = Name1;
		SBUtils.releaseArray(Ref);
		Name1 = Ref[0];

		sendReply(ToSend);
	}

	// -----------------------------------------------------------------------

	protected void sftpSendFxpName(int id, TElSftpFileInfo name) {
		byte[] Tmp = new byte[0];
		byte[] Name1 = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp4a = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[][] Ref = new byte[1][];
		int ToSend = 0;

		Name1 = encodeString(name.getName());

		Tmp1 = SBUtils.getByteArrayFromByte((byte) 104);
		Tmp2 = SBUtils.getBytes32(id);
		Tmp3 = SBUtils.getBytes32(1);
		Tmp4 = SBSSHUtils.writeString(Name1, false);

		// Only versions below 4 carry a long name, taken from the file info.
		if (FServerVersion < 4) {
			Name1 = encodeString(name.getLongName());
			Tmp4a = SBSSHUtils.writeString(Name1, false);
		}

		Tmp5 = makeAttrs(name);

		if (FServerVersion >= 4) {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp5 });
		} else {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp4a, Tmp5 });
			Ref[0] = Tmp4a;
			SBUtils.releaseArray(Ref);
			Tmp4a = Ref[0];
		}

		Ref[0] = Tmp1;
		SBUtils.releaseArray(Ref);
		Tmp1 = Ref[0];
		Ref[0] = Tmp2;
		SBUtils.releaseArray(Ref);
		Tmp2 = Ref[0];
		Ref[0] = Tmp3;
		SBUtils.releaseArray(Ref);
		Tmp3 = Ref[0];
		Ref[0] = Tmp4;
		SBUtils.releaseArray(Ref);
		Tmp4 = Ref[0];
		Ref[0] = Tmp5;
		SBUtils.releaseArray(Ref);
		Tmp5 = Ref[0];

		// that should fit
		ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0,
				132068L);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);

		Ref[0] = Tmp;
		SBUtils.releaseArray(Ref);
		Tmp = Ref[0];

		Ref[0] = Name1;
		SBUtils.releaseArray(Ref);
		Name1 = Ref[0];

		sendReply(ToSend);
	}

	// -----------------------------------------------------------------------

  
  
  
  /**
   * Builds a name reply from the first Count items of names, so names must hold at least Count
   * items. The header carries Count, not the list size. A Count of 0 sends only the type, id and a
   * zero count.
   */
  protected void sftpSendFxpNames(int id, ArrayList names, int Count, boolean LastNames)
  {
    byte[] Tmp = new byte[0];
    byte[] Name1 = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    byte[] Tmp3 = new byte[0];
    int i = 0;
    TElSftpFileInfo info = null;
    int ToSend = 0;
    
    Tmp2 = SBUtils.getBytes32(id);
    Tmp3 = SBUtils.getBytes32(Count);
    Tmp = SBUtils.sbConcatArrays((byte) 104, Tmp2, Tmp3);
    {
      // releaseArray receives the reference wrapped in a one-element array so it can replace it,
      // and the result is written back to the local.
      byte[][] tmp2Ref = {Tmp2};
      SBUtils.releaseArray(tmp2Ref);
      Tmp2 = tmp2Ref[0];
    }
    
    
    {
      byte[][] tmp3Ref = {Tmp3};
      SBUtils.releaseArray(tmp3Ref);
      Tmp3 = tmp3Ref[0];
    }
    
    
    // Visits i = 0 .. Count-1; the loop is skipped when Count is zero or negative.
    i = 0;
    if (Count - 1 >= i)
    {
      i--;
      do 
      {
        i++;
        info = (TElSftpFileInfo) names.getItem(i);
        Name1 = encodeString(info.getName());
        Tmp1 = Tmp;
        Tmp2 = SBSSHUtils.writeString(Name1, false);
        {
          byte[][] name1Ref = {Name1};
          SBUtils.releaseArray(name1Ref);
          Name1 = name1Ref[0];
        }
        
        
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        {
          byte[][] tmp1Ref = {Tmp1};
          SBUtils.releaseArray(tmp1Ref);
          Tmp1 = tmp1Ref[0];
        }
        
        
        {
          byte[][] tmp2Ref = {Tmp2};
          SBUtils.releaseArray(tmp2Ref);
          Tmp2 = tmp2Ref[0];
        }
        
        
        // The long name is written only when the server version is below 4.
        if (FServerVersion < 4)
        {
          Name1 = encodeString(info.getLongName());
          Tmp1 = Tmp;
          Tmp2 = SBSSHUtils.writeString(Name1, false);
          {
            byte[][] name1Ref = {Name1};
            SBUtils.releaseArray(name1Ref);
            Name1 = name1Ref[0];
          }
          
          
          Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
          {
            byte[][] tmp1Ref = {Tmp1};
            SBUtils.releaseArray(tmp1Ref);
            Tmp1 = tmp1Ref[0];
          }
          
          
          {
            byte[][] tmp2Ref = {Tmp2};
            SBUtils.releaseArray(tmp2Ref);
            Tmp2 = tmp2Ref[0];
          }
          
          
        }
        
        
        Tmp1 = Tmp;
        Tmp2 = makeAttrs(info);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        {
          byte[][] tmp1Ref = {Tmp1};
          SBUtils.releaseArray(tmp1Ref);
          Tmp1 = tmp1Ref[0];
        }
        
        
        {
          byte[][] tmp2Ref = {Tmp2};
          SBUtils.releaseArray(tmp2Ref);
          Tmp2 = tmp2Ref[0];
        }
        
        
      }
      while (!(i == Count - 1));
    }
    
    // The payload is capped at 132068 bytes and copied in after the first four bytes of
    // FOutBuffer, and list entries past the cap are dropped. With the flag byte below, FOutBuffer
    // must hold at least 132073 bytes.
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    // The flag byte is added only when the client version is exactly 6, and it counts toward
    // ToSend.
    if (FClientVersion == 6)
    {
      // end-of-list flag
      if (!LastNames)
      {
        FOutBuffer[4 + ToSend] = 0;
      }
      else
      {
        FOutBuffer[4 + ToSend] = 1;
      }
      
      ToSend++;
    }
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpAttrs(int id, TElSftpFileInfo inf)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    Tmp2 = makeAttrs(inf);
    Tmp = SBUtils.sbConcatArrays((byte) 105, Tmp1, Tmp2);
    {
      byte[][] tmp1Ref = {Tmp1};
      SBUtils.releaseArray(tmp1Ref);
      Tmp1 = tmp1Ref[0];
    }
    
    
    {
      byte[][] tmp2Ref = {Tmp2};
      SBUtils.releaseArray(tmp2Ref);
      Tmp2 = tmp2Ref[0];
    }
    
    
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] tmpRef = {Tmp};
      SBUtils.releaseArray(tmpRef);
      Tmp = tmpRef[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  /**
   * Layout: type byte, id, status code, message string, language string. A null or empty msg gives
   * an empty message string.
   */
  protected void sftpSendFxpStatus(int id, int code, String msg, String lng)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    byte[] Tmp3 = new byte[0];
    byte[] Tmp4 = new byte[0];
    byte[] Tmp5 = new byte[0];
    byte[] Tmp6 = new byte[0];
    byte[] Tmp7 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getByteArrayFromByte((byte) 101);
    Tmp2 = SBUtils.getBytes32(id);
    Tmp3 = SBUtils.getBytes32(code);
    
    if ((msg == null ? 0 : msg.length()) <= 0)
    {
      Tmp4 = SBUtils.emptyArray();
    }
    else
    {
      Tmp4 = encodeString(msg);
    }

    Tmp5 = SBSSHUtils.writeString(Tmp4, false);
    
    // language tag: the given one, or the server default
    if (((lng == null ? 0 : lng.length()) != 0))
    {
      if ((lng == null ? 0 : lng.length()) <= 0)
      {
        Tmp6 = SBUtils.emptyArray();
      }
      else
      {
        Tmp6 = encodeString(lng);
      }
    }
    else
    {
      
      if ((FLangTag == null ? 0 : FLangTag.length()) <= 0)
      {
        Tmp6 = SBUtils.emptyArray();
      }
      else
      {
        Tmp6 = encodeString(FLangTag);
      }
    }
    
    Tmp7 = SBSSHUtils.writeString(Tmp6, false);
    Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] {Tmp1, Tmp2, Tmp3, Tmp5, Tmp7});
    {
      byte[][] tmp1Ref = {Tmp1};
      SBUtils.releaseArray(tmp1Ref);
      Tmp1 = tmp1Ref[0];
    }
    
    
    {
      byte[][] tmp2Ref = {Tmp2};
      SBUtils.releaseArray(tmp2Ref);
      Tmp2 = tmp2Ref[0];
    }
    
    
    {
      byte[][] tmp3Ref = {Tmp3};
      SBUtils.releaseArray(tmp3Ref);
      Tmp3 = tmp3Ref[0];
    }
    
    
    {
      byte[][] tmp4Ref = {Tmp4};
      SBUtils.releaseArray(tmp4Ref);
      Tmp4 = tmp4Ref[0];
    }
    
    
    {
      byte[][] tmp5Ref = {Tmp5};
      SBUtils.releaseArray(tmp5Ref);
      Tmp5 = tmp5Ref[0];
    }
    
    
    {
      byte[][] tmp6Ref = {Tmp6};
      SBUtils.releaseArray(tmp6Ref);
      Tmp6 = tmp6Ref[0];
    }
    
    
    {
      byte[][] tmp7Ref = {Tmp7};
      SBUtils.releaseArray(tmp7Ref);
      Tmp7 = tmp7Ref[0];
    }
    
    
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] tmpRef = {Tmp};
      SBUtils.releaseArray(tmpRef);
      Tmp = tmpRef[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpHandle(int id, byte[] handle)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    Tmp2 = SBSSHUtils.writeString(handle, false);
    Tmp = SBUtils.sbConcatArrays((byte) 102, Tmp1, Tmp2);
    {
      byte[][] tmp1Ref = {Tmp1};
      SBUtils.releaseArray(tmp1Ref);
      Tmp1 = tmp1Ref[0];
    }
    
    
    {
      byte[][] tmp2Ref = {Tmp2};
      SBUtils.releaseArray(tmp2Ref);
      Tmp2 = tmp2Ref[0];
    }
    
    
    // Unlike the other replies, this size has no cap, so FOutBuffer must fit four bytes plus the
    // whole handle packet.
    ToSend = Tmp != null ? Tmp.length : 0;
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] tmpRef = {Tmp};
      SBUtils.releaseArray(tmpRef);
      Tmp = tmpRef[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpExtendedReply(int id, byte[] Buffer, int Offset, int Size)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    int Len = 0;
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    // The type byte -55 is 201 when read as unsigned.
    Tmp = SBUtils.sbConcatArrays((byte) -55, Tmp1);
    {
      byte[][] tmp1Ref = {Tmp1};
      SBUtils.releaseArray(tmp1Ref);
      Tmp1 = tmp1Ref[0];
    }
    
    
    Len = Tmp != null ? Tmp.length : 0;
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, Len);
    {
      byte[][] tmpRef = {Tmp};
      SBUtils.releaseArray(tmpRef);
      Tmp = tmpRef[0];
    }
    
    
    // Len is always 5 (type byte plus 4-byte id), so at most 132063 bytes of Buffer follow and the
    // whole reply stays within 132068.
    ToSend = SBUtils.min(Size, 132068 - Len);
    SBUtils.sbMove(Buffer, Offset, FOutBuffer, 4 + Len, ToSend);
    sendReply(Len + ToSend);
  }
  
  
  
  /**
   * Handles a text-seek extended request. A request with any other name returns without sending
   * any reply.
   */
  protected void sftpParseFxpTextSeek(int id, int Size)
  {
    byte[] ReqName = new byte[0];
    byte[] H = new byte[0];
    int Index = 0;
    int HandleIndex = 0;
    long LineNum = 0;
    TSBSftpHandle Handle = null;
    
        try
        {
          // FInBuffer starts with the type byte and the 4-byte id, so the name's length prefix
          // sits at 5 and its bytes start at 9.
          ReqName = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
          if (!SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_TEXTSEEK)))
          {
            
            return;
            
            
          }
          
          // handle string follows the request name and its 4-byte length prefix
          Index = 9 + (ReqName != null ? ReqName.length : 0);
          H = SBSSHUtils.readBuffer(FInBuffer, Index, Size);
          // Skips the handle bytes and their 4-byte prefix to reach the 64-bit line number. For
          // example, a 10-byte name puts the handle prefix at 19, and a 6-byte handle then puts
          // the line number at 29.
          Index = Index + (H != null ? H.length : 0) + 4;
          LineNum = SBSSHUtils.readUINT64(FInBuffer, Index, Size);
          HandleIndex = stringToHandle(H);
          if (!isValidHandle(HandleIndex))
          {
            sftpSendFxpStatus(id, 9, "Invalid handle", "");
          }
          else
          {
            Handle = getHandles(HandleIndex);
            if (!Handle.getDirectory())
            {
              {
                // doTextSeek receives the current FErrorCode and FComment, and its outputs are
                // stored back. A nonzero code afterwards becomes the status reply; otherwise
                // status 0 is sent.
                TObject data = Handle.FData;
                int[] codes = new int[1];
                codes[0] = FErrorCode;
                
                String[] comments = new String[1];
                
                {
                  comments[0] = FComment;
                  doTextSeek(data, LineNum, codes, comments);
                  FErrorCode = codes[0];
                  FComment = comments[0];
                }
              }
              
            }
            else
            {
              
              
              // Directory handles never reach doTextSeek.
              FErrorCode = 3;
              FComment = "Cannot seek directory";
              
            }
            
            if (FErrorCode != 0)
            {
              sftpSendFxpStatus(id, FErrorCode, FComment, "");
            }
            else
            {
              
              sftpSendFxpStatus(id, 0, "", "");
              
            }
            
          }
          
          
        }
        finally
        {
          {
            byte[][] reqNameRef = {ReqName};
            SBUtils.releaseArray(reqNameRef);
            ReqName = reqNameRef[0];
          }
          
          
          {
            byte[][] hRef = {H};
            SBUtils.releaseArray(hRef);
            H = hRef[0];
          }
          
          
        }

  }
  
  
  
  protected void sftpParseVersionSelect(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
  {
    TElSftpVersionSelectExtension VerSelectExt = null;
    
    // Cont is cleared on every path before anything else.
    TSBBoolean.assign(false).fpcDeepCopy(Cont);
    
    // When version selection is disabled, the session is closed after the error status.
    if (!FVersionSelect)
    {
      
      FErrorCode = 101;
      FComment = "Invalid packet";
      sftpSendFxpStatus(id, FErrorCode, FComment, "");
      close();
      
    }
    else
    {
      
      
      VerSelectExt = new TElSftpVersionSelectExtension();
      VerSelectExt.setExtType(ExtName);
      VerSelectExt.setExtData(ExtData);
        try
        {
          if (!VerSelectExt.loadFromBuffer())
          {
            
            FErrorCode = 101;
            FComment = "Invalid packet";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
            return;
            
          }
          
          short version = VerSelectExt.getVersion();
          
          // FVersions is a bit set; the requested version is accepted only if its bit is present.
          if ((short)(FVersions & version) == 0)
          {
            
            FErrorCode = 100;
            FComment = "Unsupported version";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
          }
          else
          {
            
            // FServerVersion changes before the OK status and before doVersionChange runs, so
            // every later reply, such as whether long names are written, follows the new version.
            FVersion = VerSelectExt.getVersion();
            FServerVersion = VerSelectExt.getVersionInt();
            sftpSendFxpStatus(id, 0, "", "");
            
            doVersionChange(FVersion);
            
          }
          
        }
        finally
        {
          {
            Object[] verSelectExtRef = {VerSelectExt};
            SBUtils.freeAndNil(verSelectExtRef);
            VerSelectExt = (TElSftpVersionSelectExtension) verSelectExtRef[0];
          }
          
        }

      
    }
    
  }
  
  
  
  protected void sftpParseFilenameTranslationControl(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
  {
    TElSftpFilenameTranslationExtension FNameTranslationExt = null;
    
    TSBBoolean.assign(false).fpcDeepCopy(Cont);
    
    // Unlike version selection, a disabled translation extension gets an error status but the
    // session stays open.
    if (!FFTranslationControl)
    {
      
      FErrorCode = 8;
      FComment = "Unsupported extension";
      sftpSendFxpStatus(id, FErrorCode, FComment, "");
      
    }
    else
    {
      
      
      FNameTranslationExt = new TElSftpFilenameTranslationExtension();
      FNameTranslationExt.setExtType(ExtName);
      FNameTranslationExt.setExtData(ExtData);
        try
        {
          if (!FNameTranslationExt.loadFromBuffer())
          {
            
            FErrorCode = 101;
            FComment = "Invalid packet";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
            return;
            
          }
          
          // The reply is sent before FUseUTF8 changes, so its strings use the previous encoding.
          sftpSendFxpStatus(id, 0, "", "");
          
          if (!FNameTranslationExt.getDoTranslate())
          {
            // Without translation, the configured FFilenameCharset becomes the negotiated one.
            FNegotiatedCharset = FFilenameCharset;
            FUseUTF8 = false;
          }
          else
          {
            
            
            FNegotiatedCharset = "utf8";
            FUseUTF8 = true;
            
          }
          
        }
        finally
        {
          {
            Object[] nameTranslationExtRef = {FNameTranslationExt};
            SBUtils.freeAndNil(nameTranslationExtRef);
            FNameTranslationExt = (TElSftpFilenameTranslationExtension) nameTranslationExtRef[0];
          }
          
        }

      
    }
    
  }

	/**
	 * Handles a vendor-id extension request: Cont is cleared so the caller treats the request as
	 * answered here, and on a valid payload the parsed extension replaces the stored client vendor
	 * id.
	 */
	protected void sftpParseVendorID(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TElSftpVendorIDExtension VendorIDExt = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		VendorIDExt =  new TElSftpVendorIDExtension();
		((TSBSftpExtendedAttribute) VendorIDExt).setUseUTF8( FUseUTF8);
		((TSBSftpExtendedAttribute) VendorIDExt).setExtType( Ext_Name);
		((TSBSftpExtendedAttribute) VendorIDExt).setExtData( Ext_Data);
		try
		{
			if (!VendorIDExt.loadFromBuffer())
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
				Object[] wrap = new Object[1];
				wrap[0] = VendorIDExt;
				// freeAndNil takes a one-slot array to emulate a by-reference argument; copying
				// the slot back keeps the local reference in step with what was freed.
				SBUtils.freeAndNil(wrap);
				VendorIDExt = (TElSftpVendorIDExtension)wrap[0];
			}
			else
			{
				// Any vendor id stored by an earlier request is freed before being replaced, so
				// repeated requests keep a single stored instance.
				if (FClientVendorID != null)
				{
					Object[] wrap = new Object[1];
					wrap[0] = FClientVendorID;
					SBUtils.freeAndNil(wrap);
					FClientVendorID = (TElSftpVendorIDExtension)wrap[0];
				}
				// The new extension object now belongs to FClientVendorID, so it is not freed on
				// this path; only the failure and exception paths free it.
				FClientVendorID = VendorIDExt;
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		catch(Exception E)
		{
			// The exception is rethrown only when the default handler asks for it; otherwise it is
			// dropped after the local extension is freed.
			if (SBUtils.defaultExceptionHandler(E))
				throw E;
			Object[] wrap = new Object[1];
			wrap[0] = VendorIDExt;
			SBUtils.freeAndNil(wrap);
			VendorIDExt = (TElSftpVendorIDExtension)wrap[0];
		}
	}

	/**
	 * Handles a check-file request by path or by handle; Cont becomes true only when no matching
	 * handler is assigned, leaving the request to the caller.
	 */
	protected void sftpParseCheckFile(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		TElSftpCheckFileExtension CheckFileExt = null;
		TElSftpCheckFileReply CheckFileReply = null;
		TSBSftpHandle Handle = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		CheckFileExt = new  TElSftpCheckFileExtension();
		((TSBSftpExtendedAttribute) CheckFileExt).setUseUTF8( FUseUTF8);
		((TSBSftpExtendedAttribute) CheckFileExt).setExtType( Ext_Name);
		((TSBSftpExtendedAttribute) CheckFileExt).setExtData( Ext_Data);
		CheckFileReply = new  TElSftpCheckFileReply();
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			if (!CheckFileExt.loadFromBuffer())
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
				// A malformed check-file payload sends the error status and then closes the
				// server.
				close();
			}
			else
			{
				// A non-empty name takes precedence, so the handle is looked at only when the name
				// is empty or the name handler is unassigned.
				if ((CheckFileExt.getName() != null? CheckFileExt.getName().length()
						: 0) > 0 && FOnRequestFileHash.method.code != null)
				{
					// The handler is seeded with the current error code and comment, and whatever
					// it leaves in them decides the reply below.
					TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
					TSBString.assign(FComment).fpcDeepCopy(Comment);
					FOnRequestFileHash.invoke(this, CheckFileExt, CheckFileReply, ErrorCode, Comment);
					FErrorCode = ErrorCode.value;
					FComment = Comment.value;
				}
				else if ((CheckFileExt.getHandle() != null? CheckFileExt.getHandle().length: 0) > 0 && FOnRequestFileHashByHandle.method.code != null)
				{
					if (!isValidHandle(stringToHandle(CheckFileExt.getHandle())))
					{
						FErrorCode = 9;
						FComment = "Invalid handle";
					}
					else
					{
						Handle = getHandles(stringToHandle(CheckFileExt.getHandle()));
						if (Handle != null)
						{
							// Hashing by handle is refused for directory handles, which get a
							// different status code than an unknown handle.
							if (!Handle.getDirectory())
							{
								TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
								TSBString.assign(FComment).fpcDeepCopy(Comment);
								FOnRequestFileHashByHandle.invoke(this, Handle.getData(), CheckFileExt, CheckFileReply, ErrorCode, Comment);
								FErrorCode = TSBInteger.assign(ErrorCode);
								FComment = TSBString.assign(Comment);
							}
							else
							{
								FErrorCode = 24;
								FComment = "Invalid handle";
							}
						}
						else
						{
							FErrorCode = 9;
							FComment = "Invalid handle";
						}
					}
				}
				else
				{
					// no handler assigned: leave the request to the caller
					TSBBoolean.assign(true).fpcDeepCopy(Cont);
					return;
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					CheckFileReply.saveToBuffer();
					// A reply that serializes to zero bytes is answered with an "Unsupported
					// value" status instead of an empty extended reply.
					if ((((TElSftpExtendedReply) CheckFileReply).getReplyData() != null? ((TElSftpExtendedReply) CheckFileReply).getReplyData().length: 0) != 0)
					{
						sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) CheckFileReply).getReplyData(), 0, ((TElSftpExtendedReply) CheckFileReply).getReplyData() != null? ((TElSftpExtendedReply) CheckFileReply).getReplyData().length: 0);
					}
					else
					{
						FErrorCode = 4;
						FComment = "Unsupported value";
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
				}
			}
		}
		finally
		{
			// This finally block also runs on the early return taken when no handler is assigned,
			// so both objects are always freed.
			Object[] wrap = new Object[1];
			wrap[0] = CheckFileExt;
			SBUtils.freeAndNil(wrap);
			CheckFileExt = (TElSftpCheckFileExtension)wrap[0];
			{
				Object[] wrap1 = new Object[1];
				wrap1[0] = CheckFileReply;
				SBUtils.freeAndNil(wrap1);
				CheckFileReply = (TElSftpCheckFileReply)wrap1[0];
			};
		};
	}

	/**
	 * Handles a space-available request; the payload holds one encoded path, and a decode failure
	 * is turned into an empty path.
	 */
	protected void sftpParseSpaceAvailable(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		byte[] Buf = new byte[0];
		String Path = "";
		TElSftpSpaceAvailableReply SpaceAvailReply = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				// A null payload is read as zero bytes.
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Path = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Path = "";
			}
			SpaceAvailReply = new  TElSftpSpaceAvailableReply();
			try
			{
				// An empty path, including one produced by a failed decode, is answered as an
				// invalid packet without calling the handler.
				if ((Path == null ? 0 : Path.length()) <= 0)
				{
					FErrorCode = 101;
					FComment = "Invalid packet";
				}
				else
				{
					if (FOnRequestAvailableSpace.method.code != null)
					{
						TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
						TSBString.assign(FComment).fpcDeepCopy(Comment);
						FOnRequestAvailableSpace.invoke(this, Path, SpaceAvailReply, ErrorCode, Comment);
						FErrorCode = TSBInteger.assign(ErrorCode);
						FComment = TSBString.assign(Comment);
					}
					else
					{
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						return;
					}
				}
				// An extended reply is sent only when the error code is zero; any other value is
				// reported as a status with the current comment.
				if (FErrorCode == 0)
				{
					SpaceAvailReply.saveToBuffer();
					sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) SpaceAvailReply).getReplyData(), 0, ((TElSftpExtendedReply) SpaceAvailReply).getReplyData() != null? ((TElSftpExtendedReply) SpaceAvailReply).getReplyData().length: 0);
				}
				else
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
			}
			finally
			{
				Object[] wrap = new Object[1];
				wrap[0] = SpaceAvailReply;
				SBUtils.freeAndNil(wrap);
				SpaceAvailReply = (TElSftpSpaceAvailableReply)wrap[0];
			};
		}
		finally
		{
			// The buffer and path are released on every exit, including the return taken when no
			// handler is assigned.
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
			String[] strArr = new String[1];
			strArr[0] = Path;
			SBUtils.releaseString(strArr);
			Path = strArr[0];
		}
	}

	/**
	 * Handles a statvfs request using the same path decoding, empty-path check and reply rules as
	 * the space-available handler.
	 */
	protected void sftpParseStatVFS(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode =  new TSBInteger();
		TSBString Comment =  new TSBString();
		byte[] Buf = new byte[0];
		String Path = "";
		TElSftpStatVFSReply Reply = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Path = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Path = "";
			}
			Reply = new  TElSftpStatVFSReply();
			try
			{
				if ((Path == null ? 0 : Path.length()) <= 0)
				{
					FErrorCode = 101;
					FComment = "Invalid packet";
				}
				else
				{
					if (FonRequestStatVFS.method.code != null)
					{
						TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
						TSBString.assign(FComment).fpcDeepCopy(Comment);
						FonRequestStatVFS.invoke(this, Path, Reply, ErrorCode, Comment);
						FErrorCode = TSBInteger.assign(ErrorCode);
						FComment = TSBString.assign(Comment);
					}
					else
					{
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						return;
					}
				};
				if (FErrorCode == 0)
				{
					Reply.saveToBuffer();
					sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) Reply).getReplyData(), 0, ((TElSftpExtendedReply) Reply).getReplyData() != null? ((TElSftpExtendedReply) Reply).getReplyData().length: 0);
				}
				else
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
			}
			finally
			{
				Object[] wrap = new Object[1];
				wrap[0] = Reply;
				SBUtils.freeAndNil(wrap);
				Reply = (TElSftpStatVFSReply)wrap[0];
			}
		}
		finally
		{
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
			String[] strArr = new String[1];
			strArr[0] = Path;
			SBUtils.releaseString(strArr);
			Path = strArr[0];
		}
	}

	/**
	 * Handles a home-directory request; the payload holds one encoded user name, and the reply
	 * carries the path set by the handler.
	 */
	protected void sftpParseHomeDirectory(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBString Path = new  TSBString();
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		String Username = "";
		byte[] Buf = new byte[0];
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Username = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Username = "";
			};
			if ((Username == null ? 0 : Username.length()) <= 0)
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
			}
			else
			{
				if (FOnRequestHomeDirectory.method.code != null)
				{
					TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
					TSBString.assign(FComment).fpcDeepCopy(Comment);
					// Path is reset before each call, so a handler that leaves it untouched
					// returns an empty path.
					TSBString.assign("").fpcDeepCopy(Path);
					FOnRequestHomeDirectory.invoke(this, Username, Path, ErrorCode, Comment);
					FErrorCode = TSBInteger.assign(ErrorCode);
					FComment = TSBString.assign(Comment);
				}
				else
				{
					TSBBoolean.assign(true).fpcDeepCopy(Cont);
					return;
				}
			};
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpName0(id, TSBString.assign(Path));
			}
		}
		finally
		{
			String[] strArr = new String[1];
			strArr[0] = Username;
			SBUtils.releaseString(strArr);
			Username = strArr[0];
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
		}
	}

    /**
     * Parses a copy-file extended request and hands source, destination and the overwrite flag to
     * FOnCopyRemoteFile. Exactly one status reply is sent unless no handler is assigned.
     */
    protected void sftpParseCopyRemoteFile(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
    {
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Comment = new TSBString();
        TElSftpCopyFileExtension CopyFileExt;

        // Cont is cleared first so that every early exit, including a parse failure, tells the
        // caller the request was answered here. Only a missing handler sets it back to true.
        TSBBoolean.assign(false).fpcDeepCopy(Cont);
        CopyFileExt = new TElSftpCopyFileExtension();
        CopyFileExt.setUseUTF8(FUseUTF8);
        CopyFileExt.setExtType(ExtName);
        CopyFileExt.setExtData(ExtData);
        try 
        {
            if (!CopyFileExt.loadFromBuffer())
            {
                FErrorCode = 101;
                FComment = "Invalid packet";
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
                return;
            }
            // The event object is always created by the constructor, so only its method code has
            // to be checked for an assigned handler.
            if (((TElSFTPServerCopyRemoteFileEvent) FOnCopyRemoteFile).method.code != null)
            {
                // The handler gets the current FErrorCode and FComment as its starting values, and
                // whatever it leaves in them is copied back, so the fields always hold the last
                // reported result.
                TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
                TSBString.assign(FComment).fpcDeepCopy(Comment);
                FOnCopyRemoteFile.invoke(this, CopyFileExt.getSource(), CopyFileExt.getDestination(), CopyFileExt.getOverwrite(), ErrorCode, Comment);
                FErrorCode = TSBInteger.assign(ErrorCode);
                FComment = TSBString.assign(Comment);
                // A nonzero code sends the handler's comment; zero sends status 0 with an empty
                // message, so any comment set on success is dropped.
                if (FErrorCode!= 0)
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                else
                	sftpSendFxpStatus(id, 0, "", "");
            }
            else
                // no handler assigned: let the caller process the request further
                TSBBoolean.assign(true).fpcDeepCopy(Cont);
        } finally
        {
            // This runs on every path, including the early return after a bad packet. The
            // one-element array lets freeAndNil clear the reference, and reading it back keeps the
            // local in step.
            Object[] objRef = new Object[1];
            objRef[0] = CopyFileExt;
            SBUtils.freeAndNil(objRef);
            CopyFileExt = (TElSftpCopyFileExtension)objRef[0];
        }
    }

    /**
     * Same flow as the copy-file handler, but the request carries two open handles, offsets and a
     * length instead of paths.
     */
    protected void sftpParseCopyRemoteData(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
    {
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Comment = new TSBString();
        TElSftpCopyDataExtension CopyDataExt;
        int SrcHndl;
        int DstHndl;
        TSBSftpHandle Src;
        TSBSftpHandle Dst;

        SrcHndl = 0;
        DstHndl = 0;
        Src = null;
        Dst = null;
        TSBBoolean.assign(false).fpcDeepCopy(Cont);
        CopyDataExt = new TElSftpCopyDataExtension(); 
        CopyDataExt.setExtType(ExtName);
        CopyDataExt.setExtData(ExtData);
        try 
        {
            if (!CopyDataExt.loadFromBuffer())
            {
                FErrorCode = 101;
                FComment = "Invalid packet";
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
                return;
            }
            if (((TElSFTPServerCopyRemoteDataEvent) FOnCopyRemoteData).method.code == null)
            {
                // no handler assigned: let the caller process the request further
                TSBBoolean.assign(true).fpcDeepCopy(Cont);
                return;
            }
            // Handles are resolved only after a handler is known to be assigned, so without a
            // handler, bad handles are passed on through Cont unreported.
            SrcHndl = stringToHandle(CopyDataExt.getReadHandle());
            DstHndl = stringToHandle(CopyDataExt.getWriteHandle());
            // isValidHandle rejects a handle string that fails to parse (-1), an index out of
            // range and a slot that is not allocated, so all of them get status 9 with "Invalid
            // handle", and the handler never sees them.
            if (!isValidHandle(SrcHndl) || !isValidHandle(DstHndl))
            {
                FErrorCode = 9;
                FComment = "Invalid handle" ;
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
                return;
            }
            Src = getHandles(SrcHndl);
            Dst = getHandles(DstHndl);
            TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
            TSBString.assign(FComment).fpcDeepCopy(Comment);
            // The handler receives the data objects stored with the two handles, not the handle
            // numbers, plus the offsets and length exactly as parsed.
            FOnCopyRemoteData.invoke(this, Src.getData(), CopyDataExt.getReadOffset(), Dst.getData(), CopyDataExt.getWriteOffset(), CopyDataExt.getDataLength(), ErrorCode, Comment);
            FErrorCode = TSBInteger.assign(ErrorCode);
            FComment = TSBString.assign(Comment);
            if (FErrorCode!= 0)
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
           	else
           		sftpSendFxpStatus(id, 0, "", "");
        } finally
        {
            Object[] objRef = new Object[1];
            objRef[0] = CopyDataExt;
            SBUtils.freeAndNil(objRef);
            CopyDataExt = (TElSftpCopyDataExtension)objRef[0];
        }
    }

    /**
     * A null or empty value removes both converters and resets the charset to "". Any other value
     * reuses existing converters and only renames their charsets.
     */
    public final void setRemoteCharset(String Value)
    {
        if ((Value == null ? 0 : Value.length()) != 0)
        {
            // The two converters are always created and freed together, so testing one of them is
            // enough.
            if (FRemoteEncodingToLocal==null)
            {
                FRemoteEncodingToLocal = new TPlConverter();
                FRemoteEncodingFromLocal = new TPlConverter();
                // ToLocal converts from the remote charset to "unicode" and FromLocal converts the
                // reverse way. Only the remote side changes on later calls.
                FRemoteEncodingToLocal.setDstCharsetName("unicode");
                FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
            }
            FRemoteCharset = Value;
            FRemoteEncodingToLocal.setSrcCharsetName(Value);
            FRemoteEncodingFromLocal.setDstCharsetName(Value);
        }
        else
        {
            if (FRemoteEncodingToLocal != null)
            {
                Object[] toLocalRef = new Object[1];
                toLocalRef[0] = FRemoteEncodingToLocal;
                SBUtils.freeAndNil(toLocalRef);
                FRemoteEncodingToLocal = (TPlConverter)toLocalRef[0];
                Object[] fromLocalRef = new Object[1];
                fromLocalRef[0] = FRemoteEncodingFromLocal;
                SBUtils.freeAndNil(fromLocalRef);
                FRemoteEncodingFromLocal = (TPlConverter)fromLocalRef[0];
            }
            FRemoteCharset = "";
        }
    }

    /**
     * Every event object is created up front so handler checks such as method.code never meet a
     * null event.
     */
    public TElSFTPServer()
    {
        super();
        int i = 0;
        FOnError = new TSBSftpErrorEvent();
        FOnClose = new TNotifyEvent();
        FOnBlock = new TElSFTPServerBlockEvent();
        FOnUnblock = new TElSFTPServerUnblockEvent();
        FOnCloseHandle = new TElSFTPServerCloseHandleEvent();
        FOnCreateDirectory = new TElSFTPServerCreateDirectoryEvent();
        FOnCreateSymLink = new TElSFTPServerCreateSymLinkEvent();
        FOnCreateHardLink = new TElSFTPServerCreateHardLinkEvent();
        FOnFindClose = new TElSFTPServerFindCloseEvent();
        FOnFindFirst = new TElSFTPServerFindFirstEvent();
        FOnFindNext = new TElSFTPServerFindNextEvent();
        FOnOpen = new TNotifyEvent();
        FOnOpenFile = new TElSFTPServerOpenFileEvent();
        FOnReadFile = new TElSFTPServerReadEvent();
        FOnReadSymLink = new TElSFTPServerReadSymLinkEvent();
        FOnReceive = new TElSFTPServerReceiveEvent();
        FOnRemove = new TElSFTPServerRemoveEvent();
        FOnRenameFile = new TElSFTPServerRenameFileEvent();
        FOnRequestAbsolutePath = new TElSFTPServerRequestAbsolutePathEvent();
        FOnRequestAttributes = new TElSFTPServerRequestAttributesEvent();
        FOnRequestAttributes2 = new TElSFTPServerRequestAttributes2Event();
        FOnSend = new TElSFTPServerSendEvent();
        FOnSetAttributes = new TElSFTPServerSetAttributesEvent();
        FOnSetAttributes2 = new TElSFTPServerSetAttributes2Event();
        FOnTextSeek = new TElSFTPServerTextSeekEvent();
        FOnVersionChange = new TElSftpServerVersionChangeEvent();
        FOnWriteFile = new TElSFTPServerWriteEvent();
        
        FOnExtendedRequest = new TElSFTPServerExtendedRequestEvent();
        FOnSendVendorID = new TElSFTPServerSendVendorIDEvent();
        FOnRequestFileHash = new TElSFTPServerRequestFileHashEvent();
        FOnRequestFileHashByHandle = new TElSFTPServerRequestFileHashByHandleEvent();
        FOnRequestAvailableSpace = new TElSFTPServerRequestAvailableSpaceEvent();
        FonRequestStatVFS = new TElSFTPServerRequestStatVFSEvent();
        FOnRequestHomeDirectory = new TElSFTPServerRequestHomeDirectoryEvent();
        FOnCopyRemoteFile = new TElSFTPServerCopyRemoteFileEvent();
        FOnCopyRemoteData = new TElSFTPServerCopyRemoteDataEvent();
        FOnMakeTempFolder = new TElSFTPServerReturnPathEvent();
        FOnRequestTempFolder = new TElSFTPServerReturnPathEvent();
        FHandles = new ArrayList();
        byte[][] inBufferRef = new byte[1][];
        inBufferRef[0] = FInBuffer;
        // Input and output buffers start at 132072 bytes each. The array wrapper lets setLength
        // replace the buffer reference.
        SBUtils.setLength(inBufferRef, 132072);
        FInBuffer = inBufferRef[0];
        byte[][] outBufferRef = new byte[1][];
        outBufferRef[0] = FOutBuffer;
        SBUtils.setLength(outBufferRef, 132072);
        FOutBuffer = outBufferRef[0];
        FNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FFilenameCharset = "";
        FNegotiatedCharset = "";
        allocateHandles(16);

        FFileInfos = new ArrayList();
        // Starting at -1 and incrementing before each add, the loop stops after i reaches 63, so
        // FFileInfos holds 64 entries, indices 0 to 63.
        i=-1;
        do
        {
            i++;
            FFileInfos.add(new TElSftpFileInfo());
        } while (!(i == 63));

        FVersions = 127;
        FInBufferIndex = 0;
        FLangTag = "";
        FVersionSelect = false;
        FSupported = new TElSftpSupportedExtension();
        FSupported.fillDefault();
        FClientVendorID = null;
        FUseUTF8 = true;
        FUseUTF8OnSFTP3 = false;
        // Empty charset with null converters is the same state that setRemoteCharset leaves after
        // an empty value.
        FRemoteCharset = "";
        FRemoteEncodingToLocal = null;
        FRemoteEncodingFromLocal = null;
        FSharedResource = new TElSharedResource();

    }

	/**
	 * Tears down the server without firing the close callbacks. Handles are shrunk to zero before
	 * their list is freed, and each file info is freed before the list that holds it.
	 */
	@Override
	public void Destroy()
    {
		int i = 0;
		TElSftpFileInfo fileInfo = null;
    
       // This runs before FHandles is freed, because allocateHandles works on that list.
       allocateHandles(0);
       Object[] tempVar = new Object[1];
       tempVar[0] = FHandles;
       SBUtils.freeAndNil(tempVar);
       FHandles = (ArrayList) tempVar[0];
       {
        int last = FFileInfos.getCount() - 1;
        i = 0;
        if (last >= i)
        {
          // The same pre-decrement pattern as in close() is used, so an empty FFileInfos frees
          // nothing.
          i--;
          do
          {
            i++;
            fileInfo = (TElSftpFileInfo) FFileInfos.getItem(i);
            tempVar = new Object[1];
            tempVar[0] = fileInfo;
            SBUtils.freeAndNil(tempVar);
            fileInfo = (TElSftpFileInfo) tempVar[0];
          }
          while (last > i);
        }
      }
      tempVar = new Object[1];
      tempVar[0] = FSharedResource;
      SBUtils.freeAndNil(tempVar);
      FSharedResource = (TElSharedResource) tempVar[0];
      tempVar = new Object[1];
      tempVar[0] = FFileInfos;
      SBUtils.freeAndNil(tempVar);
      FFileInfos = (ArrayList) tempVar[0];
      tempVar = new Object[1];
      tempVar[0] = FSupported;
      SBUtils.freeAndNil(tempVar);
      FSupported = (TElSftpSupportedExtension) tempVar[0];
      if (FClientVendorID != null)
      {
        tempVar = new Object[1];
        tempVar[0] = FClientVendorID;
        SBUtils.freeAndNil(tempVar);
        FClientVendorID = (TElSftpVendorIDExtension) tempVar[0];
      }
      // The two converters are released as a pair, and only the first one is tested for null.
      if (FRemoteEncodingToLocal != null)
      {
        tempVar = new Object[1];
        tempVar[0] = FRemoteEncodingToLocal;
        SBUtils.freeAndNil(tempVar);
        FRemoteEncodingToLocal = (TPlConverter) tempVar[0];
        tempVar = new Object[1];
        tempVar[0] = FRemoteEncodingFromLocal;
        SBUtils.freeAndNil(tempVar);
        FRemoteEncodingFromLocal = (TPlConverter) tempVar[0];
      }
      byte[][] tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      byte[][] _tempVar2 = tempVar2;
      _tempVar2[0] = FInBuffer;
      SBUtils.releaseArray(_tempVar2);
      FInBuffer = _tempVar2[0];
      tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      _tempVar2 = tempVar2;
      _tempVar2[0] = FOutBuffer;
      SBUtils.releaseArray(_tempVar2);
      FOutBuffer = _tempVar2[0];
      tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      _tempVar2 = tempVar2;
      _tempVar2[0] = FNewLineConvention;
      SBUtils.releaseArray(_tempVar2);
      FNewLineConvention = _tempVar2[0];
      String[] tempVar3 = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar3, 0);
      String[] _tempVar3 = tempVar3;
      _tempVar3[0] = FFilenameCharset;
      SBUtils.releaseString(_tempVar3);
      FFilenameCharset = _tempVar3[0];
      tempVar3 = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar3, 0);
      _tempVar3 = tempVar3;
      _tempVar3[0] = FNegotiatedCharset;
      SBUtils.releaseString(_tempVar3);
      FNegotiatedCharset = _tempVar3[0];
      super.Destroy();
    }

	/**
	 * Releases every allocated handle, fires the close notification, and marks the server
	 * inactive. It is also called from dataAvailable when a packet header is invalid.
	 */
	public final void close()
	{
		String errstr = "";
		int errcode = 0;
		int I = 0;
		TSBSftpHandle handle = null;

		// All handle cleanup and state reset happen under the write lock. The finally block
		// releases it even if a close callback throws.
		FSharedResource.waitToWrite();
		try
		{
			int last = FHandles.getCount() - 1;
			I = 0;
			if (last >= I)
			{
				// The index is decremented so the pre-increment in the do-while visits 0 through
				// last. The whole loop is skipped when the list is empty.
				I--;
				do
				{
					I++;
					handle = getHandles(I);
					if (handle.getAllocated())
					{
						// release whatever the application still holds for this handle
						TObject data = handle.getData();
						int[] tempVar = new int[1];
						tempVar[0] = errcode;
						String[] tempVar2 = new String[1];
						system.fpc_initialize_array_unicodestring(tempVar2, 0);
						tempVar2[0] = errstr;
						// Directory handles are released through the find-close callback, and file
						// handles through the close-handle callback. The error code and text
						// returned by each callback are carried to the next call and then dropped.
						if (!handle.getDirectory())
						{
							doCloseHandle(data, tempVar, tempVar2);
						}
						else
						{
							doFindClose(data, tempVar, tempVar2);
						}
						errcode = tempVar[0];
						errstr = tempVar2[0];
						// The handle is marked unallocated after its callback, so a second close()
						// does not release the same data again.
						handle.setAllocated(false);
					}
				}
				while (last > I);
			}
			doClose();
			// Any partially received packet is discarded, so a later dataAvailable starts at a
			// packet boundary.
			FInBufferIndex = 0;
			FActive = false;
		}
		finally
		{
			FSharedResource.done();
		}
	}
  
	/**
	 * Receives as much data as fits in the input buffer, then dispatches each complete
	 * length-prefixed packet it holds.
	 */
	public final void dataAvailable()
  {
		int i = 0;
		int psize = 0;
		TSBInteger bytesTransfered = new TSBInteger();
		byte[] B = new byte[0];

		// The count starts at 0, so if doReceive reports nothing, FInBufferIndex stays unchanged.
		TSBInteger.assign(0).fpcDeepCopy(bytesTransfered);
      
		FSharedResource.waitToWrite();
      
		try{
			// free room left in the input buffer (132072 is the maximum packet size)
			i = 132072 - FInBufferIndex;
			// When the buffer is already full, i is 0 and nothing is received, but buffered
			// packets are still parsed below.
			if (i > 0)
			{
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = B;
				SBUtils.setLength(tempVar, i);
				B = tempVar[0];
				try
				{
					tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = B;
					doReceive(tempVar, i, bytesTransfered);
					B = tempVar[0];
					// Only the reported byte count is appended. Because i never exceeds 132072 -
					// FInBufferIndex, FInBuffer must hold at least 132072 bytes for this copy to
					// stay in range.
					SBUtils.sbMove(B, 0, FInBuffer, FInBufferIndex, TSBInteger.assign(bytesTransfered));
				}
				finally
				{
					// The temporary receive buffer is released even if doReceive or the copy
					// throws. The lock is released in the outer finally.
					byte[][] tempVar3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar3, 0);
					tempVar3[0] = B;
					SBUtils.releaseArray(tempVar3);
					B = tempVar3[0];
				}
				FInBufferIndex = TSBInteger.assign(TSBInteger.plus(FInBufferIndex, bytesTransfered));
			}
			// One read can hold several packets, or a packet and a partial one. The loop
			// dispatches every complete packet and leaves a trailing partial one buffered for the
			// next call.
			while (true)
			{
				if (FInBufferIndex >= 4)
				{
					// 4-byte big-endian packet length
					int tempVar2 = (FInBuffer[1] & 0xff) << 16;
					tempVar2 = (FInBuffer[0] & 0xff) << 24 | tempVar2;
					tempVar2 = (FInBuffer[2] & 0xff) << 8 | tempVar2;
					// For header bytes 00 00 01 00, psize is 256, and the packet is complete only
					// once 260 bytes are buffered.
					psize = FInBuffer[3] & 0xff | tempVar2;
					// The length is checked before the completeness test, so a bad header ends the
					// session at once instead of waiting for more data. Zero is rejected along
					// with anything that cannot fit in the buffer together with its 4-byte header.
					if ((psize < 1) || (psize > 132072 - 4))
					{
						doError(101, "Invalid packet size");
						close();
						return;
					}
					if (psize + 4 > FInBufferIndex)
					{
						break;//there is no full packet in FInBuffer
					}
					
					// The 4-byte length header is removed before dispatch, so dispatchDataPacket
					// sees the packet body at offset 0 with exactly psize bytes. FInBufferIndex
					// then counts only the body plus any bytes after it.
					SBUtils.sbMove(FInBuffer, 4, FInBuffer, 0, FInBufferIndex - 4);
					FInBufferIndex = FInBufferIndex - 4;

					dispatchDataPacket(psize);
					if (FInBufferIndex < psize)
					{
						break;
					}
					// Whatever follows the dispatched packet moves to the front. For example, with
					// 20 bytes buffered and psize 5, the header shift leaves 16 and this shift
					// leaves 11, which are the start of the next packet.
					SBUtils.sbMove(FInBuffer, psize, FInBuffer, 0, FInBufferIndex - psize);
					FInBufferIndex = FInBufferIndex - psize;
				}
				else
				{
					break;
				}
			}
		}
		finally
		{
			FSharedResource.done();
		}
	}

	public final void open()
  {
		// The license is checked before the lock is taken. A failed check throws EElLicenseError
		// and leaves FActive and the buffer index untouched.
		SBUtils.checkLicenseKey();

      	if(!SBUtils.getLicense().contains(TSBLicenseType.ltSFTPS))
		{
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
    
      	FSharedResource.waitToWrite();
		try
		{
			// Any bytes left from an earlier session are dropped before the server is marked
			// active.
			FInBufferIndex = 0;
			FActive = true;
		}
		finally
		{
			FSharedResource.done();
      	}
	}
  
	public boolean getActive()
    {
    	boolean Result = false;
   		Result = FActive;
    	return Result;
    }
    
    public int getServerVersion()
  	{
    	int result = 0;
    	result = FServerVersion;
      	return result;
  	}
  
  	public void setServerVersion(int value) 
  	{
    	FServerVersion = value;
    }
  
    public byte[] getNewLineConvention()
  	{
    	byte[]result = new byte[0];
    	result = FNewLineConvention;
     	return result;
  	}

	public void setNewLineConvention(byte[] value)
    {
  		FNewLineConvention = value;
    }

	public String getNegotiatedCharset()
	{
		String result = "";
	    result = FNegotiatedCharset;
	    return result;
	}
  
	public short getVersion()
	{
		short result = 0;
    	result = FVersion;
    	return result;
  	}
  
	public boolean getUseUTF8()
	{
		boolean result = false;
     	result = FUseUTF8;
      	return result;
 	}
  
  public void setUseUTF8(boolean value)
  {
    FUseUTF8 = value;
  }

  public boolean getUseUTF8OnSFTP3()
  {
    boolean Result = false;
   Result = FUseUTF8OnSFTP3;
    return Result;
  }
  
  public void setUseUTF8OnSFTP3(boolean value)
  {
    FUseUTF8OnSFTP3 = value;
  }

  public String getRemoteCharset()
  {
    String Result = "";
    Result = FRemoteCharset;
    return Result;
  }
  
public TElSftpSupportedExtension getSupported()
  {
    TElSftpSupportedExtension Result = null;
    Result = FSupported;
    return Result;
  }
  
 public TElSftpVendorIDExtension getClientVendorID()
  {
    TElSftpVendorIDExtension Result = null;
    Result = FClientVendorID;
    return Result;
  }
  
 public String getFilenameCharset()
  {
    String Result = "";
    Result = FFilenameCharset;
    return Result;
  }
  
 public void setFilenameCharset(String value)
  {
    FFilenameCharset = value;
  }
  
 public short getVersions()
  {
    short Result = 0;
    Result = FVersions;
    return Result;
  }
  
 public void setVersions(short value)
  {
    FVersions = value;
  }
  
 /**
  * The getter returns a deep copy, so changing the returned event does not change the handler the
  * server stores.
  */
 public TElSFTPServerBlockEvent getOnBlock()
 {
	 TElSFTPServerBlockEvent Result = new TElSFTPServerBlockEvent();
	 FOnBlock.fpcDeepCopy(Result);
	 return Result;
 }
 
 
 /**
  * The setter copies into the existing field object instead of replacing it, so FOnBlock must
  * already be non-null. Later changes to the argument do not affect the server. All event
  * accessors below follow this same pattern.
  */
 public void setOnBlock(TElSFTPServerBlockEvent value)
   {
	 value.fpcDeepCopy(FOnBlock);
   }
 
public TElSFTPServerUnblockEvent getOnUnblock()
   {
     TElSFTPServerUnblockEvent Result = new TElSFTPServerUnblockEvent();
     FOnUnblock.fpcDeepCopy(Result);

	 return Result;
   }
 public void setOnUnblock(TElSFTPServerUnblockEvent value)
   {
	  value.fpcDeepCopy(FOnUnblock);
   }
   
 public TNotifyEvent getOnClose()
   {
	 TNotifyEvent Result = new TNotifyEvent();
	 FOnClose.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnClose(TNotifyEvent value)
   {
     value.fpcDeepCopy(FOnClose);
   }
   
 public TElSFTPServerCloseHandleEvent getOnCloseHandle()
   {
	 TElSFTPServerCloseHandleEvent Result = new TElSFTPServerCloseHandleEvent();
	 FOnCloseHandle.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCloseHandle(TElSFTPServerCloseHandleEvent value)
   {
     value.fpcDeepCopy(FOnCloseHandle);
   }
   
 public TElSFTPServerCreateDirectoryEvent getOnCreateDirectory()
   {
	 TElSFTPServerCreateDirectoryEvent Result = new TElSFTPServerCreateDirectoryEvent();
	 FOnCreateDirectory.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateDirectory(TElSFTPServerCreateDirectoryEvent value)
   {
     value.fpcDeepCopy(FOnCreateDirectory);
   }
   
   public TElSFTPServerCreateSymLinkEvent getOnCreateSymLink()
   {
     TElSFTPServerCreateSymLinkEvent Result = new TElSFTPServerCreateSymLinkEvent();
	 FOnCreateSymLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateSymLink(TElSFTPServerCreateSymLinkEvent value)
   {
	 value.fpcDeepCopy(FOnCreateSymLink);
   }
   
 public TElSFTPServerCreateHardLinkEvent getOnCreateHardLink()
   {
	 TElSFTPServerCreateHardLinkEvent Result = new TElSFTPServerCreateHardLinkEvent();
	 FOnCreateHardLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateHardLink(TElSFTPServerCreateHardLinkEvent value)
   {
	 value.fpcDeepCopy(FOnCreateHardLink);
   }
   
 public TSBSftpErrorEvent getOnError()
   {
	 TSBSftpErrorEvent Result = new TSBSftpErrorEvent();
	 FOnError.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnError(TSBSftpErrorEvent value)
   {
	 value.fpcDeepCopy(FOnError);
   }
   
 public TElSFTPServerFindCloseEvent getOnFindClose()
   {
	 TElSFTPServerFindCloseEvent Result = new TElSFTPServerFindCloseEvent();
	 FOnFindClose.fpcDeepCopy(Result);
	 return Result;
   }
   
   
   public void setOnFindClose(TElSFTPServerFindCloseEvent value)
   {
	 value.fpcDeepCopy(FOnFindClose);
   }
   
 public TElSFTPServerFindFirstEvent getOnFindFirst()
   {
	 TElSFTPServerFindFirstEvent Result = new TElSFTPServerFindFirstEvent();
	 FOnFindFirst.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void   setOnFindFirst(TElSFTPServerFindFirstEvent value)
   {
	 value.fpcDeepCopy(FOnFindFirst);
   }
   
 
   public TElSFTPServerFindNextEvent getOnFindNext()
   {
	 TElSFTPServerFindNextEvent Result = new TElSFTPServerFindNextEvent();
	 FOnFindNext.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnFindNext(TElSFTPServerFindNextEvent value)
   {
	 value.fpcDeepCopy(FOnFindNext);
   }
   
 public TNotifyEvent getOnOpen()
   {
	 TNotifyEvent Result = new TNotifyEvent();
	 FOnOpen.fpcDeepCopy(Result);
	 return Result;
   }
   
   
   public void setOnOpen(TNotifyEvent value)
   {
	 value.fpcDeepCopy(FOnOpen);
   }
   
 public TElSFTPServerOpenFileEvent getOnOpenFile()
   {
	 TElSFTPServerOpenFileEvent Result = new TElSFTPServerOpenFileEvent();
	 FOnOpenFile.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnOpenFile(TElSFTPServerOpenFileEvent value)
   {
	 value.fpcDeepCopy(FOnOpenFile);
   }

 public TElSFTPServerReadEvent getOnReadFile()
   {
	 TElSFTPServerReadEvent Result = new TElSFTPServerReadEvent();
	 FOnReadFile.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReadFile(TElSFTPServerReadEvent value)
   {
	value.fpcDeepCopy(FOnReadFile);
   }
   
 public TElSFTPServerReadSymLinkEvent getOnReadSymLink()
   {
	 TElSFTPServerReadSymLinkEvent Result = new TElSFTPServerReadSymLinkEvent();
	 FOnReadSymLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReadSymLink(TElSFTPServerReadSymLinkEvent value)
   {
	 value.fpcDeepCopy(FOnReadSymLink);
   }
   
 public TElSFTPServerReceiveEvent getOnReceive()
   {
	 TElSFTPServerReceiveEvent Result = new TElSFTPServerReceiveEvent();
	 FOnReceive.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReceive(TElSFTPServerReceiveEvent value)
   {
	 value.fpcDeepCopy(FOnReceive);
   }

/**
 * Holds one handler object per kind of SFTP request. The public accessors only copy handler
 * contents in or out, so the field objects themselves are never handed out or swapped by them.
 */
 
	/**
	 * Each call builds a new event object and fills it from FOnRemove. Changing the returned
	 * object leaves the stored handler as it was, and two calls never return the same reference,
	 * so compare results by content, not with ==. Every getter below follows this pattern.
	 */
	public  TElSFTPServerRemoveEvent getOnRemove() { TElSFTPServerRemoveEvent tempVar = new TElSFTPServerRemoveEvent(); ((FpcBaseProcVarType) FOnRemove).fpcDeepCopy(tempVar); return tempVar; }
	/**
	 * The setter copies value into the object already held in FOnRemove; it does not store the
	 * reference. FOnRemove must therefore be non-null before the first call. A null value throws
	 * NullPointerException at the fpcDeepCopy call instead of clearing the handler. Every setter
	 * below works the same way.
	 */
	public  void setOnRemove(TElSFTPServerRemoveEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRemove); }

	public  TElSFTPServerRenameFileEvent getOnRenameFile() { TElSFTPServerRenameFileEvent tempVar = new TElSFTPServerRenameFileEvent(); ((FpcBaseProcVarType) FOnRenameFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRenameFile(TElSFTPServerRenameFileEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRenameFile); }

	public  TElSFTPServerRequestAbsolutePathEvent getOnRequestAbsolutePath() { TElSFTPServerRequestAbsolutePathEvent tempVar = new TElSFTPServerRequestAbsolutePathEvent(); ((FpcBaseProcVarType) FOnRequestAbsolutePath).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAbsolutePath(TElSFTPServerRequestAbsolutePathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAbsolutePath); }

	public  TElSFTPServerRequestAttributesEvent getOnRequestAttributes() { TElSFTPServerRequestAttributesEvent tempVar = new TElSFTPServerRequestAttributesEvent(); ((FpcBaseProcVarType) FOnRequestAttributes).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAttributes(TElSFTPServerRequestAttributesEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAttributes); }

	public  TElSFTPServerRequestAttributes2Event getOnRequestAttributes2() { TElSFTPServerRequestAttributes2Event tempVar = new TElSFTPServerRequestAttributes2Event(); ((FpcBaseProcVarType) FOnRequestAttributes2).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAttributes2(TElSFTPServerRequestAttributes2Event value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAttributes2); }

	public  TElSFTPServerSendEvent getOnSend() { TElSFTPServerSendEvent tempVar = new TElSFTPServerSendEvent(); ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSend(TElSFTPServerSendEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSend); }

	public  TElSFTPServerSetAttributesEvent getOnSetAttributes() { TElSFTPServerSetAttributesEvent tempVar = new TElSFTPServerSetAttributesEvent(); ((FpcBaseProcVarType) FOnSetAttributes).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSetAttributes(TElSFTPServerSetAttributesEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSetAttributes); }

	public  TElSFTPServerSetAttributes2Event getOnSetAttributes2() { TElSFTPServerSetAttributes2Event tempVar = new TElSFTPServerSetAttributes2Event(); ((FpcBaseProcVarType) FOnSetAttributes2).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSetAttributes2(TElSFTPServerSetAttributes2Event value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSetAttributes2); }

	public  TElSFTPServerTextSeekEvent getOnTextSeek() { TElSFTPServerTextSeekEvent tempVar = new TElSFTPServerTextSeekEvent(); ((FpcBaseProcVarType) FOnTextSeek).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnTextSeek(TElSFTPServerTextSeekEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnTextSeek); }

	public  TElSFTPServerWriteEvent getOnWriteFile() { TElSFTPServerWriteEvent tempVar = new TElSFTPServerWriteEvent(); ((FpcBaseProcVarType) FOnWriteFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnWriteFile(TElSFTPServerWriteEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnWriteFile); }

	public  TElSFTPServerExtendedRequestEvent getOnExtendedRequest() { TElSFTPServerExtendedRequestEvent tempVar = new TElSFTPServerExtendedRequestEvent(); ((FpcBaseProcVarType) FOnExtendedRequest).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnExtendedRequest(TElSFTPServerExtendedRequestEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnExtendedRequest); }

	public  TElSftpServerVersionChangeEvent getOnVersionChange() { TElSftpServerVersionChangeEvent tempVar = new TElSftpServerVersionChangeEvent(); ((FpcBaseProcVarType) FOnVersionChange).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnVersionChange(TElSftpServerVersionChangeEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnVersionChange); }

	public  TElSFTPServerSendVendorIDEvent getOnSendVendorID() { TElSFTPServerSendVendorIDEvent tempVar = new TElSFTPServerSendVendorIDEvent(); ((FpcBaseProcVarType) FOnSendVendorID).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSendVendorID(TElSFTPServerSendVendorIDEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSendVendorID); }

	public  TElSFTPServerRequestFileHashEvent getOnRequestFileHash() { TElSFTPServerRequestFileHashEvent tempVar = new TElSFTPServerRequestFileHashEvent(); ((FpcBaseProcVarType) FOnRequestFileHash).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestFileHash(TElSFTPServerRequestFileHashEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestFileHash); }

	public  TElSFTPServerRequestFileHashByHandleEvent getOnRequestFileHashByHandle() { TElSFTPServerRequestFileHashByHandleEvent tempVar = new TElSFTPServerRequestFileHashByHandleEvent(); ((FpcBaseProcVarType) FOnRequestFileHashByHandle).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestFileHashByHandle(TElSFTPServerRequestFileHashByHandleEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestFileHashByHandle); }

	public  TElSFTPServerRequestAvailableSpaceEvent getOnRequestAvailableSpace() { TElSFTPServerRequestAvailableSpaceEvent tempVar = new TElSFTPServerRequestAvailableSpaceEvent(); ((FpcBaseProcVarType) FOnRequestAvailableSpace).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAvailableSpace(TElSFTPServerRequestAvailableSpaceEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAvailableSpace); }

	public  TElSFTPServerRequestStatVFSEvent getOnRequestStatVFS() { TElSFTPServerRequestStatVFSEvent tempVar = new TElSFTPServerRequestStatVFSEvent(); ((FpcBaseProcVarType) FonRequestStatVFS).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestStatVFS(TElSFTPServerRequestStatVFSEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FonRequestStatVFS); }

	public  TElSFTPServerRequestHomeDirectoryEvent getOnRequestHomeDirectory() { TElSFTPServerRequestHomeDirectoryEvent tempVar = new TElSFTPServerRequestHomeDirectoryEvent(); ((FpcBaseProcVarType) FOnRequestHomeDirectory).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestHomeDirectory(TElSFTPServerRequestHomeDirectoryEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestHomeDirectory); }

	public  TElSFTPServerCopyRemoteFileEvent getOnCopyRemoteFile() { TElSFTPServerCopyRemoteFileEvent tempVar = new TElSFTPServerCopyRemoteFileEvent(); ((FpcBaseProcVarType) FOnCopyRemoteFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnCopyRemoteFile(TElSFTPServerCopyRemoteFileEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCopyRemoteFile); }

	public  TElSFTPServerCopyRemoteDataEvent getOnCopyRemoteData() { TElSFTPServerCopyRemoteDataEvent tempVar = new TElSFTPServerCopyRemoteDataEvent(); ((FpcBaseProcVarType) FOnCopyRemoteData).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnCopyRemoteData(TElSFTPServerCopyRemoteDataEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCopyRemoteData); }

	/**
	 * This getter and getOnRequestTempFolder return the same event type. Make sure a handler is
	 * read from and written to the matching pair of accessors.
	 */
	public  TElSFTPServerReturnPathEvent getOnMakeTempFolder() { TElSFTPServerReturnPathEvent tempVar = new TElSFTPServerReturnPathEvent(); ((FpcBaseProcVarType) FOnMakeTempFolder).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnMakeTempFolder(TElSFTPServerReturnPathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnMakeTempFolder); }

	public  TElSFTPServerReturnPathEvent getOnRequestTempFolder() { TElSFTPServerReturnPathEvent tempVar = new TElSFTPServerReturnPathEvent(); ((FpcBaseProcVarType) FOnRequestTempFolder).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestTempFolder(TElSFTPServerReturnPathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestTempFolder); }
}
