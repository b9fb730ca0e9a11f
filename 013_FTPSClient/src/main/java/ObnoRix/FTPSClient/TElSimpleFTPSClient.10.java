/*
 * Holds the state of an FTP-over-TLS client and builds it in the constructor: a control socket, a
 * TLS client that runs over that socket, and empty event holders for the rest of the class to
 * fire. The constructor binds the socket's DNS callbacks and every TLS client callback to handler
 * methods on this object. This routes encrypted traffic, close notices and certificate or key
 * requests from FClient back into this class. It then sets defaults for mode, port, timeouts,
 * buffer size, compression, concurrency and proxies. The object starts with no data socket and
 * empty credential, address and proxy strings.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBParamQuoteMode;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSSLMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import org.freepascal.rtl.TObject;

/**
 * One instance owns a single control socket and TLS client pair. Its many protected fields are
 * shared state that the connect, transfer and handler methods read and update.
 */
public class TElSimpleFTPSClient extends TSBBaseObject 
{
    /**
     * TLS engine that the constructor creates with a null argument. Its send, receive, data and
     * connection events are bound back to this object, so it relies on this class to move bytes
     * over FSocket.
     */
    protected TElSSLClient FClient;
    /**
     * Control-channel socket created in the constructor. FSocketSettings and the DNS event
     * bindings both refer to this exact instance.
     */
    protected TElSocket FSocket;
    protected TElSocketSettings FSocketSettings;
    /**
     * Separate socket for the data channel. It is null from construction until another method
     * assigns it, so code that uses it has to allow for null.
     */
    protected TElSocket FDataSocket;
    protected short FFTPState;
    protected TSBSSLMode FSSLMode;
    protected int FFTPBufferSize;
    protected boolean FUseSSL;
    protected boolean FModeZSupported;
    protected boolean FModeZ;
    protected boolean FModeZFinalize;
    /**
     * Compression level used when MODE Z is on. It starts at 8, inside zlib's accepted range of 0
     * to 9.
     */
    protected byte FZCompressionLevel;
    /**
     * Send and receive zlib contexts are allocated up front but marked uninitialized by the two
     * flags below. Code must check the flags before using a context.
     */
    protected TZlibContext FZSendContext;
    protected TZlibContext FZReceiveContext;
    protected boolean FZSendContextInitialized;
    protected boolean FZReceiveContextInitialized;
    protected String FPassword;
    protected String FUsername;
    protected String FAccountInfo;
    protected short FTransferType;
    protected TSBParamQuoteMode FParamQuoteMode;
    protected char FParamQuoteChar;
    protected TElFTPProxySettings FProxySettings;
    protected TElClientSocketBinding FCmdSocketBinding;
    protected TElClientSocketBinding FDataSocketBinding;
    protected boolean FPreserveExistingFileTimes;
    protected TSBFTPSTextDataEvent FOnTextDataLine;
    protected TSBFTPSTextDataAsStringEvent FOnTextDataLineAsString;
    protected TSBFTPSBinaryDataEvent FOnBinaryData;
    protected TSBFTPSTextDataEvent FOnControlSend;
    protected TSBFTPSTextDataEvent FOnControlReceive;
    protected TSBFTPSTextDataAsStringEvent FOnControlSendAsString;
    protected TSBFTPSTextDataAsStringEvent FOnControlReceiveAsString;
    protected TSBErrorEvent FOnSSLError;
    protected TSBCertificateValidateEvent FOnCertificateValidate;
    protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
    protected TSBProgressEvent FOnProgress;
    protected TSBProgressEvent FOnProgressInternal;
    protected TSBCertificateStatusEvent FOnCertificateStatus;
    protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
    protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
    protected TSBClientKeyNeededEvent FOnKeyNeeded;
    protected TSBFTPSRenegotiationRequestEvent FOnRenegotiationRequest;
    protected TElFTPFileOperationEvent FOnFileOperation;
    protected TElFTPFileOperationResultEvent FOnFileOperationResult;
    protected TSBFTPSFileNameChangeNeededEvent FOnFileNameChangeNeeded;
    protected TSBFTPSBeforeParseFileListEntry FOnBeforeParseFileListEntry;
    protected TSBFTPSAfterParseFileListEntry FOnAfterParseFileListEntry;
    protected int FSocketTimeout;
    protected int FListenTimeout;
    protected int FTransferTimeout;
    protected String FAddress;
    protected int FPort;
    protected String FLastGotString;
    protected String FPasvHost;
    protected boolean FUseSIZECmd;
    protected boolean FUseFEATCmd;
    protected boolean FUseIPv6;
    protected short FState;
    /**
     * These are TSBBoolean holders rather than plain booleans, so a callee can set the value and
     * the caller sees the change. Each is created once in the constructor and is never null after
     * it.
     */
    protected TSBBoolean FErrorOccuredC;
    protected TSBBoolean FErrorOccuredD;
    protected TSBBoolean FEODOccuredD;
    protected TSBBoolean FSSLClosedGracefullyD;
    protected boolean FAdjustPasvAddress;
    protected boolean FUseSSLSessionResumption;
    /**
     * Bytes written as a line ending for local text. The default is the two bytes CR LF, from
     * "\r\n".
     */
    protected byte [] FLocalNewLineConvention;
    protected int FTransferKeepAliveInterval;
    protected boolean FCopyEmptyDirs;
    protected boolean FDeleteFailedDownloads;
    protected int FConcurrentConnections;
    protected boolean FForceSingleConnection;
    /**
     * Size threshold, in bytes, that a concurrent download is measured against. The default is
     * 5*1024*1024 = 5,242,880.
     */
    protected long FMinSizeForConcurrentDownload;
    protected TSBFTPSInnerClientEvent FOnInnerClientCreated;
    protected TSBFTPSInnerClientEvent FOnInnerClientLoggedIn;
    protected TSBFTPSInnerClientEvent FOnInnerClientDestroyed;
    protected int FOptions;
    protected boolean FIgnoreSSLCloseNotifyOnInput;
    protected String FSocksPassword;
    protected int FSocksPort;
    protected String FSocksUserCode;
    protected int FSocksVersion;
    protected boolean FSocksUseIPv6;
    protected boolean FUseSocks;
    protected boolean FUseWebTunneling;
    protected int FWebTunnelPort;
    protected TElStringList FWebTunnelRequestHeaders;
    protected int FProxyResult;
    protected boolean FUseProxySettingsForDataChannel;
    protected long FTotalBytesSent;
    protected long FTotalBytesReceived;
    protected long FTotalDataBytesSent;
    protected long FTotalDataBytesReceived;
    protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
    protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
    protected TSBDNSResolveEvent FOnDNSResolve;

