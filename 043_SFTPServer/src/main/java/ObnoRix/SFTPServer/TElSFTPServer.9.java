package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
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
import ObnoRix.SFTPCommon.TElSftpCopyDataExtension;
import ObnoRix.SFTPCommon.TElSftpCopyFileExtension;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;

// This file is one excerpt of the TElSFTPServer class. It holds the server's
// copy-remote-file and copy-remote-data request handlers, the remote charset
// setter, and the constructor that sets up the event handlers and buffers.
// The members below are declared in other parts and are used by this code:
//   protected final void allocateHandles(int Count)
//   protected final int stringToHandle(byte[] Str)
//   protected final TSBSftpHandle getHandles(int Index)
//   protected void sftpSendFxpStatus(int id, int code, String msg, String lng)
public class TElSFTPServer extends TSBBaseObject
{
    TSBSftpErrorEvent FOnError;
    protected byte[] FInBuffer;
    protected byte[] FOutBuffer;
    protected TElSharedResource FSharedResource;
    protected int FInBufferIndex;
    protected boolean FVersionSelect;
    protected TElSftpSupportedExtension FSupported;
    protected byte[] FNewLineConvention;
    protected String FFilenameCharset;
    protected String FNegotiatedCharset;
    protected TNotifyEvent FOnClose;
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
    protected String FLangTag;
    protected int FErrorCode;
    protected String FComment;
    protected boolean FUseUTF8;
    protected boolean FUseUTF8OnSFTP3;
    protected String FRemoteCharset;
    protected TPlConverter FRemoteEncodingToLocal;
    protected TPlConverter FRemoteEncodingFromLocal;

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
            Src = getHandles(SrcHndl);
            Dst = getHandles(DstHndl);
            // Both the index and the looked-up entry are checked, so a handle string that fails to
            // parse and one that names an empty slot both get status 9 with "Invalid handle", and
            // the handler never sees them.
            if ((SrcHndl == -1 || DstHndl == -1) || (Src == null || Dst == null))
            {
                FErrorCode = 9;
                FComment = "Invalid handle" ;
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
                return;
            }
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
}
