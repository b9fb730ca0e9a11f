package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpFileOpenEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpSuccessEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferCompletedEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SFTPCommon.TSBSftpVersionSelectEvent;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpClient extends TSBBaseObject
{

    protected int FPipelineLength;

    protected boolean FAutoAdjustTransferBlock;

    protected boolean FOpenSSHServer;

    protected boolean FFSecureServer;

    protected boolean FWSFTPServer5OrHigher;

    protected boolean FSSHDServer;

    protected boolean FWinSSHDServer;

    protected boolean FTitanMFTServer;

    protected boolean FModSftpServer;

    protected boolean FChaseHPServer;

    protected boolean FSBB3Compatible;

    protected byte[] FDataSpool;

    protected TElSftpRemovalManager FRemovalManager;

    protected TSBOperationErrorHandling FOperationErrorHandling;

    protected boolean FSynchronousMode;

    protected String FLastSyncComment;

    protected int FLastSyncError;

    protected int FLastReadCount;
	
	protected byte[] FOutBuffer;

    protected byte[] FInBuffer;

    protected int FInBufferIndex;

    protected TElCustomSSHTunnel FTunnel;

    protected TElSSHTunnelConnection FTunnelConnection;

    protected ArrayList FRequests;
    protected ArrayList FOpenRequests;

    protected ArrayList FTextHandles;

    protected ArrayList FTransfers;

    protected TElSharedResource FTransferCS;

    protected TNotifyEvent FOnOpenConnection;

    protected TSBSftpFileOpenEvent FOnOpenFile;

    protected TSBSftpErrorEvent FOnError;

    protected TSBSftpSuccessEvent FOnSuccess;

    protected TSBSftpDirectoryListingEvent FOnDirectoryListing;

    protected TSBSftpFileAttributesEvent FOnFileAttributes;

    protected TSBSftpDataEvent FOnData;

    protected TSBSftpAbsolutePathEvent FOnAbsolutePath;

    protected TNotifyEvent FOnCloseConnection;

    protected int FCurrentID;

    protected short FSelectedVersion;

    protected TElSftpOperation FSyncRequest;

    protected TElSftpOperation FSyncRequestComplete;

    protected TSBSftpMessageLoopEvent FMessageLoop;

    protected TSBSftpVersionSelectEvent FOnVersionSelect;

    protected TSBSftpAvailableSpaceEvent FOnAvailableSpace;

    protected TSBSftpNameEvent FOnName;

    protected TSBSftpTransferCompletedEvent FOnTransferCompleted;

    protected TSBProgressEvent FOnProgress;

    protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;

    protected TSBSftpStatvfsEvent FOnStatVFS;

    protected int FSFTPVersion;

    protected ArrayList FSFTPExt;

    protected byte[] FNewLineConvention;

    protected byte[] FLocalNewLineConvention;

    protected TSBSftpDataEvent FOnExtendedReply;

    protected TSBSftpFileHashEvent FOnFileHash;

    protected short FVersions;
    protected boolean FActive;
     protected int FSftpBufferSize;

    protected boolean FUseUTF8;

    protected boolean FUseUTF8OnV3;

    protected String FRemoteCharset;

    protected TPlConverter FRemoteEncodingToLocal;

    protected TPlConverter FRemoteEncodingFromLocal;

    protected TElSftpExtendedProperties FExtendedProperties;

    protected int FUploadBlockSize;

    protected int FDownloadBlockSize;

    protected long FReceivedSize;
	
	protected final void reset()
    {
        int i; 
        TSBSftpRequestInfo Req;
        i = 0;
        Req = null;
        // The buffers are resized to the current FSftpBufferSize, so a size set while disconnected
        // takes effect here.
        FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
        for (i = 0; i <= FRequests.getCount() - 1; i++) {
        	Req = (TSBSftpRequestInfo)FRequests.getItem(i);
        	Object[] os = new Object[] { Req };
        	// The list entry is freed here; the list still holds the reference until the clear
        	// below.
        	SBUtils.freeAndNil(os);
        }

        FRequests.clear();
        for (i = 0; i <= FSFTPExt.getCount() - 1; i++) {
        	((TSBSftpExtendedAttribute)FSFTPExt.getItem(i)).Free();
        }
        		
        FSFTPExt.clear();
        if (FRemovalManager != null) {
        	Object[] os = new Object[] { FRemovalManager };
        	SBUtils.freeAndNil(os);
        	// Copies the nilled slot back so the field becomes null and is not freed twice.
        	FRemovalManager = (TElSftpRemovalManager)os[0];
        }

        FOpenRequests.clear();
        FTextHandles.clear();
        FCurrentID = 0;
        FSelectedVersion = 1;
        FOpenSSHServer = false;
        FFSecureServer = false;
        FWSFTPServer5OrHigher = false;
        FSSHDServer = false;
        FChaseHPServer = false;
        FLastReadCount = 0;
        FInBufferIndex = 0;
        FDataSpool = new byte[0];
        clearTransfers();
        FLastSyncError = 0;
        FLastSyncComment = "";
        // Marking the pending request as complete makes any synchronous wait loop in read see
        // completion and stop waiting.
        FSyncRequestComplete = FSyncRequest;
    }

    public final void setTunnel(TElCustomSSHTunnel Tunnel)
    {
        // Detach the handlers from the previously assigned tunnel
        if (FTunnel != Tunnel && FTunnel != null)
        {
            // Old handlers are replaced with empty events so the previous tunnel no longer calls
            // back into this client.
            FTunnel.setOnOpen(new TTunnelEvent());
            FTunnel.setOnClose(new TTunnelEvent());
            FTunnel.setOnError(new TTunnelErrorEvent());
        }
        FTunnel = Tunnel;
        if (Tunnel != null)
        {
            // Assigning the same tunnel again skips the detach step and registers the handlers
            // again.
            FTunnel.setOnOpen(new TTunnelEvent(this, "handleTunnelOpen",
                    new Class[] { TObject.class, TElSSHTunnelConnection.class }));
            FTunnel.setOnClose(new TTunnelEvent(this, "handleTunnelClose",
                    new Class[] { TObject.class, TElSSHTunnelConnection.class }));
            FTunnel.setOnError(new TTunnelErrorEvent(this, "handleTunnelError",
                    new Class[] { TObject.class, int.class, TObject.class }));
            // A subsystem tunnel is always pointed at the "sftp" subsystem.
            if (FTunnel instanceof TElSubsystemSSHTunnel)
            {
                ((TElSubsystemSSHTunnel)FTunnel).setSubsystem("sftp");
            }
        }
    }

    public final TElCustomSSHTunnel getTunnel()
    {
        return FTunnel;
    }

    public final void setSynchronousMode(boolean Value)
    {
        FSynchronousMode = Value;
    }

    public final void setMessageLoop(TSBSftpMessageLoopEvent event)
    {
        TSBSftpMessageLoopEvent Value = new TSBSftpMessageLoopEvent();
        event.fpcDeepCopy(Value);
        // An empty handler falls back to the internal message loop
        if (Value.method.code != null)
        {
            Value.fpcDeepCopy(FMessageLoop);
        }
        else
        {
            new TSBSftpMessageLoopEvent(this, "intMessageLoop", new Class[0]).fpcDeepCopy(FMessageLoop);
        }
    }

    public final boolean getActive()
    {
    	boolean result = false;
    	// Both the flag and a live tunnel connection are required.
    	if (!FActive || FTunnelConnection == null)
        {
            result = false;
            return result;
        }

        result = true;
        return result;
    }

    public final void setSftpBufferSize(int Value)
    {
        // The change only applies while disconnected and only for values of at least 65536.
        // Anything else is ignored without an error, and both buffers keep their size.
        if (FSftpBufferSize != Value && !getActive() && Value > 65535)
        {
            FSftpBufferSize = Value;
            FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
            FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        }
    }

    public final void setExtendedProperties(TElSftpExtendedProperties Value)
    {
        FExtendedProperties.assign(Value);
    }

    public final void setNewLineConvention(byte[] Value)
    {
        // Only applies to protocol versions up to 3 (unsigned comparison)
        if ((FSFTPVersion ^ 0x80000000) <= -2147483645)
        {
            FNewLineConvention = Value;
        }
    }

    public final int read(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size)
    {
    	try {
	    	int result = 0;
	        TElSftpTransferManager Manager;
	        byte[] Decoded;
	    	Manager = null;
	        Decoded = new byte[0];
	        try {
	        	result = 0;
	            FReceivedSize = 0;
	            FLastReadCount = 0;
	            if (!getActive())
	            {
	                // Not connected: error 6 is reported and the result is -1.
	                doError(6, "SFTP component not connected");
	                result = -1;
	                return result;
	            }
	
	            // The one-element array lets prepareTransfer swap in another buffer; it is copied
	            // back right after the call.
	            byte[][] Buffer_1 = new byte[1][];
	            system.fpc_initialize_array_dynarr(Buffer_1,0);
	            Buffer_1[0] = Buffer;
	            Manager = prepareTransfer(Handle, Offset, Buffer_1, StartIndex, Size, TSBSftpTransferDirection.tdDownload);
	            Buffer = Buffer_1[0];
	            if (getSynchronousMode())
	                FSyncRequest = TElSftpOperation.soRead;
	            // The transfer runs while holding the shared resource for writing. Releasing it in
	            // finally frees it even if run throws.
	            FTransferCS.waitToWrite();
	            try
	            {
	                Manager.run();
	            }
	            finally
	            {
	                FTransferCS.done();
	            }
	            if (getSynchronousMode())
	            {
	                // The wait ends when the request completes or when the message loop returns
	                // false. In the second case the result may be a partial count.
	                while ((FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal()) && ((TSBSftpMessageLoopEvent)getMessageLoop()).invoke())
	                {
	                    // Yields the thread between message-loop iterations without a fixed delay.
	                    Thread.sleep(0);
	                }
	                // Both markers go back to soNone so the next synchronous call starts from a
	                // clean state.
	                FSyncRequest = TElSftpOperation.soNone;
	                FSyncRequestComplete = TElSftpOperation.soNone;
	
	                // Keeps the raw count received from the server, before any text decoding
	                // changes the result.
	                FLastReadCount = (int)FReceivedSize;
	                if (!isTextHandle(Handle))
	                {
	                    result = (int)FReceivedSize;
	                }
	                else
	                {
	                    // Text handles are served from their decoded cache
	                    Decoded = getDecodedCacheForTextHandle(Handle);
	                    // Hands out at most Size bytes from the decoded cache, not the raw byte
	                    // count from the wire.
	                    FReceivedSize = SBUtils.min(Size, (Decoded != null) ? Decoded.length : 0);
	                    result = (int)FReceivedSize;
	                    // A zero-length destination buffer discards the whole cache for this
	                    // handle.
	                    if (((Buffer != null) ? Buffer.length : 0) == 0)
	                        setDecodedCacheForTextHandle(Handle, SBUtils.emptyArray());
	                    else
	                    {
	                        // Whatever is not handed out stays cached. Example: a 10-byte cache
	                        // with Size 4 copies 4 bytes and shifts the other 6 to index 0.
	                        int Remaining = (int)(((Decoded != null) ? Decoded.length : 0) - FReceivedSize);
	                        SBUtils.sbMove(Decoded, 0, Buffer, StartIndex, (int)FReceivedSize);
	                        SBUtils.sbMove(Decoded, (int)FReceivedSize, Decoded, 0, Remaining);
	                        Decoded = (byte[]) system.fpc_setlength_dynarr_generic(Decoded, new byte[Remaining], false, true);
	                        setDecodedCacheForTextHandle(Handle, Decoded);
	                    }
	                }

	                // Same unsigned trick: this holds when FLastSyncError, read unsigned, is 2 or
	                // more. A zero-byte read becomes -1 then; error codes 0 and 1 leave it as 0.
	                if (result == 0 && (FLastSyncError ^ 0x80000000) >= -2147483646)
	                {
	                    result = -1;
	                }
	            }
	        }
	        finally
	        {
	        	byte[][] Decoded_1 = new byte[1][];
                system.fpc_initialize_array_dynarr(Decoded_1,0);
                Decoded_1[0] = Decoded;
	        	SBUtils.releaseArray(Decoded_1);
                Decoded = Decoded_1[0];
	        }
	        	return result;
    	} catch (Throwable e) {
    		throw rethrow$(e);
    	}
        
    }

    public final int readSync(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size)
    {
        // Only valid in synchronous mode, because the result depends on the wait loop in read.
        if (!getSynchronousMode())
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0);
        // Clears any leftover error first, so a stale code from an earlier call cannot turn this
        // read into -1.
        FLastSyncError = 0;
        int result = read(Handle, Offset, Buffer, StartIndex, Size);
        // A negative result means the read failed; it is turned into an exception carrying the
        // last error code and comment.
        if (result >= 0)
            return result;
        else
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0);
    }
    public TElSftpClient()
    {
        super();
        FOnOpenConnection = new TNotifyEvent();
        FOnOpenFile = new TSBSftpFileOpenEvent();
        FOnError = new TSBSftpErrorEvent();
        FOnSuccess = new TSBSftpSuccessEvent();
        FOnDirectoryListing = new TSBSftpDirectoryListingEvent();
        FOnFileAttributes = new TSBSftpFileAttributesEvent();
        FOnData = new TSBSftpDataEvent();
        FOnAbsolutePath = new TSBSftpAbsolutePathEvent();
        FOnCloseConnection = new TNotifyEvent();
        FMessageLoop = new TSBSftpMessageLoopEvent();
        FOnVersionSelect = new TSBSftpVersionSelectEvent();
        FOnAvailableSpace = new TSBSftpAvailableSpaceEvent();
        FOnName = new TSBSftpNameEvent();
        FOnTransferCompleted = new TSBSftpTransferCompletedEvent();
        FOnProgress = new TSBProgressEvent();
        FOnBlockTransferPrepared = new TSBSftpBlockTransferPreparedEvent();
        FOnStatVFS = new TSBSftpStatvfsEvent();
        FOnExtendedReply = new TSBSftpDataEvent();
        FOnFileHash = new TSBSftpFileHashEvent();
        
        // The default of 131072 is above the 65536 minimum that setSftpBufferSize accepts.
        FSftpBufferSize = 131072;
        FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
        FRequests = new ArrayList();
        FOpenRequests = new ArrayList();
        FTextHandles = new ArrayList();
        FCurrentID = 0;
        // The internal loop is the default, the same one setMessageLoop falls back to.
        new TSBSftpMessageLoopEvent(this, "intMessageLoop", new Class[0]).fpcDeepCopy(FMessageLoop);
        FSFTPExt = new ArrayList();
        // Bits 2 through 6 are set.
        FVersions = (short)124; // 0x0000007C
        FActive = false;
        FUseUTF8 = false;
        FUseUTF8OnV3 = false;
        FRemoteCharset = "";
        FExtendedProperties = new TElSftpExtendedProperties();
        FSelectedVersion = 1;

        FTransfers = new ArrayList();
        FUploadBlockSize = 32768;
        FDownloadBlockSize = 8192;
        FPipelineLength = 32;
        FAutoAdjustTransferBlock = true;
        FOpenSSHServer = false;
        FFSecureServer = false;
        FWSFTPServer5OrHigher = false;
        FSSHDServer = false;
        FWinSSHDServer = false;
        FTitanMFTServer = false;
        FModSftpServer = false;
        FChaseHPServer = false;
        FTransferCS = new TElSharedResource();
        FTransferCS.setEnabled(false);
        FSBB3Compatible = true;
        FRemovalManager = null;
        // Local and remote conventions both start as CRLF; the remote one can be changed only
        // through setNewLineConvention.
        FLocalNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FOperationErrorHandling = TSBOperationErrorHandling.oehTryAllItems;
        FLastReadCount = 0;
        FRemoteEncodingToLocal = null;
        FRemoteEncodingFromLocal = null;
        FSyncRequest = TElSftpOperation.soNone;
    }
}