    /**
     * Every event and holder field is assigned a fresh object before anything else. After
     * construction none of them is null, and handlers can fire them without null checks.
     */
    public TElSimpleFTPSClient()
    {
        try {

            this.FZSendContext = new TZlibContext();
            this.FZReceiveContext = new TZlibContext();
            this.FOnTextDataLine = new TSBFTPSTextDataEvent();
            this.FOnTextDataLineAsString = new TSBFTPSTextDataAsStringEvent();
            this.FOnBinaryData = new TSBFTPSBinaryDataEvent();
            this.FOnControlSend = new TSBFTPSTextDataEvent();
            this.FOnControlReceive = new TSBFTPSTextDataEvent();
            this.FOnControlSendAsString = new TSBFTPSTextDataAsStringEvent();
            this.FOnControlReceiveAsString = new TSBFTPSTextDataAsStringEvent();
            this.FOnSSLError = new TSBErrorEvent();
            this.FOnCertificateValidate = new TSBCertificateValidateEvent();
            this.FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
            this.FOnProgress = new TSBProgressEvent();
            this.FOnProgressInternal = new TSBProgressEvent();
            this.FOnCertificateStatus = new TSBCertificateStatusEvent();
            this.FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
            this.FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
            this.FOnKeyNeeded = new TSBClientKeyNeededEvent();
            this.FOnRenegotiationRequest = new TSBFTPSRenegotiationRequestEvent();
            this.FOnFileOperation = new TElFTPFileOperationEvent();
            this.FOnFileOperationResult = new TElFTPFileOperationResultEvent();
            this.FOnFileNameChangeNeeded = new TSBFTPSFileNameChangeNeededEvent();
            this.FOnBeforeParseFileListEntry = new TSBFTPSBeforeParseFileListEntry();
            this.FOnAfterParseFileListEntry = new TSBFTPSAfterParseFileListEntry();
            this.FErrorOccuredC = new TSBBoolean();
            this.FErrorOccuredD = new TSBBoolean();
            this.FEODOccuredD = new TSBBoolean();
            this.FSSLClosedGracefullyD = new TSBBoolean();
            this.FOnInnerClientCreated = new TSBFTPSInnerClientEvent();
            this.FOnInnerClientLoggedIn = new TSBFTPSInnerClientEvent();
            this.FOnInnerClientDestroyed = new TSBFTPSInnerClientEvent();
            this.FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
            this.FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
            this.FOnDNSResolve = new TSBDNSResolveEvent();
            FSocket = new TElSocket();
            FSocket.setSocketType((int)0);

            // Handlers are bound by method name and parameter types
            FSocket.setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "handleDNSKeyNeeded", new Class[] { TObject.class, String.class, short.class, byte.class, TElDNSPublicKeyRecord[].class, TSBBoolean.class }));

