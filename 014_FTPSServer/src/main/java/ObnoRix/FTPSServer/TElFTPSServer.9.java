package ObnoRix.FTPSServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TElSessionPool;
import org.freepascal.rtl.system;

/**
 * One FTPS server session with a control channel and a data channel. Each channel may have its own
 * SSL server (FCmdSSLServer, FDataSSLServer), and the shared SSL settings are kept on FTplServer.
 */
public class TElFTPSServer extends TSBBaseObject 
{
    protected boolean FActive;
    protected boolean FASCIIMode;
    protected boolean FPassiveMode;
    protected boolean FExtPassiveOnly;
    protected TElFTPSServerMessageTable FMessageTable;
    protected byte[] FCommandSpool;
    protected byte[] FReplySpool;
    protected byte[] FDataInSpool;
    protected byte[] FDataOutSpool;
    protected byte[] FTransferSpool;
    protected boolean FDownloadInProgress;
    protected boolean FUploadInProgress;
    protected long FAllocateSize;
    protected String FUsername;
    protected String FSystemType;
    protected String FLastCommand;
    protected String FLastTransferCommand;
    protected int FTransferBlockSize;
    protected int FTransferListItems;
    protected boolean FWasRNFR;
    protected String FRenameFrom;
    protected boolean FImplicitSSL;
    protected int FSecurityOptions;
    protected boolean FControlChannelEncrypted;
    protected boolean FClearingControlChannel;
    protected boolean FDataChannelEncrypted;
    protected boolean FEncryptDataChannel;
    protected boolean FControlChannelClosed;
    protected TSBFTPSInternalConnectionStatus FDataChannelStatus;
    protected TElSSLServer FTplServer;
    protected TElSSLServer FCmdSSLServer;
    protected TElSSLServer FDataSSLServer;
    protected int FMLSDFileAttributes;
    protected TElFTPSServerFileInfo FTemporaryFileInfo;
    protected boolean FUseUTF8;
	
    protected TNotifyEvent FOnOpen;
    protected TSBReceiveEvent FOnCmdReceive;
    protected TSBSendEvent FOnCmdSend;
    protected TSBReceiveEvent FOnDataReceive;
    protected TSBSendEvent FOnDataSend;
    protected TSBReceiveEvent FOnTransferDataNeeded;
    protected TSBSendEvent FOnTransferDataAvailable;
    protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;
    protected TNotifyEvent FOnTransferCompleted;
    protected TNotifyEvent FOnAbortTransfer;
    protected TNotifyEvent FOnClose;
    protected TSBFTPSServerUsernameReceivedEvent FOnUsernameReceived;
    protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;
    protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;
    protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;
    protected TSBFTPSServerPasswordAuthEvent FOnPasswordAuth;
    protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;
    protected TSBFTPSServerDirectoryRequestEvent FOnWorkingDirectoryRequest;
    protected TSBFTPSServerDirectoryRequestEvent FOnMakeDirectoryRequest;
    protected TSBFTPSServerDirectoryRequestEvent FOnRemoveDirectoryRequest;
    protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;
    protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;
    protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;
    protected TSBFTPSServerPassiveModeRequestEvent FOnPassiveModeRequest;
    protected TSBFTPSServerDataConnectionNeededEvent FOnDataConnectionNeeded;
    protected TSBFTPSServerDataConnectionCloseEvent FOnDataConnectionClose;
    protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;
    protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;
    protected TNotifyEvent FOnFileListCompleted;
    protected TSBFTPSServerInformationRequestEvent FOnStatusRequest;
    protected TSBFTPSServerFileRequestEvent FOnFileRetrieveRequest;
    protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;
    protected TSBFTPSServerFileRequestEvent FOnFileStoreRequest;
    protected TSBFTPSServerFileRequestEvent FOnFileAppendRequest;
    protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;
    protected TSBFTPSServerFileRequestEvent FOnFileRemoveRequest;
    protected TSBFTPSServerFileRenameRequestEvent FOnFileRenameRequest;
    protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;
    protected TSBFTPSServerHostRequestEvent FOnHostRequest;
    protected TSBFTPSServerExtPassiveModeRequestEvent FOnExtPassiveModeRequest;
    protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;
    
