package ObnoRix.SFTPClient;
import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFileOperationEvent;
import ObnoRix.SFTPCommon.TElSftpFileOperationResultEvent;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpFileNameChangeNeededEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SFTPCommon.TSBSftpTunnelOpenFailedEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;
import org.freepascal.rtl.TObject;

public class TElSimpleSFTPClient extends TSBBaseObject   implements IElSSHAuthHandlerContainer {
  protected TElSftpClient FSFTPClient;
  protected TElSSHClient FClient;
  protected TElSSHTunnelList FTunnelList;
  protected TElSubsystemSSHTunnel FTunnel;
  protected TElCommandSSHTunnel FCmdTunnel;
  protected TSBSftpMessageLoopEvent FMessageLoop;
  protected TElSocket FSocket;
  protected TElSocketSettings FSocketSettings;
  protected boolean FUseInternalSocket;
  protected long FKeepAlive;
  protected TElTimer FKeepAliveTimer;
  protected TElSharedResource FSR;
  protected ManualResetEvent FKeepInProgressEvent;
  protected boolean FDownloading;
  protected boolean FUploading;
  protected boolean FASCIIMode;
  protected TElStream FExtendedResponseStream;
  protected TElClientSocketBinding FSocketBinding;
  protected boolean FAdjustFileTimes;
  protected boolean FPreserveExistingFileTimes;
  protected int FSocketTimeout;
  protected String FSocksPassword;
  protected int FSocksPort;
  protected String FSocksUserCode;
  protected int FSocksVersion;
  protected boolean FUseSocks;
  protected int FWebTunnelPort;
  protected TElStringList FWebTunnelRequestHeaders;
  protected TElStringList FWebTunnelResponseHeaders;
  protected String FWebTunnelResponseBody;
  protected int FProxyResult;
  protected boolean FUseTruncateFlagOnUpload;
  protected boolean FTreatZeroSizeAsUndefined;
  protected TElStringList FSFTPServerExecutableLocations;
  protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
  protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
  protected TSBDNSResolveEvent FOnDNSResolve;
  protected TElCustomFileSystemAdapter FDefaultFSAdapter;
  protected boolean FCopyEmptyDirs;
  protected boolean FDeleteFailedDownloads;
  protected TSBProgressEvent FOnProgress;
  protected TElSftpFileOperationEvent FOnFileOperation;
  protected TElSftpFileOperationResultEvent FOnFileOperationResult;
  protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;
  protected TSSHAuthenticationFailedEvent FOnAuthenticationFailed;
  protected TSSHAuthenticationKeyboardEvent FOnAuthenticationKeyboard;
  protected TNotifyEvent FOnAuthenticationSuccess;
  protected TSSHBannerEvent FOnBanner;
  protected TSSHCloseConnectionEvent FOnCloseConnection;
  protected TSSHErrorEvent FOnError;
  protected TSSHKeyValidateEvent FOnKeyValidate;
  protected TSSHReceiveEvent FOnReceive;
  protected TSSHSendEvent FOnSend;
  protected TNotifyEvent FOnCiphersNegotiated;
  protected TSSHPasswordChangeRequestEvent FOnPasswordChangeRequest;
  protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
  protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
  protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
  protected TSBSftpTunnelOpenFailedEvent FOnTunnelOpenFailed;
  protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelPrepared;
  protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelOpen;
  protected TSBSftpSecondaryChannelErrorEvent FOnSecondaryChannelError;
  protected TSBSftpFileNameChangeNeededEvent FOnFileNameChangeNeeded;
  protected TSSHKexInitReceivedEvent FOnKexInitReceived;
  protected int FCommandTimeout;
  