            FSocket.setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "handleDNSKeyValidate", new Class[] { TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class }));

            FSocket.setOnDNSResolve(new TSBDNSResolveEvent(this, "handleDNSResolve", new Class[] { TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class }));
            // The object starts with no data channel. Only the control socket exists at this
            // point.
            FDataSocket = null;
            FTransferType = (short)1;
            FProxySettings = new TElFTPProxySettings();
            // The settings wrapper takes FSocket as its argument, so it must be built after
            // FSocket is created. Swapping these two steps would pass null.
            FSocketSettings = new TElSocketSettings(FSocket);
            // The TLS client is built before its callbacks are set. All the set calls that follow
            // rely on FClient already existing.
            FClient = new TElSSLClient( null);

            // The error handler receives the sender, an int code and two boolean flags. The Class
            // array must match that order exactly.
            FClient.setOnError(new TSBErrorEvent(this, "handleSecureClientError", new Class[] { TObject.class, int.class, boolean.class, boolean.class }));

            // Outgoing encrypted bytes from FClient reach this object through
            // handleSecureClientSend. This is how TLS records get onto the wire.
            FClient.setOnSend(new TSBSendEvent(this, "handleSecureClientSend", new Class[] { TObject.class, byte[].class }));

            // The receive handler gets a buffer, a maximum length and a TSBInteger. It reports how
            // many bytes it placed in the buffer through that TSBInteger.
            FClient.setOnReceive(new TSBReceiveEvent(this, "handleSecureClientReceive", new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));

            // Decrypted application data from FClient comes back through handleSecureClientData.
            FClient.setOnData(new TSBDataEvent(this, "handleSecureClientData", new Class[] { TObject.class, byte[].class }));

            FClient.setOnOpenConnection(new TSBOpenConnectionEvent(this, "handleSecureClientOpenConnection", new Class[] { TObject.class }));

            FClient.setOnCloseConnection(new TSBCloseConnectionEvent(this, "handleSecureClientCloseConnection", new Class[] { TObject.class, TSBCloseReason.class }));

            FClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "handleSecureClientCertificateValidate", new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));

            FClient.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "handleSecureClientCertificateNeededEx", new Class[] { TObject.class }));

            // Some handlers use the do prefix instead of handle. The string must match the real
            // method name exactly.
            FClient.setOnCertificateStatus(new TSBCertificateStatusEvent(this, "doCertificateStatus", new Class[] { TObject.class, TSBCertificateStatusType.class, ArrayList.class }));

            FClient.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "doKeyNeeded", new Class[] { TObject.class, String.class, TSBString.class }));

            FClient.setOnExtensionsReceived(new TSBExtensionsReceivedEvent(this, "doExtensionsReceived", new Class[] { TObject.class }));

            FClient.setOnExtensionsPrepared(new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared", new Class[] { TObject.class }));

            // Renegotiation decisions are returned through the TSBBoolean argument, in the same
            // way as the certificate validation handler above.
            FClient.setOnRenegotiationRequest(new TSBRenegotiationRequestEvent(this, "doRenegotiationRequest", new Class[] { TObject.class, TSBBoolean.class }));
            FClient.setVersions((short)28);
            FFTPState = (short)0;
            // Explicit TLS mode is the default, and FUseSSL below is also true. A new client
            // negotiates TLS unless these are changed before connecting.
            FSSLMode = TSBSSLMode.smExplicit;
            FState = (short)0;
            FUseSSL = true;
            FUseIPv6 = false;
            // Transfer buffer size: 256 * 1024 = 262,144 bytes.
            FFTPBufferSize = 256 * 1024;
            // The transfer timeout defaults to 20000. The socket and listen timeouts default to
            // 60000.
            FTransferTimeout = 20000;
            FSocketTimeout = 60000;
            FListenTimeout = 60000;
            FPort = 21;
            // The port field and the socket's own port are both set to 21. Anything that changes
            // one should keep the other in step.
            FSocket.setPort((int)21);
            FUseSIZECmd = true;
            FUseFEATCmd = true;
            // MODE Z compression starts off and unsupported. The two context flags also start
            // false, so no zlib state is in use until compression is enabled.
            FModeZ = false;
            FModeZSupported = false;
            FZSendContextInitialized = false;
            FZReceiveContextInitialized = false;
            FModeZFinalize = false;
            FZCompressionLevel = (byte)8;
            FAdjustPasvAddress = true;
            FUseSSLSessionResumption = false;
            FLocalNewLineConvention = SBUtils.bytesOfString("\r\n");
            // One connection by default, with single-connection forcing off. Concurrency takes
            // effect only when this count is raised.
            FConcurrentConnections = 1;
            FForceSingleConnection = false;
            FMinSizeForConcurrentDownload = 5*1024*1024;
            FOptions = 4;
            FIgnoreSSLCloseNotifyOnInput = false;
            FTransferKeepAliveInterval = 0;
            // Character 34 is the ASCII double quote. The quote mode is pqmNone a few lines below.
            FParamQuoteChar = (char)34;
            // Separate binding objects for the command and data sockets let each channel be bound
            // on its own.
            FCmdSocketBinding = new TElClientSocketBinding();
            FDataSocketBinding = new TElClientSocketBinding();
            FUseSocks = false;
            FUseWebTunneling = false;
            // The SOCKS port defaults to 1080 and the web tunnel port to 3128, the usual ports for
            // those proxy types. Both proxy kinds start disabled.
            FSocksPort = 1080;
            FSocksUserCode = SBStrUtils.EmptyString;
            FSocksPassword = SBStrUtils.EmptyString;
            FSocksVersion = 1;
            FSocksUseIPv6 = false;
            FWebTunnelPort = 3128;
            // Proxy result and all four byte counters start at zero. The counters are long, so
            // large transfers can add to them without overflowing int.
            FProxyResult = 0;
            FUseProxySettingsForDataChannel = false;
            FTotalBytesSent = 0;
            FTotalBytesReceived = 0;
            FTotalDataBytesSent = 0;
            FTotalDataBytesReceived = 0;
            // Credentials, address, last received line and PASV host all start as the library's
            // empty string rather than null.
            FAccountInfo = SBStrUtils.EmptyString;
            FPassword = SBStrUtils.EmptyString;
            FUsername = SBStrUtils.EmptyString;
            FAccountInfo = SBStrUtils.EmptyString;
            FAddress = SBStrUtils.EmptyString;
            FLastGotString = SBStrUtils.EmptyString;
            FPasvHost = SBStrUtils.EmptyString;
            // A disk file system adapter is created as the default. The field is assigned here but
            // not declared among the fields shown in this class.
            FDefaultFSAdapter = new TElDiskFileSystemAdapter();
            FWebTunnelRequestHeaders = new TElStringList();
            FParamQuoteMode = TSBParamQuoteMode.pqmNone;
            FPreserveExistingFileTimes = false;
            // By default, empty directories are copied and files from failed downloads are kept.
            FCopyEmptyDirs = true;
            FDeleteFailedDownloads = false;
        } catch(Throwable __t__) {
            // Any exception raised while building sockets, handlers or settings is passed through
            // rethrow$ and thrown. The constructor then never returns a partly built client.
            throw rethrow$(__t__);
        }
    }

}