    /**
     * The certificate storage, client certificate storage and session pool are all kept on
     * FTplServer, which the constructor creates, so these accessors work as soon as the instance
     * is constructed.
     */
    public final void setCertStorage(TElCustomCertStorage Value)
    {
        (FTplServer).setCertStorage(Value);
    }
    
    public final TElCustomCertStorage getClientCertStorage()
    {
        TElCustomCertStorage result = null;
        result = (FTplServer).getClientCertStorage();
        return result;
    }
    
    public final void setClientCertStorage(TElCustomCertStorage Value)
    {
        (FTplServer).setClientCertStorage(Value);
    }
    
    public final TElSessionPool getSessionPool()
    {
        TElSessionPool result = null;
        result = (FTplServer).getSessionPool();
        return result;
    }
    
    public final void setSessionPool(TElSessionPool Value)
    {
        (FTplServer).setSessionPool(Value);
    }
    
    /**
     * Before the control channel has its own SSL server (FCmdSSLServer is null), this returns 0
     * instead of failing.
     */
    public final short getControlChannelSSLCompressionAlgorithm()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 0);
        else
            result = ((TElSSLClass) FCmdSSLServer).tElSSLClass$CompressionAlgorithm$public$getter$1166();
        return result;
    }
    
    public final short getControlChannelSSLCipherSuite()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 0);
        else
            result = (FCmdSSLServer).getCipherSuite();
        return result;
    }
    
    /**
     * When no control-channel SSL server exists this reports 1, not 0, unlike the compression and
     * cipher-suite getters.
     */
    public final short getControlChannelSSLVersion()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 1);
        else
            result = ((TElSSLClass) FCmdSSLServer).getCurrentVersion();
        return result;
    }
    
    /**
     * Returns null until the control channel has its own SSL server, so callers must check the
     * result before using it.
     */
    public final TElSSLConnectionInfo getControlChannelSSLConnectionInfo()
    {
        TElSSLConnectionInfo result = null;
        if (FCmdSSLServer == null)
            result = null;
        else
            result = ((TElSSLClass) FCmdSSLServer).getConnectionInfo();
        return result;
    }
    
    /**
     * The data-channel getters follow the same rules as the control-channel ones, but they read
     * FDataSSLServer, which is set separately.
     */
    public final short getDataChannelSSLCompressionAlgorithm()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 0);
        else
            result = ((TElSSLClass) FDataSSLServer).tElSSLClass$CompressionAlgorithm$public$getter$1166();
        return result;
    }
    
    public final short getDataChannelSSLCipherSuite()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 0);
        else
            result = (FDataSSLServer).getCipherSuite();
        return result;
    }
    
    /**
     * As on the control channel, a missing data-channel SSL server gives 1 here, not 0.
     */
    public final short getDataChannelSSLVersion()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 1);
        else
            result = ((TElSSLClass) FDataSSLServer).getCurrentVersion();
        return result;
    }
    
    /**
     * Returns null whenever the data channel has no SSL server of its own.
     */
    public final TElSSLConnectionInfo getDataChannelSSLConnectionInfo()
    {
        TElSSLConnectionInfo result = null;
        if (FDataSSLServer == null)
            result = null;
        else
            result = ((TElSSLClass) FDataSSLServer).getConnectionInfo();
        return result;
    }
    
    public TElFTPSServer()
    {
        // Every handler object is allocated before the reset block below, so that block always has
        // a target and no handler field is null once construction finishes.
        FOnOpen = new TNotifyEvent();
        FOnCmdReceive = new TSBReceiveEvent();
        FOnCmdSend = new TSBSendEvent();
        FOnDataReceive = new TSBReceiveEvent();
        FOnDataSend = new TSBSendEvent();
        FOnTransferDataNeeded = new TSBReceiveEvent();
        FOnTransferDataAvailable = new TSBSendEvent();
        FOnTransferProgress = new TSBFTPSServerTransferProgressEvent();
        FOnTransferCompleted = new TNotifyEvent();
        FOnAbortTransfer = new TNotifyEvent();
        FOnClose = new TNotifyEvent();
        FOnUsernameReceived = new TSBFTPSServerUsernameReceivedEvent();
        FOnCommandReceived = new TSBFTPSServerCommandReceivedEvent();
        FOnCommandUnhandled = new TSBFTPSServerCommandUnhandledEvent();
        FOnCommandProcessed = new TSBFTPSServerCommandProcessedEvent();
        FOnPasswordAuth = new TSBFTPSServerPasswordAuthEvent();
        FOnBeforeSendReply = new TSBFTPSServerBeforeSendReplyEvent();
        FOnWorkingDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnMakeDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnRemoveDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnRestartTransferRequest = new TSBFTPSServerRestartTransferRequestEvent();
        FOnChangeDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnDataPortChange = new TSBFTPSServerDataPortChangeEvent();
        FOnPassiveModeRequest = new TSBFTPSServerPassiveModeRequestEvent();
        FOnDataConnectionNeeded = new TSBFTPSServerDataConnectionNeededEvent();
        FOnDataConnectionClose = new TSBFTPSServerDataConnectionCloseEvent();
        FOnFileListRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnFileListItemRequest = new TSBFTPSServerFileListItemRequestEvent();
        FOnFileListCompleted = new TNotifyEvent();
        FOnStatusRequest = new TSBFTPSServerInformationRequestEvent();
        FOnFileRetrieveRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileAllocate = new TSBFTPSServerFileAllocateEvent();
        FOnFileStoreRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileAppendRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileInfoNeeded = new TSBFTPSServerFileInfoNeededEvent();
        FOnFileRemoveRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileRenameRequest = new TSBFTPSServerFileRenameRequestEvent();
        FOnEstablishSecureConnection = new TSBFTPSServerEstablishSecureConnectionEvent();
        FOnHostRequest = new TSBFTPSServerHostRequestEvent();
        FOnExtPassiveModeRequest = new TSBFTPSServerExtPassiveModeRequestEvent();
        FOnSiteCommand = new TSBFTPSServerSiteCommandEvent();
        FActive = false;
        FPassiveMode = false;
        FExtPassiveOnly = false;
        // each spool is emptied through a one-element holder array (by-reference SetLength)
        byte[][] tmpFCommandSpool = new byte[1][];
        // The holder slot is initialised before the field is placed in it, and the field is read
        // back afterwards because setLength may put a different array in slot 0.
        system.fpc_initialize_array_dynarr(tmpFCommandSpool, 0);
        tmpFCommandSpool[0] = FCommandSpool;
        SBUtils.setLength(tmpFCommandSpool, 0);
        FCommandSpool = tmpFCommandSpool[0];
        byte[][] tmpFReplySpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFReplySpool, 0);
        tmpFReplySpool[0] = FReplySpool;
        SBUtils.setLength(tmpFReplySpool, 0);
        FReplySpool = tmpFReplySpool[0];
        byte[][] tmpFDataInSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFDataInSpool, 0);
        tmpFDataInSpool[0] = FDataInSpool;
        SBUtils.setLength(tmpFDataInSpool, 0);
        FDataInSpool = tmpFDataInSpool[0];
        byte[][] tmpFDataOutSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFDataOutSpool, 0);
        tmpFDataOutSpool[0] = FDataOutSpool;
        SBUtils.setLength(tmpFDataOutSpool, 0);
        FDataOutSpool = tmpFDataOutSpool[0];
        byte[][] tmpFTransferSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFTransferSpool, 0);
        tmpFTransferSpool[0] = FTransferSpool;
        SBUtils.setLength(tmpFTransferSpool, 0);
        FTransferSpool = tmpFTransferSpool[0];
        FUsername = "";
        // This system type is the default value and can be changed.
        FSystemType = "WINDOWS";
        FLastCommand = "";
        FLastTransferCommand = "";
        FRenameFrom = "";
        // Transfers start in ASCII mode, and UTF-8 is on by default.
        FASCIIMode = true;
        FDownloadInProgress = false;
        FUploadInProgress = false;
        // Transfers move in blocks of 65536 bytes, and file listings use 64 items, unless these
        // values are changed.
        FTransferBlockSize = 65536;
        FTransferListItems = 64;
        FWasRNFR = false;
        FImplicitSSL = false;
        // The default security options value is 63.
        FSecurityOptions = 63;
        FControlChannelEncrypted = false;
        FClearingControlChannel = false;
        FDataChannelEncrypted = false;
        FEncryptDataChannel = false;
        FControlChannelClosed = false;
        // The data channel starts out not connected, and no transfer is flagged as in progress.
        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
        // Both per-channel SSL servers start out null, and the channel getters above depend on
        // that to return their fallback values.
        FCmdSSLServer = null;
        FDataSSLServer = null;
        // This must be assigned before FTemporaryFileInfo is set up, because the next statement
        // copies it into the info object's included attributes.
        FMLSDFileAttributes = 31;
        FTemporaryFileInfo = new TElFTPSServerFileInfo();
        // Later changes to FMLSDFileAttributes do not reach FTemporaryFileInfo unless
        // setIncludedAttributes is called again.
        FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
        FUseUTF8 = true;
        // reset the event handlers to empty ones
        ((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnOpen);
        ((TSBReceiveEvent) new TSBReceiveEvent()).fpcDeepCopy(FOnCmdReceive);
        ((TSBSendEvent) new TSBSendEvent()).fpcDeepCopy(FOnCmdSend);
        ((TSBReceiveEvent) new TSBReceiveEvent()).fpcDeepCopy(FOnDataReceive);
        ((TSBSendEvent) new TSBSendEvent()).fpcDeepCopy(FOnDataSend);
        ((TSBReceiveEvent) new TSBReceiveEvent()).fpcDeepCopy(FOnTransferDataNeeded);
        ((TSBSendEvent) new TSBSendEvent()).fpcDeepCopy(FOnTransferDataAvailable);
        ((TSBFTPSServerTransferProgressEvent) new TSBFTPSServerTransferProgressEvent()).fpcDeepCopy(FOnTransferProgress);
        ((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnAbortTransfer);
        ((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnClose);
        ((TSBFTPSServerCommandReceivedEvent) new TSBFTPSServerCommandReceivedEvent()).fpcDeepCopy(FOnCommandReceived);
        ((TSBFTPSServerCommandUnhandledEvent) new TSBFTPSServerCommandUnhandledEvent()).fpcDeepCopy(FOnCommandUnhandled);
        ((TSBFTPSServerCommandProcessedEvent) new TSBFTPSServerCommandProcessedEvent()).fpcDeepCopy(FOnCommandProcessed);
        ((TSBFTPSServerUsernameReceivedEvent) new TSBFTPSServerUsernameReceivedEvent()).fpcDeepCopy(FOnUsernameReceived);
        ((TSBFTPSServerBeforeSendReplyEvent) new TSBFTPSServerBeforeSendReplyEvent()).fpcDeepCopy(FOnBeforeSendReply);
        ((TSBFTPSServerDirectoryRequestEvent) new TSBFTPSServerDirectoryRequestEvent()).fpcDeepCopy(FOnWorkingDirectoryRequest);
        ((TSBFTPSServerDirectoryRequestEvent) new TSBFTPSServerDirectoryRequestEvent()).fpcDeepCopy(FOnMakeDirectoryRequest);
        ((TSBFTPSServerDirectoryRequestEvent) new TSBFTPSServerDirectoryRequestEvent()).fpcDeepCopy(FOnRemoveDirectoryRequest);
        ((TSBFTPSServerRestartTransferRequestEvent) new TSBFTPSServerRestartTransferRequestEvent()).fpcDeepCopy(FOnRestartTransferRequest);
        ((TSBFTPSServerDirectoryRequestEvent) new TSBFTPSServerDirectoryRequestEvent()).fpcDeepCopy(FOnChangeDirectoryRequest);
        ((TSBFTPSServerDataPortChangeEvent) new TSBFTPSServerDataPortChangeEvent()).fpcDeepCopy(FOnDataPortChange);
        ((TSBFTPSServerPassiveModeRequestEvent) new TSBFTPSServerPassiveModeRequestEvent()).fpcDeepCopy(FOnPassiveModeRequest);
        ((TSBFTPSServerDataConnectionNeededEvent) new TSBFTPSServerDataConnectionNeededEvent()).fpcDeepCopy(FOnDataConnectionNeeded);
        ((TSBFTPSServerDataConnectionCloseEvent) new TSBFTPSServerDataConnectionCloseEvent()).fpcDeepCopy(FOnDataConnectionClose);
        ((TSBFTPSServerDirectoryRequestEvent) new TSBFTPSServerDirectoryRequestEvent()).fpcDeepCopy(FOnFileListRequest);
        ((TSBFTPSServerFileListItemRequestEvent) new TSBFTPSServerFileListItemRequestEvent()).fpcDeepCopy(FOnFileListItemRequest);
        ((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnFileListCompleted);
        ((TSBFTPSServerFileRequestEvent) new TSBFTPSServerFileRequestEvent()).fpcDeepCopy(FOnFileRetrieveRequest);
        ((TSBFTPSServerFileRequestEvent) new TSBFTPSServerFileRequestEvent()).fpcDeepCopy(FOnFileStoreRequest);
        ((TSBFTPSServerFileRequestEvent) new TSBFTPSServerFileRequestEvent()).fpcDeepCopy(FOnFileAppendRequest);
        ((TSBFTPSServerFileInfoNeededEvent) new TSBFTPSServerFileInfoNeededEvent()).fpcDeepCopy(FOnFileInfoNeeded);
        ((TSBFTPSServerFileRequestEvent) new TSBFTPSServerFileRequestEvent()).fpcDeepCopy(FOnFileRemoveRequest);
        ((TSBFTPSServerFileRenameRequestEvent) new TSBFTPSServerFileRenameRequestEvent()).fpcDeepCopy(FOnFileRenameRequest);
        ((TNotifyEvent) new TNotifyEvent()).fpcDeepCopy(FOnTransferCompleted);
        ((TSBFTPSServerInformationRequestEvent) new TSBFTPSServerInformationRequestEvent()).fpcDeepCopy(FOnStatusRequest);
        ((TSBFTPSServerEstablishSecureConnectionEvent) new TSBFTPSServerEstablishSecureConnectionEvent()).fpcDeepCopy(FOnEstablishSecureConnection);
        // No message table is set by default, and the allocate size starts at zero.
        FMessageTable = null;
        FAllocateSize = 0;
        // FTplServer is created last, so the accessors that delegate to it must not be called from
        // anything that runs earlier in this constructor.
        FTplServer = new TElSSLServer();
    }
    
    @Override
    public void Destroy()
    {
        // The base destructor runs first, and close() and the freeing of owned objects come after
        // it, so anything close() relies on must still work once super.Destroy() has returned.
        super.Destroy();
        // close() is called only while the server is active; an inactive server goes straight to
        // freeing its owned objects.
        if (FActive)
            close();
        // Each owned object goes through a one-element holder so that whatever freeAndNil leaves
        // in the slot is written back to the field.
        Object[] tmpFTemporaryFileInfo = new Object[1];
        tmpFTemporaryFileInfo[0] = FTemporaryFileInfo;
        SBUtils.freeAndNil(tmpFTemporaryFileInfo);
        FTemporaryFileInfo = (TElFTPSServerFileInfo) tmpFTemporaryFileInfo[0];
        // FTplServer is freed last and is not recreated, so the certificate-storage and
        // session-pool accessors cannot be used on this instance after Destroy().
        Object[] tmpFTplServer = new Object[1];
        tmpFTplServer[0] = FTplServer;
        SBUtils.freeAndNil(tmpFTplServer);
        FTplServer = (TElSSLServer) tmpFTplServer[0];
    }
}