	public TElSimpleSFTPClient()
	{
		super();
    try {
    // Every event field starts as an empty event object rather than null, so the forwarding
    // handlers can pass events on before the caller assigns anything.
    FMessageLoop = new TSBSftpMessageLoopEvent();
    FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
    FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
    FOnDNSResolve = new TSBDNSResolveEvent();
    FOnProgress = new TSBProgressEvent();
    FOnFileOperation = new TElSftpFileOperationEvent();
    FOnFileOperationResult = new TElSftpFileOperationResultEvent();
    FOnBlockTransferPrepared = new TSBSftpBlockTransferPreparedEvent();
    FOnAuthenticationFailed = new TSSHAuthenticationFailedEvent();
    FOnAuthenticationKeyboard = new TSSHAuthenticationKeyboardEvent();
    FOnAuthenticationSuccess = new TNotifyEvent();
    FOnBanner = new TSSHBannerEvent();
    FOnCloseConnection = new TSSHCloseConnectionEvent();
    FOnError = new TSSHErrorEvent();
    FOnKeyValidate = new TSSHKeyValidateEvent();
    FOnReceive = new TSSHReceiveEvent();
    FOnSend = new TSSHSendEvent();
    FOnCiphersNegotiated = new TNotifyEvent();
    FOnPasswordChangeRequest = new TSSHPasswordChangeRequestEvent();
    FOnPrivateKeyNeeded = new TSSHPrivateKeyNeededEvent();
    FOnAuthenticationStart = new TSSHAuthenticationStartEvent();
    FOnAuthenticationAttempt = new TSSHAuthenticationAttemptEvent();
    FOnTunnelOpenFailed = new TSBSftpTunnelOpenFailedEvent();
    FOnSecondaryChannelPrepared = new TSBSftpSecondaryChannelEvent();
    FOnSecondaryChannelOpen = new TSBSftpSecondaryChannelEvent();
    FOnSecondaryChannelError = new TSBSftpSecondaryChannelErrorEvent();
    FOnFileNameChangeNeeded = new TSBSftpFileNameChangeNeededEvent();
    FOnKexInitReceived = new TSSHKexInitReceivedEvent();
    // The SSH client is created first because the handlers below, the tunnel list and the
    // authentication types are all set on it.
    FClient = new TElSSHClient();
    FClient.setVersions((short)2);
    ((TElSSHClass)FClient).setOnError(new TSSHErrorEvent(this, "doError", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationFailed(new TSSHAuthenticationFailedEvent(this, "doAuthenticationFailed", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationSuccess(new TNotifyEvent(this, "doAuthenticationSuccess", new Class[] { TObject.class }));
    ((TElSSHClass)FClient).setOnAuthenticationKeyboard(new TSSHAuthenticationKeyboardEvent(this, "doAuthenticationKeyboard", new Class[] { TObject.class, TElStringList.class, boolean[].class, TElStringList.class }));
    ((TElSSHClass)FClient).setOnAuthenticationStart(new TSSHAuthenticationStartEvent(this, "doAuthenticationStart", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationAttempt(new TSSHAuthenticationAttemptEvent(this, "doAuthenticationAttempt", new Class[] { TObject.class, int.class, TObject.class }));
    ((TElSSHClass)FClient).setOnCloseConnection(new TSSHCloseConnectionEvent(this, "doCloseConnection", new Class[] { TObject.class }));
    ((TElSSHClass)FClient).setOnSend(new TSSHSendEvent(this, "doSend", new Class[] { TObject.class, byte[].class }));
    ((TElSSHClass)FClient).setOnReceive(new TSSHReceiveEvent(this, "doReceive", new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
    ((TElSSHClass)FClient).setOnKeyValidate(new TSSHKeyValidateEvent(this, "doKeyValidate", new Class[] { TObject.class, TElSSHKey.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnBanner(new TSSHBannerEvent(this, "doBanner", new Class[] { TObject.class, byte[].class, byte[].class }));
    FClient.setOnPrivateKeyNeeded(new TSSHPrivateKeyNeededEvent(this, "doPrivateKeyNeeded", new Class[] { TObject.class, TElSSHKey.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnCiphersNegotiated(new TNotifyEvent(this, "doCiphersNegotiated", new Class[] { TObject.class }));
    FClient.setOnPasswordChangeRequest(new TSSHPasswordChangeRequestEvent(this, "doPasswordChangeRequest", new Class[] { TObject.class, String.class, TSBString.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnKexInitReceived(new TSSHKexInitReceivedEvent(this, "doKexInitReceived", new Class[] { TObject.class, TElStringList.class }));
    // One tunnel list is shared by the SSH client and the subsystem tunnel, so the SFTP channel is
    // opened over this same SSH connection. Building the list before both links keeps them
    // pointing at one instance.
    FTunnelList = new TElSSHTunnelList();
    ((TElSSHClass)FClient).setTunnelList((TElSSHTunnelList)FTunnelList);
    FTunnel = new TElSubsystemSSHTunnel();
    ((TElCustomSSHTunnel)FTunnel).setTunnelList((TElSSHTunnelList)FTunnelList);
    // The command tunnel is created here but is not attached to the tunnel list in this
    // constructor.
    FCmdTunnel = new TElCommandSSHTunnel();
    FSFTPClient = new TElSftpClient();
    // Synchronous mode is switched on before the handlers are wired, so SFTP requests issued
    // through this wrapper run in blocking fashion.
    FSFTPClient.setSynchronousMode(true);
    // The SFTP client speaks through the subsystem tunnel, so it must be given the tunnel that was
    // joined to the shared list just above, not a fresh one.
    FSFTPClient.setTunnel(FTunnel);
    ((TElSftpClient)FSFTPClient).setOnDirectoryListing(new TSBSftpDirectoryListingEvent(this, "handleDirectoryListing", new Class[] { TObject.class, TElSftpFileInfo[].class }));
    ((TElSftpClient)FSFTPClient).setOnOpenConnection(new TNotifyEvent(this, "handleSftpOpen", new Class[] { TObject.class }));
    ((TElSftpClient)FSFTPClient).setOnCloseConnection(new TNotifyEvent(this, "handleSftpClose", new Class[] { TObject.class }));
    ((TElSftpClient)FSFTPClient).setOnAbsolutePath(new TSBSftpAbsolutePathEvent(this, "handleAbsolutePath", new Class[] { TObject.class, String.class }));
    ((TElSftpClient)FSFTPClient).setOnError(new TSBSftpErrorEvent(this, "handleSFTPError", new Class[] { TObject.class, int.class, String.class }));
    ((TElSftpClient)FSFTPClient).setOnFileAttributes(new TSBSftpFileAttributesEvent(this, "handleAttributes", new Class[] { TObject.class, TElSftpFileAttributes.class }));
    ((TElSftpClient)FSFTPClient).setOnData(new TSBSftpDataEvent(this, "handleSftpData", new Class[] { TObject.class, byte[].class }));
    ((TElSftpClient)FSFTPClient).setOnProgress(new TSBProgressEvent(this, "handleSftpProgress", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
    ((TElSftpClient)FSFTPClient).setOnExtendedReply(new TSBSftpDataEvent(this, "handleSftpExtendedReply", new Class[] { TObject.class, byte[].class }));
    ((TElSftpClient)FSFTPClient).setOnFileHash(new TSBSftpFileHashEvent(this, "handleSftpFileHash", new Class[] { TObject.class, TElSftpCheckFileReply.class, TSBBoolean.class }));
    ((TElSftpClient)FSFTPClient).setOnAvailableSpace(new TSBSftpAvailableSpaceEvent(this, "handleSftpAvailableSpace", new Class[] { TObject.class, TElSftpSpaceAvailableReply.class }));
    ((TElSftpClient)FSFTPClient).setOnStatVFS(new TSBSftpStatvfsEvent(this, "handleSftpStatVFS", new Class[] { TObject.class, TElSftpStatVFSReply.class }));
    ((TElSftpClient)FSFTPClient).setOnName(new TSBSftpNameEvent(this, "handleSftpName", new Class[] { TObject.class, TElSftpFileInfo.class }));
    ((TElSftpClient)FSFTPClient).setOnBlockTransferPrepared((TSBSftpBlockTransferPreparedEvent)new TSBSftpBlockTransferPreparedEvent(this, "handleSftpBlockTransferPrepared", new Class[] { TObject.class, long.class, long.class, TSBSftpTransferDirection.class, boolean.class, TSBInteger.class, TSBInteger.class }));
    FSFTPClient.setSBB3Compatible(false);
    // The message-loop handler takes no parameters, so its parameter type array is empty.
    FSFTPClient.setMessageLoop(new TSBSftpMessageLoopEvent(this, "handleSftpMessageLoop", new Class[] {  }));
    (new TSBSftpMessageLoopEvent()).fpcDeepCopy(FMessageLoop);
    // The socket gets the standard SSH port and an empty address, so no host is set until the
    // caller supplies one.
    FSocket = new TElSocket();
    FSocket.setSocketType((byte)0);
    FSocket.setPort(22);
    FSocket.setAddress("");
    ((TElSocket)FSocket).setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "handleDNSKeyNeeded", new Class[] { TObject.class, String.class, short.class, byte.class, TElDNSPublicKeyRecord[].class, TSBBoolean.class }));
    ((TElSocket)FSocket).setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "handleDNSKeyValidate", new Class[] { TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class }));
    ((TElSocket)FSocket).setOnDNSResolve(new TSBDNSResolveEvent(this, "handleDNSResolve", new Class[] { TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class }));
    // The settings object wraps this socket, so changes made through it apply to this socket
    // instance.
    FSocketSettings = new TElSocketSettings(FSocket);
    // By default the connection uses the internal socket created above.
    FUseInternalSocket = true;
    // SOCKS is off by default. Its port defaults to the usual 1080, and both credentials start as
    // empty strings.
    FUseSocks = false;
    FSocksPort = 1080;
    FSocksUserCode = "";
    FSocksPassword = "";
    FSocksVersion = 1;
    FWebTunnelPort = 3128;
    FProxyResult = 0;
    // The socket timeout and the command timeout both default to 60000.
    FSocketTimeout = 60000;
    FWebTunnelResponseBody = "";
    // Local file operations go through a disk adapter unless another adapter is supplied.
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    setAuthenticationTypes(22);
    FDownloading = false;
    FUploading = false;
    FASCIIMode = false;
    FExtendedResponseStream = null;
    FSR = new TElSharedResource();
    // The event is created unsignaled and then set at once, so it starts signaled and a wait on it
    // returns immediately until something resets it.
    FKeepInProgressEvent = new ManualResetEvent(false);
    FKeepInProgressEvent.set();
    // A keep-alive value of 0 together with a disabled timer with interval 0 means no keep-alive
    // is sent until one is configured.
    FKeepAlive = 0;
    FKeepAliveTimer = new TElTimer();
    FKeepAliveTimer.setRecreateThreads(true);
    FKeepAliveTimer.setEnabled(false);
    FKeepAliveTimer.setInterval(0);
    // The timer calls doSendKeepAlive, so the timer's interval and enabled state control when
    // keep-alive messages go out.
    FKeepAliveTimer.setOnTimer(new TNotifyEvent(this, "doSendKeepAlive", new Class[] { TObject.class }));
    FSocketBinding = new TElClientSocketBinding();
    FAdjustFileTimes = false;
    FPreserveExistingFileTimes = false;
    // By default uploads use the truncate flag and a zero size is treated as undefined, while file
    // times are neither adjusted nor preserved.
    FUseTruncateFlagOnUpload = true;
    FTreatZeroSizeAsUndefined = true;
    // Web tunnel header lists are created empty here rather than left null, so they can be filled
    // or read without a null check.
    FWebTunnelRequestHeaders = new TElStringList();
    FWebTunnelResponseHeaders = new TElStringList();
    FSFTPServerExecutableLocations = new TElStringList();
    // These are default locations for the sftp-server binary. Callers can add entries to this list
    // or replace them.
    FSFTPServerExecutableLocations.add("/usr/lib/openssh/sftp-server");
    FSFTPServerExecutableLocations.add("/usr/lib/sftp-server");
    FSFTPServerExecutableLocations.add("/usr/libexec/sftp-server");
    FCommandTimeout = 60000;
    // By default empty directories are not copied and failed downloads are not deleted.
    FCopyEmptyDirs = false;
    FDeleteFailedDownloads = false;
    } catch (Throwable undeclared$) {
      // Any throwable raised while building the object is passed to rethrow$, and whatever that
      // returns is thrown.
      throw rethrow$(undeclared$);
    }
  }

}
