/*
 * Keeps the state of an FTP client whose control and data connections can each run over SSL/TLS:
 * FSocket carries commands through FClient, and FDataSocket carries transfers through FDataClient.
 * connectViaProxy opens the control socket, either straight to the server or to a configured
 * proxy, and starts an implicit TLS session when the settings require it. tuneSecureData rebuilds
 * the data-channel TLS client from the control client's settings. It then pumps both sockets until
 * that handshake finishes, fails, or times out. The DNS handlers pass resolver callbacks on to
 * user events, and currentFSAdapter chooses which file-system adapter local file work goes
 * through.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomExpressionEvaluator;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElFileOperationEventParams;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSecondaryEvent;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSFileTimes;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBParamQuoteMode;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLClient.EElSSLCmdClientError;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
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
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSSLMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import java.util.Date;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
* This class implements SSL-secured FTP client.
**/
public class TElSimpleFTPSClient extends TSBBaseObject
{

		/**
		 * Every reference field in this block is owned by the instance: Destroy frees objects with
		 * freeAndNil and releases strings and byte arrays, so any new field needs a matching step
		 * there.
		 */
    /**
     * TLS engine that the constructor creates with a null argument. Its send, receive, data and
     * connection events are bound back to this object, so it relies on this class to move bytes
     * over FSocket.
     */
    /**
     * SSL engine that owns the cipher and compression settings; the accessors below only read and
     * write through it and keep no copy.
     */
    /**
     * The underlying SSL client; the SRP credential and SSL option accessors below pass straight
     * through to it.
     */
    /**
     * Control-channel TLS session; its events are served by the handleSecureClient* methods
     * without the D suffix.
     */
	/**
	 * FClient carries control traffic once FState is non-zero, and FDataClient carries encrypted
	 * data traffic; closeDataConnection closes and releases FDataClient.
	 */
	/**
	 * TLS client over the control connection; tuneSecureData copies its renegotiation mode, client
	 * certificate storage and, when resuming, its session into the data client.
	 */
	protected TElSSLClient  FClient;

       /**
        * Connection used for the data channel; doRenegotiationRequest compares a sender against it
        * to tell data-channel requests from control-channel ones.
        */
    /**
     * Data-channel TLS session, served by the handleSecureClient*D callbacks.
     */
    /**
     * TLS client over the data connection; it is freed and rebuilt on every tuneSecureData call,
     * so no handshake state carries over between transfers.
     */
    protected TElSSLClient  FDataClient;

	// socket connected to the FTP server
    /**
     * Control-channel socket created in the constructor. FSocketSettings and the DNS event
     * bindings both refer to this exact instance.
     */
	/**
	 * FSocket is the control socket; bindData reuses its bound address for listening, and
	 * listenData polls it for replies while waiting.
	 */
    protected TElSocket  FSocket;

	/**
	 * Returned as the same object by getSocketSettings with no setter, so callers configure socket
	 * behaviour by changing this object in place.
	 */
    protected TElSocketSettings  FSocketSettings;

	/**
	 * Kept apart from FSocket; getDataSocket hands back whatever this field holds at the time of
	 * the call, including null.
	 */
    /**
     * Separate socket for the data channel. It is null from construction until another method
     * assigns it, so code that uses it has to allow for null.
     */
    protected TElSocket  FDataSocket;

    /**
     * When true and FPortKnock is set, close and interrupt knock again, passing true, and then
     * clear this flag.
     */
    /**
     * Set to true just before a port knock in connectViaProxy, whether or not the knock or the
     * later connect succeeds.
     */
    protected boolean  FKnockedToOpen;

	/**
	 * Only readable through getPortKnock, which returns the stored object itself.
	 */
    protected TElPortKnock  FPortKnock;

  /**
   * Assigned 2 only at the very end of login, so any exception thrown earlier leaves it unchanged.
   */
	/**
	 * Set to 0 before connecting and to 1 only after open has connected.
	 */
    /**
     * Compared with 2 in setModeZ: only in that state does a MODE change reach the server at once.
     */
    protected short  FFTPState;

	/**
	 * Stored as a short and accepted by setAuthCmd without any range check.
	 */
	/**
	 * Zero makes establishSSLSession try each AUTH parameter in turn; any other value N sends only
	 * the parameter at index N-1.
	 */
    protected short  FAuthCmd;

    protected TSBSSLMode  FSSLMode;

	/**
	 * Has a getter but no setter here, so its value can only change inside the class or a
	 * subclass.
	 */
	/**
	 * Upper bound on bytes read from the stream and sent per chunk; a chunk may be smaller at the
	 * end of a known range.
	 */
  /**
   * Upper bound on the bytes requested per binary read in receive.
   */
       /**
        * Size of the scratch buffer that readFromCtl allocates for each receive, so it caps how
        * many bytes one call can append to FInBuffer.
        */
    protected int  FFTPBufferSize;

	/**
	 * sendEnc sends data through FDataClient only when both flags are true, while receiveEnc
	 * checks FEncryptDataChannel alone.
	 */
    protected boolean  FUseSSL;

    /**
     * Read by sendModeRequest; while false, a MODE Z request is never sent and MODE S is used.
     */
    /**
     * Compression is used only when both FModeZSupported and FModeZ are true; sendDataBinary also
     * sends uncompressed while FModeZFinalize is set.
     */
    protected boolean  FModeZSupported;

	/**
	 * Read by getModeZ only; no setter for it appears in this code.
	 */
    protected boolean  FModeZ;

    protected boolean  FModeZSet;

    protected boolean  FModeZFinalize;

	/**
	 * Stored as a signed Java byte, so levels 128 to 255 are held as negative numbers; see
	 * getModeZLevel.
	 */
    /**
     * Compression level used when MODE Z is on. It starts at 8, inside zlib's accepted range of 0
     * to 9.
     */
    /**
     * Sent as a single character computed as the value plus 48, so level 6 becomes "MODE Z LEVEL
     * 6".
     */
    /**
     * Kept as a signed Java byte, so values above 127 would read back as negative.
     */
    protected byte  FZCompressionLevel;

    /**
     * Send and receive zlib contexts are allocated up front but marked uninitialized by the two
     * flags below. Code must check the flags before using a context.
     */
    protected TZlibContext  FZSendContext;

    protected TZlibContext  FZReceiveContext;

    /**
     * When either of these flags is false, using the matching context throws EElFTPSError instead
     * of calling zlib.
     */
    protected boolean  FZSendContextInitialized;

    protected boolean  FZReceiveContextInitialized;

    /**
     * Collects decompressed text output that zlibOutputFuncText appends.
     */
	/**
	 * Holds received bytes that have not yet been returned as lines. prepareTransfer empties it,
	 * and getDataText fills it either by copying the bytes directly or through the
	 * zlibOutputFuncText callback.
	 */
    protected byte[]  FZTextBuffer;

    protected boolean  FEncryptDataChannel;

    protected boolean  FPassiveMode;

    protected String  FPassword;

    protected String  FUsername;

    protected String  FAccountInfo;

    protected boolean  FActive;

    protected String  FVHostName;

	/**
	 * Any short is accepted by setTransferType; no check ties it to a known set of values.
	 */
    protected short  FTransferType;

    protected TSBParamQuoteMode  FParamQuoteMode;

	/**
	 * Paired with FParamQuoteMode; each has its own getter and setter and they are set
	 * independently of each other.
	 */
    protected char  FParamQuoteChar;

    protected TElFTPProxySettings  FProxySettings;

    protected TElClientSocketBinding  FCmdSocketBinding;

    protected TElClientSocketBinding  FDataSocketBinding;

    /**
     * When set, the times of a file that is overwritten are read before the download and written
     * back afterwards.
     */
    protected boolean  FPreserveExistingFileTimes;

	/**
	 * These handler fields must already hold objects before a setter runs, because the setters
	 * copy into them instead of replacing them.
	 */
    protected TSBFTPSTextDataEvent  FOnTextDataLine;

    protected TSBFTPSTextDataAsStringEvent  FOnTextDataLineAsString;

    protected TSBFTPSBinaryDataEvent  FOnBinaryData;

  /**
   * The two TSBFTPSTextDataEvent fields pair send and receive for the control channel, and the two
   * AsString fields below form a second send and receive pair of a different event type.
   */
    protected TSBFTPSTextDataEvent  FOnControlSend;

    protected TSBFTPSTextDataEvent  FOnControlReceive;

    protected TSBFTPSTextDataAsStringEvent  FOnControlSendAsString;

    protected TSBFTPSTextDataAsStringEvent  FOnControlReceiveAsString;

    protected TSBErrorEvent  FOnSSLError;

    protected TSBCertificateValidateEvent  FOnCertificateValidate;

    protected TSBCertificateNeededExEvent  FOnCertificateNeededEx;

    protected TSBProgressEvent  FOnProgress;

    protected TSBProgressEvent  FOnProgressInternal;

    protected TSBCertificateStatusEvent  FOnCertificateStatus;

  /**
   * These three are typed from the SSLCommon and SSLClient packages, so their handler signatures
   * come from the TLS layer rather than from the FTPS package.
   */
    protected TSBExtensionsReceivedEvent  FOnExtensionsReceived;

    protected TSBExtensionsPreparedEvent  FOnExtensionsPrepared;

    protected TSBClientKeyNeededEvent  FOnKeyNeeded;

    protected TSBFTPSRenegotiationRequestEvent  FOnRenegotiationRequest;

    protected TElFTPFileOperationEvent  FOnFileOperation;

    protected TElFTPFileOperationResultEvent  FOnFileOperationResult;

    /**
     * Handler asked for a replacement local name under the two renaming modes (ordinals 5 and 6).
     */
    protected TSBFTPSFileNameChangeNeededEvent  FOnFileNameChangeNeeded;

		/**
		 * Consulted by the instance parseFileListEntry before the built-in parser; it is only
		 * invoked when its method code is assigned.
		 */
    protected TSBFTPSBeforeParseFileListEntry  FOnBeforeParseFileListEntry;

    /**
     * Optional handler that can reject each parsed LIST entry in the ArrayList overload of
     * getFileList; it is called only when its method code is non-null.
     */
    protected TSBFTPSAfterParseFileListEntry  FOnAfterParseFileListEntry;

    protected int  FSocketTimeout;

    protected int  FListenTimeout;

    protected int  FTransferTimeout;

    protected String  FAddress;

    protected int  FPort;

	/**
	 * Holds the text that getLastReceivedReply hands back unchanged.
	 */
  /**
   * Last reply text from the server; receive parses the SIZE result out of it.
   */
    /**
     * Text of the most recent server reply; the SIZE, MDTM, MLST and checksum paths slice their
     * results out of it.
     */
    /**
     * Raw text of the last server reply; getCurrentDir, getServerSystem and mlst parse it right
     * after their command.
     */
       /**
        * Text of the last reply that handleCtlSocketReply parsed.
        */
	/**
	 * Holds the full text of the most recent reply, as set by getReply; the PASV and EPSV parsers
	 * read the address from it.
	 */
    protected String  FLastGotString;

    protected String  FPasvHost;

    protected int  FPasvPort;

  /**
   * Both this and FExtSIZESupported must be true before receive asks the server for the file size.
   */
    /**
     * When false, getFileSize skips the SIZE command even if the server advertises it and goes
     * straight to the listing fallback.
     */
    protected boolean  FUseSIZECmd;

    protected boolean  FUseFEATCmd;

    protected boolean  FUseIPv6;

  /**
   * Destination for downloaded bytes, set only while the stream overload of receive runs; when
   * null, data reaches only doTextDataLine and doBinaryData.
   */
    protected TElStream  FRecvStream;

	/**
	 * Becomes 1 once SSL/TLS is active on the command channel, and 0 when that upgrade fails.
	 */
    /**
     * establishImplicitSession sets this to 1 on success and to 0 on failure.
     */
	/**
	 * While FState is 0, control bytes go over the raw socket in both directions.
	 */
    protected short  FState;

    /**
     * Holds only the latest decrypted control chunk; each handleSecureClientData call replaces it.
     */
	/**
	 * Holds control-channel bytes not yet handed out; receiveEncBufferC keeps whatever exceeds the
	 * caller's array here for the next call.
	 */
    protected byte[]  FRecvBufferC;

       /**
        * Emptied at the start of every executeCommandWithDataTransfer call.
        */
    protected byte[]  FRecvBufferD;

	/**
	 * Checked by the handshake loop in establishSSLSession; open and that method reset it by
	 * writing false into the existing holder, so the field keeps the same object.
	 */
    /**
     * Checked by the CCC shutdown loop so that reading stops once an error on the control channel
     * has been recorded.
     */
    /**
     * These are TSBBoolean holders rather than plain booleans, so a callee can set the value and
     * the caller sees the change. Each is created once in the constructor and is never null after
     * it.
     */
    /**
     * Set when the control TLS connection closes, unless FIgnoreSSLClose is true; the session loop
     * stops on it.
     */
	/**
	 * Set by receiveViaProxy when a control receive fails or times out; it ends the wait loop in
	 * receiveEncBufferC and makes it return -1.
	 */
    /**
     * Shared flag holder; tuneSecureData works on this same object through fpcDeepCopy rather than
     * replacing it.
     */
    protected TSBBoolean  FErrorOccuredC;

    /**
     * tuneSecureData clears this before each data handshake, and its wait loop stops once it
     * becomes true.
     */
    protected TSBBoolean  FErrorOccuredD;

	/**
	 * Set when a data receive yields zero bytes without error, or times out; it ends the wait loop
	 * in receiveEncBufferD without an error result.
	 */
    /**
     * Cleared with FErrorOccuredD before each handshake; a true value also ends the wait loop in
     * tuneSecureData.
     */
    protected TSBBoolean  FEODOccuredD;

  /**
   * Read in receive's cleanup to choose the error raised when the final control reply never
   * arrives.
   */
    /**
     * Reset to false by tuneSecureData at the start of each data-channel setup.
     */
    protected TSBBoolean  FSSLClosedGracefullyD;

    /**
     * Held true only while clearCommandChannel shuts TLS down after an accepted CCC reply.
     */
    protected boolean  FIgnoreSSLClose;

       /**
        * Accepted reply codes for handleCtlSocketReply; a reply outside this set makes it request
        * an abort of the connect.
        */
	/**
	 * Reply codes that count as acceptable while a data connection is pending, copied in by
	 * connectDataViaProxy.
	 */
    protected short[]  FAsyncCodes;

       /**
        * Reply code captured outside the normal getReply path; 0 means none yet, and callers reset
        * it to 0 before the steps that may set it.
        */
	/**
	 * Last control reply code seen while a data connection was pending; 0 means no reply was
	 * captured.
	 */
    protected int  FAsyncReply;

       /**
        * Control-channel bytes received but not yet consumed as a reply; readFromCtl appends to it
        * and readReply removes whole replies from its front.
        */
    protected byte[]  FInBuffer;

	/**
	 * Feature flags returned by the getters below; removeFiles reads the MLST flag to choose
	 * between mlsd and getFileList.
	 */
    protected boolean  FExtSIZESupported;

    protected boolean  FExtRESTSupported;

	/**
	 * When true, listings use MLSD and parseMLSDEntry; otherwise they use LIST and
	 * parseFileListEntry.
	 */
    protected boolean  FExtMLSTSupported;

    protected boolean  FExtMDTMSupported;

    protected boolean  FExtMFMTSupported;

    protected boolean  FExtXCRCSupported;

    protected boolean  FExtXMD5Supported;

    protected boolean  FExtXSHA1Supported;

  /**
   * When true and FVHostName is non-empty, login sends HOST before any credentials.
   */
    protected boolean  FExtHOSTSupported;

    protected boolean  FExtOPTSUTF8Supported;

	/**
	 * When set, the passive host sent by the server is replaced with FSocket.getAddress(), and the
	 * server's port is kept.
	 */
    protected boolean  FAdjustPasvAddress;

    /**
     * Decompressed output for one getDataBinary call, built up by zlibOutputFunc.
     */
    protected byte[]  FZlibSpool;

    protected boolean  FUseSSLSessionResumption;

    protected int  FIncomingSpeedLimit;

    protected int  FOutgoingSpeedLimit;

	/**
	 * Stored and returned as the caller's own array reference, not a copy.
	 */
  /**
   * Bytes written to FRecvStream after each complete text line received in text mode.
   */
    /**
     * Bytes written as a line ending for local text. The default is the two bytes CR LF, from
     * "\r\n".
     */
    protected byte[]  FLocalNewLineConvention;

	/**
	 * Tick interval between NOOP keep-alives during an upload; zero or negative disables them.
	 */
  /**
   * Tick interval between NOOP commands during a transfer; zero or less disables them.
   */
    protected int  FTransferKeepAliveInterval;

    /**
     * Chooses whether directories with no entries below them are recreated remotely; the directory
     * pass reads this field directly.
     */
    protected boolean  FCopyEmptyDirs;

    /**
     * When set, a newly created local file is removed if the transfer fails before any byte was
     * written.
     */
    protected boolean  FDeleteFailedDownloads;

    /**
     * Checked after each upload; when it is true, that file counts as failed even if no exception
     * occurred.
     */
    /**
     * True after the last download returned early only because mode ordinal 1 or 4 found nothing
     * to do.
     */
    /**
     * Reset at the start of every internalUploadFile call and set to true only when that call
     * skips the upload because the remote and local sizes match.
     */
    protected boolean  FOpCriteriaNotMet;

    protected String  FRemoteCharset;

    /**
     * Created and freed together with FRemoteEncodingFromLocal in setRemoteCharset; both are null
     * while no remote charset is set.
     */
    protected TPlConverter  FRemoteEncodingToLocal;

    protected TPlConverter  FRemoteEncodingFromLocal;

    protected int  FConcurrentConnections;

    protected boolean  FForceSingleConnection;

    /**
     * Size threshold, in bytes, that a concurrent download is measured against. The default is
     * 5*1024*1024 = 5,242,880.
     */
    protected long  FMinSizeForConcurrentDownload;

  /**
   * Non-null only while a multi-connection download runs.
   */
    /**
     * When set, its progress is added to every progress report in doProgress.
     */
    protected TElFTPSTransferManager  FTransferManager;

  /**
   * Created, logged-in and destroyed notifications share one event type, so a single handler shape
   * can serve all three.
   */
    protected TSBFTPSInnerClientEvent  FOnInnerClientCreated;

    protected TSBFTPSInnerClientEvent  FOnInnerClientLoggedIn;

    protected TSBFTPSInnerClientEvent  FOnInnerClientDestroyed;

	/**
	 * A plain int, replaced as a whole by setOptions, so callers combining several options must
	 * build the full value before setting it.
	 */
	/**
	 * Bit flags; send tests only bit 16, which makes it call allocate with the byte count when
	 * that count is known and positive.
	 */
  /**
   * The bit with value 8 switches receive into streaming mode.
   */
    /**
     * Bit 0 makes clearCommandChannel wait and send NOOP after a graceful TLS shutdown.
     */
	/**
	 * When the bit with value 8 is set, getDataText runs in streaming mode.
	 */
    protected int  FOptions;

    /**
     * Set to true once CCC has left the control channel in plain text.
     */
       /**
        * When set, readReply skips one SSL/TLS record found in front of the first reply line and
        * then clears this flag, so at most one record is skipped.
        */
    protected boolean  FIgnoreSSLCloseNotifyOnInput;

    protected int  FSocksAuthentication;

    protected String  FSocksPassword;

    protected int  FSocksPort;

    protected boolean  FSocksResolveAddress;

    protected String  FSocksServer;

    protected String  FSocksUserCode;

    protected int  FSocksVersion;

    protected boolean  FSocksUseIPv6;

	/**
	 * Read by getUseSocks only; the SOCKS server, port and credentials each have setters, but no
	 * setter for this switch appears in this code.
	 */
    protected boolean  FUseSocks;

    protected boolean  FUseWebTunneling;

    protected String  FWebTunnelAddress;

    protected int  FWebTunnelAuthentication;

    protected String  FWebTunnelPassword;

    protected int  FWebTunnelPort;

    protected String  FWebTunnelUserId;

	/**
	 * Exposed only as the live list, so request headers are added or removed by changing the
	 * returned list in place.
	 */
    protected TElStringList  FWebTunnelRequestHeaders;

    protected int  FProxyResult;

	/**
	 * When true, the data socket receives the proxy settings through copyProxySettings.
	 */
    protected boolean  FUseProxySettingsForDataChannel;

	/**
	 * The four traffic counters are longs and have getters only, so nothing in this code resets
	 * them.
	 */
	/**
	 * Control traffic is counted in FTotalBytes*, and data traffic in FTotalDataBytes*.
	 */
    protected long  FTotalBytesSent;

    protected long  FTotalBytesReceived;

    protected long  FTotalDataBytesSent;

    protected long  FTotalDataBytesReceived;

  /**
   * DNS handlers use event types from ObnoRix.Base rather than from the FTPS package.
   */
    protected TSBDNSKeyNeededEvent  FOnDNSKeyNeeded;

    protected TSBDNSKeyValidateEvent  FOnDNSKeyValidate;

    protected TSBDNSResolveEvent  FOnDNSResolve;

    protected TElCustomFileSystemAdapter  FDefaultFSAdapter;

    /**
     * When set, this adapter takes priority over FDefaultFSAdapter in currentFSAdapter.
     */
    protected TElCustomFileSystemAdapter  FFileSystemAdapter;

    protected TSBOperationErrorHandling  FOperationErrorHandling;

    /**
     * Allocated fresh at the start of each uploadFiles call and released in its finally block, so
     * it only holds a list while an upload runs.
     */
	/**
	 * Directories already made by internalCreateCompletePath, so later calls can skip the
	 * existence check.
	 */
    protected TElStringList  FCreatedPaths;

    /**
     * Record-header prefixes compared against the start of FInBuffer; only their first two bytes
     * take part in the comparison.
     */
    /**
     * Three-byte prefix filled in by the static initializer below.
     */
    static byte[] TLS1AlertPrefix = new byte[3]; //#$15#$3#$1;

    static byte[] SSL3AlertPrefix = new byte[3]; //#$15#$3#$0;

  /**
   * The %d placeholder takes the integer returned by getRemainingDays.
   */
    /**
     * Format template with a single %d placeholder for a day count.
     */
    static String login$$414$SB_EVAL_CONTENT_TPL = "WARNING: This is an EVALUATION version of ObnoRix that will expire in %d days";

    static {
        // Fills both alert prefixes, since the arrays start out all zero.
        system.fpc_tcon_byte_array_from_string("\u1503\u0100", TLS1AlertPrefix, 0, 3);
        system.fpc_tcon_byte_array_from_string("\u1503\0", SSL3AlertPrefix, 0, 3);
    }

    /**
     * Bridges the resolver's key request to FOnDNSKeyNeeded. With no handler assigned, Key is left
     * as it was. Key must have at least one element.
     */
    protected final void handleDNSKeyNeeded(TObject Sender, String Owner, short rawKeyTag, byte rawAlgorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
	{
        // Masking turns the short into an unsigned value, and the cast below turns it back: a raw
        // (short)-1 becomes 65535 here and -1 again in invoke, so the handler gets the same bits.
        int KeyTag = rawKeyTag & 0xffff;
        short Algorithm = (short)(rawAlgorithm & 0xff);

        if (FOnDNSKeyNeeded.method.code != null)
		{
			// The handler gets its own one-element array, so it can swap in a different record;
			// the copy-back below puts that record into the caller's Key[0].
			TElDNSPublicKeyRecord[] records = new TElDNSPublicKeyRecord[] { Key[0] };
			FOnDNSKeyNeeded.invoke(this, Owner, (short)KeyTag, (byte)Algorithm, records, ReleaseKey);
			Key[0] = records[0];
		}
	}

    /**
     * Passes key validation to FOnDNSKeyValidate. Without a handler this method throws rather than
     * returning with Valid untouched, so a resolve that needs a key check never goes ahead
     * unvalidated.
     */
    protected final void handleDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
        if (FOnDNSKeyValidate.method.code == null)
			throw new EElFTPSError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
		FOnDNSKeyValidate.invoke(this, Key, Valid);
	}

    /**
     * Forwards a resolve result to FOnDNSResolve, and does nothing if no handler is assigned; the
     * status byte makes the same mask-and-cast round trip as the key tag above.
     */
    protected final void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int ErrorCode, byte rawSecurityStatus)
	{
        short SecurityStatus = (short)(rawSecurityStatus & 0xff);
        if (FOnDNSResolve.method.code != null)
			FOnDNSResolve.invoke(this, HostName, Response, ErrorCode, (byte)SecurityStatus);
	}

    /**
     * Gives the user-assigned adapter when there is one, and otherwise falls back to
     * FDefaultFSAdapter.
     */
    protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
        TElCustomFileSystemAdapter result= null;
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
			  result = FDefaultFSAdapter;
		return result;
	}

    protected final void connectViaProxy()
	{
        int ErrCode = 0;
		String proxyHost = getProxySettings().getHost();
		// A proxy type of 0, or a null or empty proxy host, means a direct connection to the
		// server.
		if ((getProxySettings().getProxyType() == 0) || (proxyHost == null) || (proxyHost.length() == 0))
		{
			FSocket.setAddress(getAddress());
			FSocket.setPort(getPort());
			// Only the direct path copies the proxy settings onto the socket itself.
			copyProxySettings(FSocket);
        }
		else
		{
			// On the proxy path, the socket connects to the proxy's host and port instead of the
			// server's.
			FSocket.setAddress(getProxySettings().getHost());
			FSocket.setPort(getProxySettings().getPort());
			}
        // Binding and IPv6 are applied on both paths, before any knock or connect.
        FSocket.setOutgoingLocalBinding(FCmdSocketBinding);
		FSocket.setUseIPv6(FUseIPv6);
		if (FPortKnock != null)
		{
			FKnockedToOpen = true;
			// The knock goes to the socket's current address, which is the proxy host when a proxy
			// is used.
			FPortKnock.knock(FSocket.getAddress(), false);
        }
		// A nonzero code from connect becomes the error code of the thrown EElFTPSError.
		ErrCode = FSocket.connect(getSocketTimeout());
		if (ErrCode != 0)
			throw new EElFTPSError("Connection failed", ErrCode);
		else if (! (FUseSSL)|| (FSSLMode.fpcOrdinal() != 0))
			return;
		// Reached only when SSL is on and the SSL mode ordinal is 0; any other mode returns right
		// after the TCP connect.
		if (! (establishImplicitSession()))
			throw new EElFTPSError("Server cannot perform SSL/TLS negotiation");
	}

    /**
     * Sets up the data-channel TLS client and blocks until its handshake is done. It returns
     * silently if a control reply sets Abort, and throws if the handshake fails or times out.
     */
    protected final void tuneSecureData()
	{
		try
		{
			TSBBoolean Abort;
	        Abort = new TSBBoolean();
			int i = 0;
	        int StartTime = 0;
	        boolean timedOut = false;

			if (FDataClient != null)
			{
				// freeAndNil works on an array slot, so the field is routed through a holder and
				// read back as null.
				Object[] holder = new Object[] { FDataClient };
				SBUtils.freeAndNil(holder);
				FDataClient = (TElSSLClient)holder[0];
			}

	        FDataClient = new TElSSLClient(null);
			// The handlers are bound by method name and parameter types at run time, so renaming a
			// handler or changing its signature breaks this binding. Class.forName("[B") is the
			// byte[] class and can throw a checked exception, which is why the body sits inside
			// the try/catch.
			FDataClient.setOnSend(new TSBSendEvent(this, "handleSecureClientSendD", new Class[]{TObject.class, Class.forName("[B")}));
			FDataClient.setOnReceive(new TSBReceiveEvent(this, "handleSecureClientReceiveD", new Class[]{TObject.class,Class.forName("[B"),int.class,TSBInteger.class}));
			FDataClient.setOnData(new TSBDataEvent(this, "handleSecureClientDataD", new Class[]{TObject.class, Class.forName("[B")}));
			FDataClient.setOnOpenConnection(new TSBOpenConnectionEvent(this, "handleSecureClientOpenConnectionD", new Class[]{TObject.class}));
			FDataClient.setOnCloseConnection(new TSBCloseConnectionEvent(this, "handleSecureClientCloseConnectionD", new Class[]{TObject.class,TSBCloseReason.class}));
			FDataClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "handleSecureClientCertificateValidateD", new Class[]{TObject.class,TElX509Certificate.class,TSBBoolean.class}));
	        FDataClient.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "handleSecureClientCertificateNeededExD", new Class[]{TObject.class}));
	        FDataClient.setOnError(new TSBErrorEvent(this, "handleSecureClientError", new Class[]{TObject.class,int.class,boolean.class,boolean.class}));
			FDataClient.setOnCertificateStatus(new TSBCertificateStatusEvent(this, "doCertificateStatus", new Class[]{TObject.class,TSBCertificateStatusType.class,ArrayList.class}));
	        FDataClient.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "doKeyNeeded", new Class[]{TObject.class, String.class, TSBString.class}));
			FDataClient.setOnExtensionsReceived(new TSBExtensionsReceivedEvent(this, "doExtensionsReceived", new Class[]{TObject.class}));
			FDataClient.setOnExtensionsPrepared(new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared", new Class[]{TObject.class}));
			FDataClient.setOnRenegotiationRequest(new TSBRenegotiationRequestEvent(this, "doRenegotiationRequest", new Class[]{TObject.class,TSBBoolean.class}));
			FDataClient.setVersions(getVersions());
			FDataClient.setRenegotiationAttackPreventionMode(FClient.getRenegotiationAttackPreventionMode());
			// The loop increments first, so starting at -1 makes it visit indices 0 through 232
			// inclusive, which is 233 cipher suite entries.
			i= - 1;

			// copy cipher suite settings from the control connection client
			do
			{
				i++;
				FDataClient.setCipherSuite((short)i, getCipherSuite((short)i));
				FDataClient.setCipherSuitePriority((short)i, getCipherSuitePriority((short)i));
			}
			while (!(i == 232));
			FDataClient.setClientCertStorage(FClient.getClientCertStorage());
			// fpcDeepCopy writes false into the existing holder objects, so handlers holding the
			// same references see the reset; stale flags from the last transfer would otherwise
			// end the wait loop at once.
			TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredD);
			TSBBoolean.assign(false).fpcDeepCopy(FEODOccuredD);
			TSBBoolean.assign(false).fpcDeepCopy(FSSLClosedGracefullyD);
	        // With SSL or data encryption off, the client is disabled, yet open() below is still
	        // called on it.
	        FDataClient.setEnabled(getUseSSL() && FEncryptDataChannel);

			// The session is resumed only when resumption is allowed, both clients are enabled and
			// the control session is active; in every other case a full handshake runs.
			if ((FUseSSLSessionResumption) && (FDataClient.getEnabled()) && (FClient.getEnabled()) && ((FClient).getActive()))
			{
				FDataClient.join(FClient);
				FDataClient.resume();
			}
			else
				FDataClient.open();

			timedOut = false;
			StartTime = (int)(SBUtils.getTickCount());
			while (!((FDataClient).getActive()) && (TSBBoolean.not(FErrorOccuredD)) && (TSBBoolean.not(FEODOccuredD)))
			{
				// XOR with 0x80000000 turns the signed comparison into an unsigned one; for
				// example, a 30000 ms timeout with 30000 ms elapsed counts as timed out. A timeout
				// of 0 or less never expires.
				if ((getTransferTimeout() > 0) && (((getTransferTimeout() ^ 0x80000000)) <= (SBUtils.tickDiff(StartTime, (int)(SBUtils.getTickCount())) ^ 0x80000000)))
				{
					timedOut = true;
					break;
	            }
				// The control socket is polled without waiting, so a server reply that arrives
				// during the handshake is handled here and cannot stall the loop.
				if (FSocket.canReceive(0))
				{
					TSBBoolean.assign(false).fpcDeepCopy(Abort);
					handleCtlSocketReply(this, FSocket, 0, Abort);
					// An abort from the reply handler returns at once, without throwing and
					// without the data client being active.
					if (TSBBoolean.assign(Abort))
						return;
				}
				// Waits up to 500 ms for data-socket input and then lets the TLS client process
				// it; this wait also sets the pace of the timeout checks.
				if (FDataSocket.canReceive(500))
					FDataClient.dataAvailable();
			}

			if (!((FDataClient).getActive()))
			{
				// Closes the data socket only when it reports state 4, before throwing.
				if (FDataSocket.getState() == 4)
					FDataSocket.close(true);
				// The timeout error carries code 10060; any other failure throws without a code.
				if (!timedOut)
					throw new EElFTPSError("Error occured while establishing SSL/TLS data connection");
				else
					throw new EElFTPSError("Timeout occured while establishing SSL/TLS data connection", 10060);
			}
		}
		catch (Throwable thrown)
		{
			// rethrow passes on both checked and unchecked exceptions from the reflective setup
			// and the handshake.
			throw rethrow(thrown);
		}
	}

/*
 * Manages the control and data channels of an FTP(S) client. A data connection is opened in one of
 * two ways: connectDataViaProxy dials out to the server, or bindData and then listenData wait for
 * the server to connect in. In both cases FDataSocket is shared with the send, receive and
 * closeDataConnection methods. sendEnc and receiveEnc choose between the raw socket routines
 * (sendViaProxy, receiveViaProxy) and the TLS clients, and decrypted input waits in per-channel
 * buffers until receiveEncBufferC or receiveEncBufferD hands it out. The error and end-of-data
 * flags set on the raw receive path end those wait loops. The class also creates directories
 * recursively and deletes local files after a transfer, reporting each step through callbacks.
 */

	/**
	 * Returns -1 when no control reply was captured during the connect. Otherwise it returns that
	 * reply code, and closes the socket if it is not in state 4 or the code is not in AcceptCodes;
	 * the code is still returned in that case.
	 */
	protected final int connectDataViaProxy(String AHost, int APort, short[]
		AcceptCodes, boolean Outbound)
	{
		int result = 0;
		int Err;
		int i;
		boolean ProxyUsed;
		Err = 0;
		ProxyUsed = false;
		result = -1;
		FAsyncReply = 0;
		
		FDataSocket = new TElSocket();
		FDataSocket.setSocketType(0);
		FDataSocket.setAddress(AHost);
		FDataSocket.setPort(APort);
		FDataSocket.setUseIPv6(this.getUsingIPv6());
		
		if (FUseProxySettingsForDataChannel)
		{
			this.copyProxySettings(FDataSocket);
		}
		
		FDataSocket.setIncomingSpeedLimit(FIncomingSpeedLimit);
		FDataSocket.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
		// Settings are applied after the speed limits are set.
		FDataSocket.applySettings(FSocketSettings);
		
		FDataSocket.setOutgoingLocalBinding(FDataSocketBinding);
		// A SOCKS or web-tunnel proxy forces the blocking connect below.
		ProxyUsed = FDataSocket.getUseSocks() || FDataSocket.getUseWebTunneling();
		
		// A null AcceptCodes gives an empty list, so no reply is treated as accepted.
		FAsyncCodes = (short[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
			FAsyncCodes, new short[AcceptCodes != null ? AcceptCodes.length : 0], false, true);
		for (i = 0; i <= (AcceptCodes != null ? AcceptCodes.length : 0) - 1; i++)
		{
			FAsyncCodes[i] = AcceptCodes[i];
		}
		// The blocking connect does not run the reply handler, so FAsyncReply stays 0 and the
		// result stays -1.
		if (((getOptions() & 2) != 0) || ProxyUsed)
		{
			FDataSocket.connect(getTransferTimeout());
		}
		else
		{
			// control channel replies are processed while the data connection is being established
			Err = FDataSocket.asyncConnectEx(getTransferTimeout(), FSocket, false, true, new TElSocketSecondaryEvent(this, "handleCtlSocketReply", new Class[] { TObject.class, TElSocket.class, int.class, TSBBoolean.class }));
			// Only positive error codes are raised; zero or negative values fall through to the
			// reply check.
			if (Err > 0)
			{
				throw new ObnoRix.FTPSClient.EElFTPSError("Connection failed", Err);
			}
		}
		
		
		if (FAsyncReply != 0)
		{
			result = FAsyncReply;
			if (!((FDataSocket.getState() == 4) && this.checkReply((short)(result), AcceptCodes)))
			{
				try
				{
					FDataSocket.close(true);
				}
				catch (java.lang.Exception e)
				{
					// The handler decides whether the close failure is rethrown or ignored.
					if (ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}
		}
		
		
		
		return result;
	}

	/**
	 * The data socket listens on the control socket's bound address, using the port or port range
	 * from FDataSocketBinding. Success requires bind to give state 3 and listen to give state 5;
	 * otherwise it throws with the last result, which may be 0 if only the state was wrong.
	 */
	protected final void bindData()
	{
		FDataSocket = new TElSocket();
		FDataSocket.setSocketType(0);
		FDataSocket.setListenAddress(FSocket.getBoundAddress());
		
		FDataSocket.setListenPort(FDataSocketBinding.getPort());
		FDataSocket.setListenPortRangeFrom(FDataSocketBinding.getPortRangeFrom());
		FDataSocket.setListenPortRangeTo(FDataSocketBinding.getPortRangeTo());
		
		FDataSocket.applySettings(FSocketSettings);
		
		FDataSocket.setUseIPv6(this.getUsingIPv6());
		int tempSock;
		tempSock = FDataSocket.bind();
		if ((tempSock == 0) && (FDataSocket.getState() == 3))
		{
			tempSock = FDataSocket.listen();
		}
		
		if ((tempSock == 0) && (FDataSocket.getState() == 5))
		{
			return ;
		}
		else
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Can't establish data connection", tempSock);
		}
		
	}

	/**
	 * Polls for the incoming data connection in 500 ms steps and handles control replies in
	 * between. It ends when a connection is accepted, when the wait is cancelled, or when
	 * ListenTimeout runs out; only an accepted connection reaches tuneSecureData.
	 */
	protected final void listenData()
	{
		TSBBoolean Cancel = new TSBBoolean();
		int Err = 0;
		int Start;
		int i;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		Err = 0;
		
		Start = (int)ObnoRix.Base.SBUtils.getTickCount();
		
		
		while (true)
		{
			
			if (FDataSocket.canAccept(500))
			{
				Err = FDataSocket.accept(0);
				break;
			}
			
			// The zero wait keeps the poll loop from blocking on the control socket; FAsyncCodes
			// is emptied so no reply counts as accepted here.
			if (FSocket.canReceive(0))
			{
				FAsyncReply = 0;
				FAsyncCodes = new short[0];
				this.handleCtlSocketReply(this, FSocket, 0, Cancel);
				if (FAsyncReply != 0)
				{
					// a reply telling that active mode failed cancels waiting for the data connection
					i = -1;
					// The do-while runs with i from 0 to 8, so nine entries of ActiveModeFailCodes
					// are compared.
					do
					{
						i++;
						if (ObnoRix.FTPSClient.SBSimpleFTPS.ActiveModeFailCodes[i] == FAsyncReply)
						{
							TSBBoolean.assign(true).fpcDeepCopy(Cancel);
							break;
						}
					}
					while (i < 8);
				}
				
				// Cancel may also have been set by handleCtlSocketReply itself.
				if (TSBBoolean.assign(Cancel))
				{
					FDataSocket.close(true);
					break;
				}
				
			}
			
			// the timeout is compared as an unsigned value
			if ((getListenTimeout() != -1) && (Integer.compareUnsigned(getListenTimeout(), ObnoRix.Base.SBUtils.tickDiff(Start, (int)ObnoRix.Base.SBUtils.getTickCount())) < 0))
			{
				// Uses the same error code that sendViaProxy raises on its timeout.
				Err = 10060;
				break;
			}
			
		}
		
		
		if (Err != 0)
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Socket error", Err);
		}
		
		// A cancelled wait reports a generic failure, since Err is still 0.
		if (!TSBBoolean.not(Cancel))
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Can't establish data connection");
		}
		
		
		this.tuneSecureData();
	}

	/**
	 * Closes the TLS client before the socket. The finally block releases the socket even if
	 * closing throws. Socket and FTPS errors are swallowed, while other exceptions propagate.
	 * Nothing is done when FDataSocket is null, even if FDataClient is set.
	 */
	protected final void closeDataConnection()
	{
		try
		{
			if (FDataSocket != null)
			{
				try
				{
					if (FDataClient != null)
					{
						FDataClient.close(false);
						Object[] dataClientRef = new Object[1];
						dataClientRef[0] = FDataClient;
						ObnoRix.Base.SBUtils.freeAndNil(dataClientRef);
						FDataClient = (ObnoRix.SSLClient.TElSSLClient)dataClientRef[0];
					}
					
					FDataSocket.close(false, 500);
				}
				finally
				{
					Object[] dataSocketRef = new Object[1];
					dataSocketRef[0] = FDataSocket;
					ObnoRix.Base.SBUtils.freeAndNil(dataSocketRef);
					FDataSocket = (TElSocket)dataSocketRef[0];
				}
			}
			
			
		}
		catch (ObnoRix.Base.EElSocketError e)
		{
			
		}
		catch (ObnoRix.FTPSClient.EElFTPSError e)
		{
			
		}
		
	}

	/**
	 * Waits once for the socket to become writable, then loops until every byte is sent, advancing
	 * by each partial count. For example, 1000 bytes sent as 600 and then 400 finish with Offset
	 * 1000. The total is updated only after the whole array is out.
	 */
	protected final void sendViaProxy(boolean Control, byte[] Data)
	{
		int Sent;
		TElSocket ASocket = null;
		int Err;
		int Time;
		int Offset;
		Sent = 0;
		Err = 0;
		
		if (!Control)
		{
			ASocket = FDataSocket;
		}
		else
		{
			ASocket = FSocket;
		}
		
		// A TransferTimeout of 0 becomes -1, meaning wait without limit.
		if (getTransferTimeout() != 0)
		{
			Time = getTransferTimeout();
		}
		else
		{
			Time = -1;
		}
		
		if (!ASocket.canSend(Time))
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Timeout occured", 10060);
		}
		
		
		Offset = 0;
		while ((Data != null ? Data.length : 0) > Offset)
		{
			int[] sentRef = new int[1];
			sentRef[0] = Sent;
			Err = ASocket.send(Data, Offset, (Data != null ? Data.length : 0) - Offset, sentRef);
			Sent = sentRef[0];
			if (Err == 0)
			{
				Offset += Sent;
			}
			else
			{
				if (!Control)
				{
					throw new ObnoRix.FTPSClient.EElFTPSError("Data channel transfer error", Err);
				}
				else
				{
					throw new ObnoRix.FTPSClient.EElFTPSError("Control channel transfer error", Err);
				}
				
			}
			
			
		}
		
		
		if (!Control)
		{
			FTotalDataBytesSent += (long)(Data != null ? Data.length : 0);
		}
		else
		{
			FTotalBytesSent += (long)(Data != null ? Data.length : 0);
		}
		
	}

	/**
	 * Control bytes bypass TLS while FState is 0; data bytes bypass it unless both
	 * FEncryptDataChannel and FUseSSL are set.
	 */
	protected final void sendEnc(boolean Control, byte[] Data)
	{
		if (((FState == 0) && Control) || (!Control && (!FEncryptDataChannel || !FUseSSL)))
		{
			sendViaProxy(Control, Data);
		}
		else
		{
			if (!Control)
			{
				FDataClient.sendData(Data);
			}
			else
			{
				FClient.sendData(Data);
			}
			
		}
		
	}

	/**
	 * Returns the socket error code, or 0. With AllowZero the readiness check does not wait, and
	 * finding nothing sets no flag. Otherwise it waits up to TransferTimeout, where 0 means no
	 * limit, and a timeout sets FEODOccuredD on the data channel or FErrorOccuredC on the control
	 * channel.
	 */
	protected final int receiveViaProxy(boolean Control, byte[] Data, int DataLen, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Time;
		TElSocket ASocket = null;
		int Err;
		Err = 0;
		
		if (!Control)
		{
			ASocket = FDataSocket;
		}
		else
		{
			ASocket = FSocket;
		}
		
		if (!AllowZero)
		{
			if (getTransferTimeout() != 0)
			{
				Time = getTransferTimeout();
			}
			else
			{
				Time = -1;
			}
			
		}
		else
		{
			Time = 0;
		}
		
		if (!(ASocket.canReceive(Time)))
		{
			result = 0;
			TSBInteger.assign(0).fpcDeepCopy(Received);
			if (!AllowZero)
			{
				if (!Control)
				{
					TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
				}
				else
				{
					TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
				}
				
			}
			
		}
		else
		{
			Err = ASocket.receive(Data, DataLen, Received);
			result = Err;
			// On the data channel, zero bytes with no error mean end of data, and a non-zero code
			// means error. On the control channel, either case is an error unless AllowZero.
			if ((result != 0) || TSBInteger.equal(Received,0))
			{
				if (!Control)
				{
					if (!Control && (Err == 0) && TSBInteger.equal(Received,0))
					{
						TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
					}
					else
					{
						if (!Control && (Err != 0))
						{
							TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredD);
						}
						
					}
					
				}
				else
				{
					if (!AllowZero)
					{
						TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
					}
					
				}
				
			}
			
			if (TSBInteger.greater(Received,0))
			{
				if (!Control)
				{
					FTotalDataBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalDataBytesReceived,Received));
					
				}
				else
				{
					FTotalBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalBytesReceived,Received));
				}
				
			}
			
		}
		
		
		return result;
	}

	/**
	 * If the buffer is empty, calls dataAvailable until bytes arrive, an error is flagged or
	 * SocketTimeout elapses (0 means no limit). With AllowZero it stops after one empty pass. The
	 * error flag makes it return -1 even if bytes are buffered; otherwise it returns 0, possibly
	 * with Received 0.
	 */
	protected final int receiveEncBufferC(byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Elapsed;
		int StartTime = 0;
		boolean fakeeod;
		fakeeod = false;
		
		if ((FRecvBufferC != null ? FRecvBufferC.length : 0) <= 0)
		{
			Elapsed = 0;
			StartTime = (int)ObnoRix.Base.SBUtils.getTickCount();
			while (((FRecvBufferC != null ? FRecvBufferC.length : 0) <= 0) && TSBBoolean.not(FErrorOccuredC) && !fakeeod && ((getSocketTimeout() == 0) || (Elapsed < getSocketTimeout())))
			{
				this.dataAvailable(AllowZero);
				if (AllowZero && ((FRecvBufferC != null ? FRecvBufferC.length : 0) == 0))
				{
					break;
				}
				
				Elapsed = ObnoRix.Base.SBUtils.tickDiff(StartTime, (int)ObnoRix.Base.SBUtils.getTickCount());
			}
			
			
		}
		
		if (!(TSBBoolean.not(FErrorOccuredC)))
		{
			result = -1;
		}
		else
		{
			// For example, 10 buffered bytes and a 4-byte array give Received 4; the other 6 bytes
			// are shifted to the front and the buffer shrinks to 6.
			if ((Data[0] != null ? Data[0].length : 0) < (FRecvBufferC != null ? FRecvBufferC.length : 0))
			{
				// return what fits and keep the rest buffered
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, 0, Data[0], 0
					, Data[0] != null ? Data[0].length : 0);
				TSBInteger.assign((Data[0] != null ? Data[0].length : 0)).fpcDeepCopy(Received);
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, TSBInteger.assign(Received),
					FRecvBufferC, 0, 
					TSBInteger.assign(TSBInteger.minus(FRecvBufferC != null ? FRecvBufferC.length : 0,Received)));
				FRecvBufferC = (byte[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
					FRecvBufferC, new byte[TSBInteger.assign(TSBInteger.minus(FRecvBufferC != null ? FRecvBufferC.length : 0,Received))], false, true);
			}
			else
			{
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, 0, Data[0], 0, FRecvBufferC != null ? FRecvBufferC.length : 0)
					;
				
				TSBInteger.assign(FRecvBufferC != null ? FRecvBufferC.length : 0).fpcDeepCopy(Received);
				FRecvBufferC = new byte[0];
			}
			
			
			result = 0;
		}
		
		
		return result;
	}

	/**
	 * Works like receiveEncBufferC, but waits on dataAvailableD with TransferTimeout and also
	 * stops at end of data. End of data with an empty buffer gives result 0 and Received 0.
	 */
	protected final int receiveEncBufferD(byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Elapsed;
		int StartTime = 0;
		if ((FRecvBufferD != null ? FRecvBufferD.length : 0) <= 0)
		{
			Elapsed = 0;
			StartTime = (int)ObnoRix.Base.SBUtils.getTickCount();
			while (((FRecvBufferD != null ? FRecvBufferD.length : 0) <= 0) && TSBBoolean.not(FErrorOccuredD) && TSBBoolean.not(FEODOccuredD) && ((getTransferTimeout() == 0) || (Elapsed < getTransferTimeout())
				))
			{
				this.dataAvailableD(AllowZero);
				if (AllowZero && ((FRecvBufferD != null ? FRecvBufferD.length : 0) == 0))
				{
					break;
				}
				
				Elapsed = ObnoRix.Base.SBUtils.tickDiff(StartTime, (int)ObnoRix.Base.SBUtils.getTickCount());
			}
			
			
		}
		
		if (!(TSBBoolean.not(FErrorOccuredD)))
		{
			result = -1;
		}
		else
		{
			if ((Data[0] != null ? Data[0].length : 0) < (FRecvBufferD != null ? FRecvBufferD.length : 0))
			{
				// return what fits and keep the rest buffered
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, 0, Data[0], 0
					, Data[0] != null ? Data[0].length : 0);
				TSBInteger.assign((Data[0] != null ? Data[0].length : 0)).fpcDeepCopy(Received);
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, TSBInteger.assign(Received),
					FRecvBufferD, 0, 
					TSBInteger.assign(TSBInteger.minus(FRecvBufferD != null ? FRecvBufferD.length : 0,Received)));
				FRecvBufferD = (byte[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
					FRecvBufferD, new byte[TSBInteger.assign(TSBInteger.minus(FRecvBufferD != null ? FRecvBufferD.length : 0,Received))], false, true);
			}
			else
			{
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, 0, Data[0], 0
					, FRecvBufferD != null ? FRecvBufferD.length : 0);
				
				TSBInteger.assign(FRecvBufferD != null ? FRecvBufferD.length : 0).fpcDeepCopy(Received);
				FRecvBufferD = new byte[0];
			}
			
			result = 0;
		}
		
		return result;
	}

	/**
	 * Data is passed as a one-element array so the callee can replace the array reference; each
	 * branch copies it back. The plain data path depends on FEncryptDataChannel only.
	 */
	protected final int receiveEnc(boolean Control, byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		if (((FState == 0) && Control) || (!Control && !FEncryptDataChannel))
		{
			result = receiveViaProxy(Control, Data[0], Data[0] != null ? Data[0].length : 0, AllowZero, Received);
		}
		else
		{
			if (!Control)
			{
				
				byte[][] dataRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(dataRef, 0);
				dataRef[0] = Data[0];
				result = receiveEncBufferD(dataRef, AllowZero, Received);
				Data[0] = dataRef[0];
			}
			else
			{
				
				byte[][] dataRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(dataRef, 0);
				dataRef[0] = Data[0];
				result = receiveEncBufferC(dataRef, AllowZero, Received);
				Data[0] = dataRef[0];
			}
			
		}
		
		return result;
	}

	/**
	 * Strips one trailing slash and returns when nothing follows the last separator. If the
	 * directory is missing, it first ensures the parent through createCompletePath and then makes
	 * the directory. For example, "/a/b/" becomes "/a/b", and the parent taken by
	 * sbExtractFilePath is handled before "/a/b" is made. Only directories actually created are
	 * recorded.
	 */
	protected final void internalCreateCompletePath(String Path, boolean IgnoreKnownPaths)
	{
		String WorkPath;
		WorkPath = "";
		
		if (!ObnoRix.Base.SBStrUtils.stringEndsWith(Path,"/"))
		{
			WorkPath = Path;
		}
		else
		{
			WorkPath = ObnoRix.Base.SBStrUtils.stringSubstring(Path, 1, (Path == null ? 0 : Path.length()) - 1);
		}
		
		if ((ObnoRix.Base.SBStrUtils.sbExtractFileName(WorkPath) == null ? 0 : ObnoRix.Base.SBStrUtils.sbExtractFileName(WorkPath).length()) == 0)
		{
			return ;
		}
		
		// indexOf must be above 0, so an entry at index 0 does not count as known.
		if (!IgnoreKnownPaths && (FCreatedPaths != null) && (FCreatedPaths.indexOf(WorkPath) > 0))
		{
			return ;
		}
		
		if (!(this.directoryExists(WorkPath)))
		{
			this.createCompletePath(ObnoRix.Base.SBStrUtils.sbExtractFilePath(WorkPath));
			this.makeDirectory(WorkPath);
			if (!IgnoreKnownPaths && (FCreatedPaths != null))
			{
				FCreatedPaths.add(WorkPath);
			}
			
		}
		
	}

	/**
	 * The single-element arrays act as output parameters. ErrorHappened is only ever set to true
	 * here, never cleared. Skip or Cancel from the first callback stops the delete before it
	 * starts.
	 */
	protected final void postTransferDeleteLocalFile(TElCustomFileSystemAdapter FileSystemAdapter, String FileName,
		boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel)
	{
		this.doFileOperation(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, Skip, Cancel);
		if (TSBBoolean.assign(Cancel) || TSBBoolean.assign(Skip))
		{
			return ;
		}
		
		LastOpFailed[0] = false;
		try
		{
			FileSystemAdapter.fileDelete(FileName);
		}
		catch (java.lang.Exception E)
		{
			if (ObnoRix.Base.SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			
			// An OperationErrorHandling value with ordinal 1 rethrows; any other value records the
			// failure and continues.
			switch (getOperationErrorHandling().fpcOrdinal())
			{
				case 1:
					 {
						throw E;
					}
				
			}
			LastOpFailed[0] = true;
			ErrorHappened[0] = true;
			LastErrMsg[0] = E.getMessage();
			if (!(E instanceof ObnoRix.Base.EObnoRixError))
			{
				// Exceptions outside the EObnoRixError family carry no code, so -1 is
				// recorded.
				LastErrCode[0] = -1;
			}
			else
			{
				LastErrCode[0] = ((ObnoRix.Base.EObnoRixError)E).getErrorCode();
			}
			
		}
		
		// Cancel is reset so that only the result callback decides it; the caller reads the value
		// through Cancel.
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (!LastOpFailed[0])
		{
			this.doFileOperationResult(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, 0, "", Cancel);
		}
		else
		{
			this.doFileOperationResult(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, LastErrCode[0], LastErrMsg[0], Cancel);
		}
		
		if (TSBBoolean.assign(Cancel))
		{
			return ;
		}
		
	}

/*
 * Runs the data side of an FTP session, using the control socket FSocket and the data socket
 * FDataSocket. prepareTransfer sets the transfer type and agrees a data address with the server,
 * either active (PORT/EPRT) or passive (PASV/EPSV). It does this through three static helpers that
 * share one state object with it, and then resets the zlib contexts and byte counters. getReply
 * reads control replies and keeps the latest one in FLastGotString, which the passive-address
 * parsers read. getDataText pulls lines from the data channel through FZTextBuffer, decompressing
 * them when MODE Z is on, and postTransferDeleteRemoteFile deletes a file and reports the outcome
 * through callbacks.
 */

	protected final void prepareTransfer(short ATransferType)
	{
		TSBSimpleFTPSPrepareTransferVars state = new TSBSimpleFTPSPrepareTransferVars();
		state.hiddenH = "";
		state.hiddenP = 0;
		state.self = this;
		// Transfer type 0 sends TYPE A, and every other value sends TYPE I.
		switch (ATransferType)
		{
			case 0:
			{
				try
				{
					state.self.sendCmd("TYPE A", SBSimpleFTPS.OKAccCodes);
				}
				catch (EElFTPSUnacceptedReplyError e)
				{
					// A 202 reply to TYPE A is tolerated and the transfer goes on, while any other
					// rejected reply propagates.
					if (e.getErrorCode() != 202)
					{
						throw e;
					}
				}
				break;
			}
			case 1:
			default:
			{
				state.self.sendCmd("TYPE I", SBSimpleFTPS.OKAccCodes);
				break;
			}
		}
		if (!state.self.getPassiveMode())
		{
			// The data socket is bound first so that generateActiveAddr can read its bound address
			// and port.
			state.self.bindData();
			generateActiveAddr(state);
			if (!state.self.getUsingIPv6())
				state.self.sendCmd("PORT " + state.h, SBSimpleFTPS.OKAccCodes);
			else
				state.self.sendCmd("EPRT " + state.h, SBSimpleFTPS.OKAccCodes);
		}
		else
		{
			if (!state.self.getUsingIPv6())
			{
				state.self.sendCmd("PASV", SBSimpleFTPS.PasvAccCodes);
				analysePassiveAddr(state);
			}
			else
			{
				state.self.sendCmd("EPSV", SBSimpleFTPS.EPasvAccCodes);
				analyzeExtendedPassiveAddr(state);
			}
			state.self.FPasvHost = state.h;
			state.self.FPasvPort = state.p;
			// FPasvHost and FPasvPort first receive exactly what the server sent, and only the
			// host may then be overridden.
			if (state.self.FAdjustPasvAddress)
			{
				state.h = state.self.FSocket.getAddress();
				if (system.fpc_unicodestr_compare_equal(state.self.FPasvHost, state.h) != 0)
					state.self.FPasvHost = state.h;
			}
		}
		// Text left over from an earlier transfer is dropped, so getDataText starts with an empty
		// buffer.
		state.self.FZTextBuffer = new byte[0];
		// Both contexts are initialized only when MODE Z is both requested and supported.
		// getDataText checks the Initialized flags and refuses to decompress without them.
		if ((state.self.FModeZ) && (state.self.FModeZSupported))
		{
			SBZlib.initializeCompression(state.self.FZSendContext, 255 & (state.self.FZCompressionLevel));
			SBZlib.initializeDecompression(state.self.FZReceiveContext);
			state.self.FZSendContextInitialized = true;
			state.self.FZReceiveContextInitialized = true;
		}
		state.self.FTotalDataBytesSent = 0;
		state.self.FTotalDataBytesReceived = 0;
	}
	// Parses "h1,h2,h3,h4,p1,p2" from the last PASV reply into the host and port
	public static final void analysePassiveAddr(TSBSimpleFTPSPrepareTransferVars state)
	{
		String hs = "";
		int i = 0;
		int j = 0;
		String reply = state.self.FLastGotString;
		int len = reply.length();
		// step back from the first comma to the start of the first number
		for (i = SBStrUtils.stringIndexOf(reply, ',') - 1; i >= 1 && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i--)
		{
		}
		// Positions are 1-based, so charAt(i - 1) reads position i. The backward scan stops on a
		// non-digit, and this increment moves i onto the first digit of h1 in
		// "(h1,h2,h3,h4,p1,p2)".
		i++;
		state.h = "";
		j = 0;
		// Collects four runs of digits joined by dots. Each run ends at the first non-digit, a
		// comma, which i++ then skips.
		do
		{
			j++;
			for (; i <= len && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i++)
				state.h = state.h + system.fpc_uchar_to_unicodestr(reply.charAt(i - 1));
			i++;
			if (j < 4)
				state.h = state.h + ".";
		}
		while (j < 4);
		// The last two numbers form the port as p1*256+p2, so 4 and 1 give (4<<8)+1 = 1025.
		state.p = 0;
		j = 0;
		do
		{
			j++;
			hs = "";
			for (; i <= len && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i++)
				hs = hs + system.fpc_uchar_to_unicodestr(reply.charAt(i - 1));
			i++;
			state.p = (state.p << 8) + SBStrUtils.strToInt(hs);
		}
		while (j < 2);
	}
	// Parses "(<d><d><d>port<d>)" or "(<d>proto<d>host<d>port<d>)" from the last EPSV reply
	public static final void analyzeExtendedPassiveAddr(TSBSimpleFTPSPrepareTransferVars state)
	{
		String S = "";
		char D;
		TElStringTokenizer Tokenizer = null;
		TElStringList Tokens = null;
		boolean Succ = false;
		state.h = "";
		state.p = 0;
		int P1 = SBStrUtils.stringIndexOf(state.self.FLastGotString, '(');
		int P2 = SBStrUtils.stringIndexOf(state.self.FLastGotString, ')');
		// Only the text between the first '(' and the first ')' is parsed. If either is missing or
		// they are out of order, Succ stays false and an EElFTPSUnacceptedReplyError is thrown.
		if (P1 >= 1 && P2 >= 1 && P1 < P2)
		{
			S = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(state.self.FLastGotString, P1 + 1, P2 - P1 - 1));
			if (((S == null) ? 0 : S.length()) > 1)
			{
				// The first character inside the parentheses serves as the delimiter. Empty tokens
				// are kept, so token 2 is the host and token 3 is the port, which needs at least
				// four tokens.
				D = S.charAt(0);
				Tokenizer = new TElStringTokenizer();
				try
				{
					Tokenizer.setDelimiters(system.fpc_uchar_to_unicodestr(D));
					Tokenizer.setSourceString(S);
					Tokenizer.setReturnEmptyTokens(true);
					Tokens = new TElStringList();
					try
					{
						Tokenizer.getAll(Tokens);
						if (Tokens.getCount() >= 4)
						{
							String host = Tokens.getString(2);
							// an empty host means the control connection's peer
							if (((host == null) ? 0 : host.length()) <= 0)
								state.h = state.self.FSocket.getRemoteAddress();
							else
								state.h = Tokens.getString(2);
							state.p = SBStrUtils.strToInt(Tokens.getString(3));
							Succ = true;
						}
					}
					finally
					{
						// freeAndNil releases the list through a one-element holder, and the
						// cleared reference is read back.
						Object[] holder = new Object[1];
						holder[0] = Tokens;
						SBUtils.freeAndNil(holder);
						Tokens = (TElStringList)holder[0];
					}
				}
				finally
				{
					Object[] holder = new Object[1];
					holder[0] = Tokenizer;
					SBUtils.freeAndNil(holder);
					Tokenizer = (TElStringTokenizer)holder[0];
				}
			}
		}
		if (!Succ)
			throw new EElFTPSUnacceptedReplyError("Invalid server reply");
	}
	// Builds the PORT or EPRT argument from the bound data socket
	public static final void generateActiveAddr(TSBSimpleFTPSPrepareTransferVars state)
	{
		int i = 0;
		if (!state.self.getUsingIPv6())
		{
			i = state.self.FDataSocket.getBoundPort();
			// The port is split into high and low bytes after the dotted address, with its dots
			// changed to commas. For example, a bound port of 1025 ends in ",4,1".
			state.h = SBStrUtils.stringReplace(state.self.FDataSocket.getBoundAddress(), ".", ",") + "," + SBStrUtils.intToStr(i >>> 8) + "," + SBStrUtils.intToStr(i & 0xff);
		}
		else
		{
			// Uses the EPRT form |2|address|port|, where 2 is the protocol number for IPv6.
			state.h = "|2|" + state.self.FDataSocket.getBoundAddress() + "|" + SBStrUtils.intToStr(state.self.FDataSocket.getBoundPort()) + "|";
		}
	}
	/**
	 * Returns the three-digit code of the next complete reply. With Wait, it keeps calling
	 * readFromCtl(false) until readReply yields a reply. Without Wait, it checks buffered data,
	 * reads once with readFromCtl(true), checks again, and returns 0 if still nothing arrived.
	 */
	protected final short getReply(boolean Wait)
	{
		String hs, hs1;
		short result = 0;
		boolean t = false;
		t = false;
		hs = "";
		hs1 = "";
		do
		{
			{
				String[] cell = new String[1];
				system.fpc_initialize_array_unicodestring(cell, 0);
				String[] ref = cell;
				ref[0] = hs;
				boolean gotReply = readReply(ref);
				hs = ref[0];
				if (gotReply)
				{
					FLastGotString = hs;
					// FLastGotString is updated before validation. A reply shorter than four
					// characters, or one whose first three characters are not a positive number,
					// raises EElFTPSError.
					if (((hs == null) ? 0 : hs.length()) < 4)
						throw new EElFTPSError("Invalid server reply");
					hs1 = SBStrUtils.stringSubstring(hs, 1, 3);
					result = (short)SBStrUtils.strToIntDef(hs1, -1);
					if (result <= 0)
						throw new EElFTPSError("Invalid server reply");
					return result;
				}
			}
			if (!Wait && t)
				break;
			readFromCtl(!Wait);
			t = true;
		}
		while (true);
		result = 0;
		return result;
	}
	/**
	 * Error state is passed through one-element arrays so that the caller keeps it across several
	 * files.
	 */
	protected final void postTransferDeleteRemoteFile(String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel)
	{
		doFileOperation(TSBFtpFileOperation.ffoDeleteFile, FileName, "", Skip, Cancel);
		// doFileOperation runs first and may set Skip or Cancel; the delete is attempted only when
		// neither is set.
		if ((!TSBBoolean.assign(Cancel)) && (TSBBoolean.not(Skip)))
		{
			LastOpFailed[0] = false;
			try
			{
				removeFile(FileName);
			}
			catch (Exception e)
			{
				// Exceptions that defaultExceptionHandler flags propagate, and so does any
				// exception when getOperationErrorHandling() has ordinal 1. Otherwise the failure
				// is recorded and processing continues. LastErrCode changes only for
				// EObnoRixError.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				else
				{
					if (getOperationErrorHandling().fpcOrdinal() == 1)
						throw e;
					LastOpFailed[0] = true;
					ErrorHappened[0] = true;
					LastErrMsg[0] = e.getMessage();
					if (e instanceof EObnoRixError)
					{
						LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
					}
				}
			}
			// Cancel is reset to false before the result callback, so only the handler of
			// doFileOperationResult can cancel at this point.
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			if (!LastOpFailed[0])
				doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, FileName, "", 0, "", Cancel);
			else
				doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, FileName, "", LastErrCode[0], LastErrMsg[0], Cancel);
			if (!TSBBoolean.assign(Cancel))
			{
			}
		}
	}
	/**
	 * Returns one line in s and its raw bytes in TextBuf. The result is true for a CRLF-terminated
	 * line or, in streaming mode, for any non-empty chunk. At end of data it returns false, and
	 * any bytes left without a CRLF come back as the final text.
	 */
	protected final boolean getDataText(String[] s, byte[][] TextBuf)
	{
		try
		{
			TSBSimpleFTPSGetDataTextVars state = new TSBSimpleFTPSGetDataTextVars();
			int SizeLim = 0;
			int ErrCode = 0;
			boolean StreamingMode = false;
			int Idx = 0;
			int OldLen = 0;
			int Len = 0;
			int EOLLen = 0;
			int Time = 0;
			TSBInteger Received = new TSBInteger();
			byte[] Data = new byte[0];
			boolean result = false;
			state.self = this;
			try
			{
				TSBInteger.assign(0).fpcDeepCopy(Received);
				Data = new byte[0];
				TextBuf[0] = new byte[0];
				s[0] = "";
				// Buffered text is capped at 100 MiB, and going past that raises EElFTPSError.
				SizeLim = 100 * 1024 * 1024;
				if ((FOptions & 8) != 8)
					StreamingMode = false;
				else
					StreamingMode = true;
				result = false;
				do
				{
					// A line already buffered is taken before any new data is read.
					Idx = twoBytesPos(state, FZTextBuffer, (byte)13, (byte)10);
					Len = ((FZTextBuffer != null) ? FZTextBuffer.length : 0);
					if (!((Idx == -1) && ((!StreamingMode) || (Len <= 0))))
					{
						if (Idx == -1)
						{
							// In streaming mode, a trailing CR is held back because its LF may
							// arrive in the next chunk. For example, five buffered bytes ending in
							// CR return four bytes and keep the CR.
							if ((255 & (FZTextBuffer[Len - 1])) == 13)
								TSBInteger.assign(Len - 1).fpcDeepCopy(Received);
							else
								TSBInteger.assign(Len).fpcDeepCopy(Received);
							EOLLen = 0;
						}
						else
						{
							TSBInteger.assign(Idx).fpcDeepCopy(Received);
							EOLLen = 2;
						}
						TextBuf[0] = byte2Arr(state, FZTextBuffer, TSBInteger.assign(Received));
						s[0] = convertFromRemoteEncoding(TextBuf[0]);
						// The bytes after the line and its EOL are moved to the front. For
						// example, with Len 10, Idx 3 and EOLLen 2, five bytes remain.
						if (TSBInteger.greater(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen), 0))
						{
							SBUtils.sbMove(FZTextBuffer, TSBInteger.assign(TSBInteger.plus(Received, EOLLen)), FZTextBuffer, 0, TSBInteger.assign(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen)));
							FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[TSBInteger.assign(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen))], false, true);
						}
						else
							FZTextBuffer = new byte[0];
						if (Idx != -1)
							result = true;
						if ((StreamingMode) && (TSBInteger.greater(Received, 0)))
							result = true;
						// In streaming mode, a buffer holding only CR gives Received 0, so the
						// loop reads more data instead of returning.
						if ((result) || (TSBInteger.greater(Received, 0)))
							break;
					}
					// A transfer timeout of 0 is passed to canReceive as -1.
					if (getTransferTimeout() != 0)
						Time = getTransferTimeout();
					else
						Time = -1;
					// canReceive is consulted only while FRecvBufferD is empty; if it reports no
					// data within Time, the loop ends.
					if (((FRecvBufferD != null) ? FRecvBufferD.length : 0) == 0 && !FDataSocket.canReceive(Time))
						break;
					Data = (byte[])system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
					{
						byte[][] cell = new byte[1][];
						system.fpc_initialize_array_dynarr(cell, 0);
						byte[][] ref = cell;
						ref[0] = Data;
						int receiveEnc = receiveEnc(false, ref, false, /* ref */ Received);
						Data = ref[0];
						ErrCode = receiveEnc;
					}
					if (ErrCode != 0)
					{
						throw new EElFTPSError("Data channel transfer error", ErrCode);
					}
					// Receiving fewer than one byte is treated as end of data.
					if (TSBInteger.lower(Received, 1))
						break;
					if (!((FModeZ) && (FModeZSupported)))
					{
						OldLen = ((FZTextBuffer != null) ? FZTextBuffer.length : 0);
						FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[TSBInteger.assign(TSBInteger.plus(OldLen, Received))], false, true);
						SBUtils.sbMove(Data, 0, FZTextBuffer, OldLen, TSBInteger.assign(Received));
					}
					else
					{
						if (!FZReceiveContextInitialized)
							throw new EElFTPSError("Uninitialized ZLib context");
						// In MODE Z, the received bytes are decompressed and the output goes to
						// zlibOutputFuncText instead of being copied directly.
						SBZlib.decompressEx(FZReceiveContext, Data, TSBInteger.assign(Received), new TSBZLibOutputFunc(this, "zlibOutputFuncText", new Class[] {
							Class.forName("[B"),
							int.class,
							TObject.class }), null);
					}
					if (((FZTextBuffer != null) ? FZTextBuffer.length : 0) > SizeLim)
						throw new EElFTPSError("The size of internal buffer has been exceeded");
				}
				while (true);
				if (!result)
				{
					// At end of data, any bytes still buffered are returned as a last partial line
					// with result false.
					if ((((s[0] == null) ? 0 : s[0].length()) == 0) && (((FZTextBuffer != null) ? FZTextBuffer.length : 0) > 0))
					{
						TextBuf[0] = byte2Arr(state, FZTextBuffer, ((FZTextBuffer != null) ? FZTextBuffer.length : 0));
						s[0] = convertFromRemoteEncoding(TextBuf[0]);
						FZTextBuffer = new byte[0];
					}
				}
				return result;
			}
			finally
			{
				// The receive buffer is released whether the loop ended normally or threw.
				byte[][] holder = new byte[1][];
				system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holderRef = holder;
				holderRef[0] = Data;
				SBUtils.releaseArray(holderRef);
				Data = holderRef[0];
			}
		}
		catch (Throwable undeclared)
		{
			// Any Throwable, including the checked exceptions that Class.forName can raise, is
			// rethrown through rethrow.
			throw rethrow(undeclared);
		}
	}

/*
 * Runs an FTP client over two TLS channels: a control connection (FClient over FSocket) and a data
 * connection (FDataClient over FDataSocket). The SSL client callbacks send encrypted bytes out
 * through sendViaProxy and receiveViaProxy, and copy decrypted bytes into FRecvBufferC or
 * FRecvBufferD. Close and error callbacks set shared flags that polling loops such as
 * establishImplicitSession watch. Binary data moves through getDataBinary and sendDataBinary,
 * which apply zlib only when FModeZ and FModeZSupported are both set and the matching context is
 * initialized. The do* methods pass events on to user handlers only when one is assigned.
 */

    // Helpers nested in getDataText; the first parameter carries the enclosing frame.
    public static final int bytePos(TSBSimpleFTPSGetDataTextVars parent, byte[] Data, byte Value)
    {
        // Returns the index of the first byte equal to Value, comparing both as unsigned; returns
        // -1 for no match or for null or empty Data. Example: Data {0x41, 0x0A} with Value 0x0A
        // gives 1.
        short Search = (short)((Value) & 0xff);
        int result = 0;
        int i = 0;
        for (i = 0; (Data != null ? Data.length : 0) > i && ((Data[i] & 0xff) != Search); ++i)
        {
        }

        if ((Data != null ? Data.length : 0) == i)
        {
            i = -1;
        }

        result = i;
        return result;
    }

    /**
     * Returns the first index i where Data[i] equals Search1 and Data[i+1] equals Search2. The
     * loop stops at length-2, so i+1 stays in bounds, and fewer than two bytes gives -1. Example:
     * {0x61, 0x0D, 0x0A} searched for 0x0D, 0x0A gives 1.
     */
    public static final int twoBytesPos(TSBSimpleFTPSGetDataTextVars parent, byte[] Data, byte Search1, byte Search2)
    {
        short Search11 = (short)((Search1) & 0xff);
        short Search21 = (short)((Search2) & 0xff);
        int result = 0;
        int i = 0;
        result = -1;
        for (i = 0; ((Data != null ? Data.length : 0) - 1) > i; ++i)
        {
            byte[] dataRef = Data;
            byte[] _dataRef_1 = dataRef;
            int _i_1 = i;
            if (Search11 == (_dataRef_1[_i_1] & 0xff) && (dataRef[_i_1 + 1] & 0xff) == Search21)
            {
                result = i;
                break;
            }

        }

        return result;
    }

    /**
     * Copies the first Len bytes, decodes them with the enclosing client's
     * convertFromRemoteEncoding, then releases the temporary copy.
     */
    public static final String byte2Pas(TSBSimpleFTPSGetDataTextVars parent, byte[] Data, int Len)
    {
        String result = "";
        byte[] Buf = new byte[0];
        Buf = SBUtils.subArray(Data, 0, Len);
        result = parent.self.convertFromRemoteEncoding(Buf);
        byte[][] _Buf_1 = new byte[1][];
        system.fpc_initialize_array_dynarr(_Buf_1, 0);
        byte[][] _BufRef_1 = _Buf_1;
        _BufRef_1[0] =  Buf;
        SBUtils.releaseArray(_BufRef_1);
        Buf = _BufRef_1[0];
        return result;
    }

    /**
     * Returns a raw copy of the first Len bytes, with no encoding conversion.
     */
    public static final byte [] byte2Arr(TSBSimpleFTPSGetDataTextVars parent, byte[] Data, int Len)
    {
        byte [] result = new byte[0];
        result = SBUtils.cloneArray(Data, 0, Len);
        return result;
    }

    /**
     * Reads one chunk of up to Max bytes from the data channel into Data[0]. Returns false when
     * nothing was received and throws on a receive error. With compression active, Data[0] is
     * replaced by the decompressed bytes, which can be longer than Max.
     */
    protected final boolean getDataBinary(int Max, byte[][] Data)
    {
        try 
        {
            TSBInteger Received = new TSBInteger();
            boolean result = false;
            int i = 0;
            TSBInteger.assign(0).fpcDeepCopy(Received);
            Data[0] = new byte[0];
            // Preallocates Max bytes as room for receiveEnc; the buffer is shrunk to the received
            // count afterwards.
            Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[Max], false, true);
            byte[][] _Data_0 = new byte[1][];
            system.fpc_initialize_array_dynarr(_Data_0, 0);
            byte[][] _DataRef_0 = _Data_0;
            _DataRef_0[0] = Data[0];
            int Err = receiveEnc(false, _DataRef_0, false, Received);
            Data[0] = _DataRef_0[0];
            if (Err != 0)
                throw new EElFTPSError("Data channel transfer error", Err);
            if (TSBInteger.equal(Received, 0))
                result = false;
            else
            {
                if (!FModeZ || !FModeZSupported)
                    Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[TSBInteger.assign(Received)], false, true);
                else
                {
                    if (!FZReceiveContextInitialized)
                        throw new EElFTPSError("Uninitialized ZLib context");
                    // Cleared so that the spool holds only this chunk's output, since
                    // zlibOutputFunc always appends.
                    FZlibSpool = new byte[0];
                    TZlibContext _param_0 = FZReceiveContext;
                    byte[] _param_1 = Data[0];
                    int _param_2 = TSBInteger.assign(Received);
                    Class[] _param_3 = new Class[3];

                    Class[] paramcls2 = _param_3;
                    // "[B" is the JVM class name of byte[]. With int and TObject it must match
                    // zlibOutputFunc's signature, because the callback is bound by name and
                    // parameter types, so renaming that method or changing its parameters breaks
                    // decompression at run time.
                    paramcls2[0] = Class.forName("[B");
                    paramcls2[1] = int.class;
                    paramcls2[2] = org.freepascal.rtl.TObject.class;

                    SBZlib.decompressEx(_param_0, _param_1, _param_2, new ObnoRix.Base.TSBZLibOutputFunc(this, "zlibOutputFunc", _param_3), null);
                    // The result buffer is resized to the total that zlibOutputFunc spooled across
                    // all its calls.
                    Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[FZlibSpool != null ? FZlibSpool.length : 0], false, true);
                    SBUtils.sbMove(FZlibSpool, 0, Data[0], 0, Data[0] != null ? Data[0].length : 0);
                }

                result = true;
            }
            return result;
        }
        catch (Throwable ex) 
        {
            throw rethrow(ex);
        }
    }

    /**
     * Sends d on the data channel, either as it is or zlib-compressed, depending on the mode
     * flags.
     */
    protected final void sendDataBinary(byte[] d)
    {
        byte[] dz = new byte[0];
        int CompLen = 0;
        if (!FModeZ || !FModeZSupported || FModeZFinalize)
            sendEnc(false, d);
        else
        {
            try 
            {
                if (!FZSendContextInitialized)
                    throw new EElFTPSError("Uninitialized ZLib context");
                // The output buffer gets 255 bytes of headroom for input that does not compress.
                // Example: 1000 input bytes give a 1255-byte buffer, which is trimmed to the
                // CompLen that compress reports.
                CompLen = (d != null ? d.length : 0) + 255;
                dz = (byte[])system.fpc_setlength_dynarr_generic(dz, new byte[CompLen], false, true);
                TZlibContext _param_0 = FZSendContext;
                int _param_1 = (d != null ? d.length : 0);
                byte[][] _dz_2 = new byte[1][];
                system.fpc_initialize_array_dynarr(_dz_2, 0);
                byte[][] _dzRef_2 = _dz_2;
                _dzRef_2[0] =  dz;
                int[] _CompLen_3 = new int[1];
                _CompLen_3[0] = CompLen;
                SBZlib.compress(_param_0, d, _param_1, _dzRef_2, _CompLen_3);
                dz = _dzRef_2[0];
                CompLen = _CompLen_3[0];
                // Trimmed to the actual compressed length, so unused headroom is never sent.
                dz = (byte[])system.fpc_setlength_dynarr_generic(dz, new byte[CompLen], false, true);
                sendEnc(false, dz);
            }
            finally
            {
                // The temporary buffer is released even when compress or sendEnc throws.
                byte[][] _dz_2 = new byte[1][];
                system.fpc_initialize_array_dynarr(_dz_2, 0);
                byte[][] _dzRef_2 = _dz_2;
                _dzRef_2[0] =  dz;
                SBUtils.releaseArray(_dzRef_2);
                dz = _dzRef_2[0];
            }

        }

    }

    /**
     * Returns true when AcceptCodes is empty, when its first element equals
     * SBSimpleFTPS.AnyAccCodes[0], or when Reply appears anywhere in the list. Example: Reply 226
     * with codes {150, 226} gives true; with {530} it gives false.
     */
    protected final boolean checkReply(short Reply, short[] AcceptCodes)
    {
        boolean result = false;
        int i = 0;
        result = true;
        if ((AcceptCodes != null ? AcceptCodes.length : 0) == 0)
            return result;
        if (SBSimpleFTPS.AnyAccCodes[0] == AcceptCodes[0])
            return result;
        int _i_1 = (AcceptCodes != null ? AcceptCodes.length : 0) - 1;
        i = 0;
        if (_i_1 >= i)
        {
            // Decrementing before the do-while makes the first increment land on index 0, so
            // indices 0 to length-1 are checked.
            --i;
            do 
            {
                ++i;
                if (AcceptCodes[i] == Reply)
                    return result;
            }
            while (_i_1 > i);
        }

        result = false;
        return result;
    }

    /**
     * Waits until the control socket is readable, then lets FClient process what arrived. Without
     * AllowZero it waits for getSocketTimeout(), or passes -1 when that is 0; with AllowZero it
     * only polls with 0.
     */
    protected final void dataAvailable(boolean AllowZero)
    {
        int Time = 0;
        if (!AllowZero)
        {
            if (getSocketTimeout() != 0)
                Time = getSocketTimeout();
            else
                Time = -1;
            if (FSocket.canReceive(Time))
                FClient.dataAvailable();
        }
        else
        {
            if (FSocket.canReceive(0))
                FClient.dataAvailable();
        }

    }

    /**
     * Same as dataAvailable, but for the data socket. When a transfer timeout is set, only whether
     * it is non-zero matters: each call waits a fixed 200 instead of the timeout's value.
     */
    protected final void dataAvailableD(boolean AllowZero)
    {
        int Time = 0;
        if (!AllowZero)
        {
            if (getTransferTimeout() != 0)
                Time = 200;
            else
                Time = -1;
            if (FDataSocket.canReceive(Time))
                FDataClient.dataAvailable();
        }
        else
        {
            if (FDataSocket.canReceive(0))
                FDataClient.dataAvailable();
        }

    }

    /**
     * Clears the error flag, opens TLS on the control channel and pumps dataAvailable until the
     * handshake finishes or a close sets FErrorOccuredC. Without the reset, a flag left over from
     * a previous close would end the loop at once. Returns true and sets FState to 1 on success;
     * otherwise sets FState to 0.
     */
    protected final boolean establishImplicitSession()
    {
        boolean result = false;
        result = false;
        TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
        FClient.open();
        while (!FClient.getActive() && TSBBoolean.not(FErrorOccuredC))
            dataAvailable(false);
        if (!FClient.getActive())
            FState = 0;
        else
        {
            FState = 1;
            result = true;
        }

        return result;
    }

    /**
     * Passes TLS errors to OnSSLError when it is assigned, with this client as the sender.
     */
    protected final void handleSecureClientError(org.freepascal.rtl.TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
    {
        if (FOnSSLError.method.code != null)
            FOnSSLError.invoke(this, ErrorCode, Fatal, Remote);
    }

    /**
     * Outgoing encrypted control bytes go through sendViaProxy with true; the data-channel variant
     * passes false.
     */
    protected final void handleSecureClientSend(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        sendViaProxy(true, Buffer);
    }

    protected final void handleSecureClientReceive(org.freepascal.rtl.TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
        receiveViaProxy(true, Buffer, MaxSize, false, Written);
    }

    /**
     * Replaces, rather than appends to, the buffer with a copy of the decrypted chunk, so bytes
     * not read before the next chunk are overwritten.
     */
    protected final void handleSecureClientData(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        FRecvBufferC = (byte[])system.fpc_setlength_dynarr_generic(FRecvBufferC, new byte[Buffer != null ? Buffer.length : 0], false, true);
        SBUtils.sbMove(Buffer, 0, FRecvBufferC, 0, Buffer != null ? Buffer.length : 0);
    }

    protected final void handleSecureClientOpenConnection(org.freepascal.rtl.TObject Sender)
    {
    }

    /**
     * Any close of the control TLS counts as an error unless FIgnoreSSLClose is set; this is what
     * ends the wait loop in establishImplicitSession.
     */
    protected final void handleSecureClientCloseConnection(org.freepascal.rtl.TObject Sender, TSBCloseReason CloseReason)
    {
        if (!FIgnoreSSLClose)
            TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
    }

    /**
     * With no OnCertificateValidate handler, the handshake throws, so no control connection can be
     * made. The handler sets Validate itself.
     */
    protected final void handleSecureClientCertificateValidate(org.freepascal.rtl.TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
    {
        if (FOnCertificateValidate.method.code == null)
            throw new EElFTPSError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        else
            FOnCertificateValidate.invoke(this, Certificate, Validate);
    }

    /**
     * Returns the client certificate from OnCertificateNeededEx, or null when no handler is
     * assigned.
     */
    protected final TElX509Certificate handleSecureClientCertificateNeededEx(org.freepascal.rtl.TObject Sender)
    {
        TElX509Certificate result = null;
        result = null;
        if (FOnCertificateNeededEx.method.code != null)
            result = FOnCertificateNeededEx.invoke(this);
        return result;
    }

    protected final void handleSecureClientSendD(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        sendViaProxy(false, Buffer);
    }

    protected final void handleSecureClientReceiveD(org.freepascal.rtl.TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
        receiveViaProxy(false, Buffer, MaxSize, false, Written);
    }

    protected final void handleSecureClientDataD(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        FRecvBufferD = (byte[])system.fpc_setlength_dynarr_generic(FRecvBufferD, new byte[Buffer != null ? Buffer.length : 0], false, true);
        SBUtils.sbMove(Buffer, 0, FRecvBufferD, 0, Buffer != null ? Buffer.length : 0);
    }

    protected final void handleSecureClientOpenConnectionD(org.freepascal.rtl.TObject Sender)
    {
    }

    /**
     * Any data-channel close marks end of data. The close counts as graceful only when the data
     * client is enabled and the close reason's ordinal is 1.
     */
    protected final void handleSecureClientCloseConnectionD(org.freepascal.rtl.TObject Sender, TSBCloseReason CloseReason)
    {
        TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
        TSBBoolean.assign(FDataClient.getEnabled() && CloseReason.fpcOrdinal() == 1).fpcDeepCopy(FSSLClosedGracefullyD);
    }

    protected final void handleSecureClientCertificateValidateD(org.freepascal.rtl.TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
    {
        if (FOnCertificateValidate.method.code == null)
            throw new EElFTPSError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        else
            FOnCertificateValidate.invoke(this, Certificate, Validate);
    }

    protected final TElX509Certificate handleSecureClientCertificateNeededExD(org.freepascal.rtl.TObject Sender)
    {
        TElX509Certificate result = null;
        result = null;
        if (FOnCertificateNeededEx.method.code != null)
            result = FOnCertificateNeededEx.invoke(this);
        return result;
    }

    /**
     * Appends Size bytes of zlib output to FZlibSpool and always returns true. Example: a 10-byte
     * spool plus a 20-byte piece gives 30 bytes.
     */
    protected final boolean zlibOutputFunc(byte[] Buffer, int Size, org.freepascal.rtl.TObject Param)
    {
        boolean result = false;
        int OldLen = 0;
        OldLen = FZlibSpool != null ? FZlibSpool.length : 0;
        FZlibSpool = (byte[])system.fpc_setlength_dynarr_generic(FZlibSpool, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(Buffer, 0, FZlibSpool, OldLen, Size);
        result = true;
        return result;
    }

    /**
     * Same as zlibOutputFunc, but it appends to FZTextBuffer.
     */
    protected final boolean zlibOutputFuncText(byte[] Buffer, int Size, org.freepascal.rtl.TObject Param)
    {
        boolean result = false;
        int OldLen = 0;
        OldLen = FZTextBuffer != null ? FZTextBuffer.length : 0;
        FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(Buffer, 0, FZTextBuffer, OldLen, Size);
        result = true;
        return result;
    }

    /**
     * Gives the handler a fresh params object and copies its Skip and Cancel back. With no
     * handler, the caller's Skip and Cancel stay unchanged; Params is freed in every case.
     */
    protected final void doFileOperation(TSBFtpFileOperation Operation, String RemotePath, String LocalPath, TSBBoolean Skip, TSBBoolean Cancel)
    {
        TElFileOperationEventParams Params = new TElFileOperationEventParams();
        try 
        {
            if (FOnFileOperation.method.code != null)
            {
                FOnFileOperation.invoke(this, Operation, RemotePath, LocalPath, Params);
                TSBBoolean.assign(Params.Skip).fpcDeepCopy(Skip);
                TSBBoolean.assign(Params.Cancel).fpcDeepCopy(Cancel);
            }

        }
        finally
        {
            Object[] _Params_0 = new Object[1];
            _Params_0[0] = Params;
            SBUtils.freeAndNil(_Params_0);
            Params = (TElFileOperationEventParams)_Params_0[0];
        }

    }

    protected final void doFileOperationResult(TSBFtpFileOperation Operation, String RemotePath, String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel)
    {
        if (FOnFileOperationResult.method.code != null)
            FOnFileOperationResult.invoke(this, Operation, RemotePath, LocalPath, ErrorCode, Comment, Cancel);
    }

    /**
     * Adds the transfer manager's progress to this transfer's before reporting. Example: own
     * 100/40 plus manager 50/10 reports Total 150, Current 50. The internal handler is skipped
     * when Cancel is already true, whether it was set on entry or by OnProgress.
     */
    protected final void doProgress(long Total, long Current, TSBBoolean Cancel)
    {
        long ChildrenTotal = 0L;
        long ChildrenCurrent = 0L;
        ChildrenTotal = 0;
        ChildrenCurrent = 0;
        if (FTransferManager != null)
        {
            TElFTPSTransferManager manager = FTransferManager;
            long[] currentRef = new long[1];
            currentRef[0] = ChildrenCurrent;
            long[] totalRef = new long[1];
            totalRef[0] = ChildrenTotal;
            manager.getProgress(currentRef, totalRef);
            ChildrenCurrent = currentRef[0];
            ChildrenTotal = totalRef[0];
            Total = Total + ChildrenTotal;
            Current = Current + ChildrenCurrent;
        }

        if (FOnProgress.method.code != null)
            FOnProgress.invoke(this, Total, Current, Cancel);
        if (TSBBoolean.not(Cancel) && FOnProgressInternal.method.code != null)
            FOnProgressInternal.invoke(this, Total, Current, Cancel);
    }

    /**
     * The byte form and the string form are each raised only when their handler is assigned;
     * doControlSend and doControlReceive follow the same pattern.
     */
    protected final void doTextDataLine(String Text, byte[] TextBuf)
    {
        if (FOnTextDataLine.method.code != null)
            FOnTextDataLine.invoke(this, TextBuf);
        if (FOnTextDataLineAsString.method.code != null)
            FOnTextDataLineAsString.invoke(this, Text);
    }

    protected final void doControlSend(String Text, byte[] TextBuf)
    {
        if (FOnControlSend.method.code != null)
            FOnControlSend.invoke(this, TextBuf);
        if (FOnControlSendAsString.method.code != null)
            FOnControlSendAsString.invoke(this, Text);
    }

    protected final void doControlReceive(String Text, byte[] TextBuf)
    {
        if (FOnControlReceive.method.code != null)
            FOnControlReceive.invoke(this, TextBuf);
        if (FOnControlReceiveAsString.method.code != null)
            FOnControlReceiveAsString.invoke(this, Text);
    }

    protected final void doBinaryData(byte[] Data)
    {
        if (FOnBinaryData.method.code != null)
            FOnBinaryData.invoke(this, Data);
    }

    /**
     * Forwards OCSP-style status data from the TLS layer, with this client, not Sender, as the
     * source.
     */
    protected final void doCertificateStatus(org.freepascal.rtl.TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
    {
        if (FOnCertificateStatus.method.code != null)
            FOnCertificateStatus.invoke(this, StatusType, Data);
    }

    /**
     * Forwards the TLS extensions notification, dropping Sender in favour of this client.
     */
    protected final void doExtensionsReceived(org.freepascal.rtl.TObject Sender)
    {
        if (FOnExtensionsReceived.method.code != null)
            FOnExtensionsReceived.invoke(this);
    }

/*
 * Runs an FTP client over SSL/TLS: it sends commands, reads and parses multi-line replies, and
 * runs commands that move data over a separate connection. Control bytes are appended to FInBuffer
 * by readFromCtl, and readReply scans that buffer for one complete reply and trims it off, so
 * bytes of a following reply stay buffered between calls. intSendCmd sends one CRLF-terminated
 * command and checks the replies against sets of accepted codes; in passive mode with a data
 * connection it connects and may secure the data channel before the reply is read.
 * handleCtlSocketReply stores a reply taken from the socket in FAsyncReply, which intSendCmd and
 * executeCommandWithDataTransfer use before reading the channel again.
 */
    protected final void doExtensionsPrepared(TObject Sender){
        if (((FOnExtensionsPrepared)).method.code != null)
            {
            ((FOnExtensionsPrepared)).invoke(this);
            }
    }
    protected final void doRenegotiationRequest(TObject Sender, TSBBoolean Allow){
        boolean DC = false;
        // DC tells the handler whether the request came from the data channel
        if (FDataClient != Sender)
            {
            DC = false;
            }
        else
            {
            DC = true;
            }
        if (((FOnRenegotiationRequest)).method.code != null)
            {
            ((FOnRenegotiationRequest)).invoke(this, DC, Allow);
            }
    }
    /**
     * Returns an empty array when no handler is assigned, otherwise whatever the handler returns
     * for the hint and identity.
     */
    protected final byte[] doKeyNeeded(TObject Sender, String Hint, TSBString Identity){
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        if (((FOnKeyNeeded)).method.code != null)
            {
            result = ((FOnKeyNeeded)).invoke(this, Hint, Identity);
            }
        return result;
    }
    protected final void doInnerClientCreated(TElSimpleFTPSClient Client){
        if (((FOnInnerClientCreated)).method.code != null)
            {
            ((FOnInnerClientCreated)).invoke(this, Client);
            }
    }
    protected final void doInnerClientLoggedIn(TElSimpleFTPSClient Client){
        if (((FOnInnerClientLoggedIn)).method.code != null)
            {
            ((FOnInnerClientLoggedIn)).invoke(this, Client);
            }
    }
    protected final void doInnerClientDestroyed(TElSimpleFTPSClient Client){
        if (((FOnInnerClientDestroyed)).method.code != null)
            {
            ((FOnInnerClientDestroyed)).invoke(this, Client);
            }
    }
    /**
     * AbortConnect is cleared first, so only an unexpected reply code sets it. When FAsyncReply
     * already holds a code the call returns at once and does not read, which keeps the first
     * captured reply. If the buffered bytes do not yet form a complete reply, it also returns
     * without setting anything and waits for a later call.
     */
    protected final void handleCtlSocketReply(TObject Sender, TElSocket Socket, int State, TSBBoolean AbortConnect){
        String text = "";
        int replyCode = 0;
        TSBBoolean.assign(false).fpcDeepCopy(AbortConnect);
        if (FAsyncReply > 0)
            {
            return;
            }
        // AllowZero is true, so a receive that yields no bytes does not raise here.
        readFromCtl(true);
        {
          String[] arStack = new String[1]; 
          arStack[0] = text;
          boolean readReply = readReply(arStack);
          text = arStack[0];
          if (!readReply)
              {
              return;
              }
        }
        FLastGotString = text;
        {
          int LengthResult_1 = 0;
          if (text == null)
              {
              LengthResult_1 = 0;
              }
          else
              {
              LengthResult_1 = text.length();
              }
          // A reply needs at least three code digits and a separator, e.g. "220 " is the shortest
          // accepted text.
          if (LengthResult_1 < 4)
              {
              throw new EElFTPSError("Invalid server reply");
              }
        }
        // Takes the first three characters as the code, e.g. "227 Entering" gives 227; text that
        // is not numeric yields -1 and is rejected below.
        replyCode = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(text, 1, 3), -1);
        {
          String[] arStack = new String[1]; 
          arStack[0] = text;
          SBUtils.releaseString(arStack);
          text = arStack[0];
        }
        if (replyCode <= 0)
            {
            throw new EElFTPSError("Invalid server reply");
            }
        // abort the connect when the reply is not one of the expected codes
        TSBBoolean.assign((!checkReply((short) replyCode, FAsyncCodes))).fpcDeepCopy(AbortConnect);
        if (FAsyncReply <= 0)
            {
            FAsyncReply = replyCode;
            }
    }
    /**
     * Fills a scratch buffer of FFTPBufferSize bytes through receiveEnc and appends only the
     * Received bytes to FInBuffer. A non-zero error code raises with that code, and zero bytes
     * raise unless AllowZero is set. The scratch buffer is released in the finally block even when
     * an error is raised.
     */
    protected final void readFromCtl(boolean AllowZero){
        TSBInteger Received = new TSBInteger();
        byte[] Data = new byte[0];
        int Err = 0;
        int OldLen = 0;
        try
        {
          {
            TSBInteger.assign(0).fpcDeepCopy(Received);
            Data = (byte[])system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
          }
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = Data;
            Err = receiveEnc(true, arStack, AllowZero, Received);
            Data = arStack[0];
          }
          if (Err != 0)
              {
              throw new EElFTPSError("Control channel transfer error", Err);
              }
          {
            if (TSBInteger.equal(Received, 0) && !AllowZero)
                {
                throw new EElFTPSError("Control channel transfer error");
                }
          }
          OldLen = 0;
          if (FInBuffer != null)
              {
              OldLen = FInBuffer.length;
              }
          // Grows FInBuffer by the received count and copies the new bytes after the old ones,
          // e.g. 10 buffered plus 6 received gives 16 bytes with the new data at offset 10.
          FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[TSBInteger.assign(TSBInteger.plus(OldLen, Received))], false, true);
          {
            SBUtils.sbMove(Data, 0, FInBuffer, OldLen, TSBInteger.assign(Received));
          }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = Data;
            SBUtils.releaseArray(arStack);
            Data = arStack[0];
          }
        }
    }
    /**
     * Returns true and puts the decoded reply in ReplyString[0] only when a complete reply, up to
     * and including its final line, is in FInBuffer; otherwise it returns false and leaves the
     * partial data for a later readFromCtl. Lines are scanned from StartPos, and LineEnd is the
     * index just past each line's terminator. The first line fixes the reply code, and the reply
     * ends at the first later line whose fourth byte is a space.
     */
    protected final boolean readReply(String [] ReplyString){
        String CodeStr = "";
        byte[] ReplyBuf = new byte[0];
        byte[] Tmp = new byte[0];
        boolean result = false;
        boolean FirstLine = false;
        int StartPos = 0;
        int LineEnd = 0;
        int ReplyCode = 0;
        int CurCode = 0;
        int PrefixLen = 0;
        result = false;
        ReplyString[0] = SBStrUtils.EmptyString;
        {
          int LengthResult_1 = 0;
          if (FInBuffer == null)
              {
              LengthResult_1 = 0;
              }
          else
              {
              LengthResult_1 = FInBuffer.length;
              }
          if (LengthResult_1 < 4)
              {
              // Fewer than four bytes cannot hold even a code and separator, so nothing is parsed.
              return result;
              }
        }
        ReplyCode = -1;
        FirstLine = true;
        StartPos = 0;
        LineEnd = -1;
        // drop a line break left at the start of the buffer
        if (SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.CRLFByteArray), FInBuffer, StartPos) != 0)
            {
            // sbPos returns 0 when the terminator sits at the very start; that case strips one
            // byte for a bare LF and two for a CRLF.
            if (SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.LFByteArray), FInBuffer, StartPos) == 0)
                {
                {
                  Tmp = FInBuffer;
                  FInBuffer = SBStrUtils.sbCopy(FInBuffer, 1, (((FInBuffer == null) ? 0 : FInBuffer.length)-1));
                  {
                    byte[][] arStack = new byte[1][]; 
                    arStack[0] = Tmp;
                    SBUtils.releaseArray(arStack);
                    Tmp = arStack[0];
                  }
                }
                }
            }
        else
            {
            {
              Tmp = FInBuffer;
              FInBuffer = SBStrUtils.sbCopy(FInBuffer, 2, (((FInBuffer == null) ? 0 : FInBuffer.length)-2));
              {
                byte[][] arStack = new byte[1][]; 
                arStack[0] = Tmp;
                SBUtils.releaseArray(arStack);
                Tmp = arStack[0];
              }
            }
            }
        while (true)
        {
            // A CRLF ends the line two bytes past its position and a bare LF one byte past, so
            // LineEnd always points at the start of the next line.
            LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.CRLFByteArray), FInBuffer, StartPos);
            if (LineEnd == -1)
                {
                LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.LFByteArray), FInBuffer, StartPos);
                if (LineEnd != -1)
                    {
                    LineEnd++;
                    }
                }
            else
                {
                LineEnd+=2;
                }
            if (LineEnd == -1)
                {
                // No terminator after StartPos means the reply is incomplete, so the function
                // returns false with FInBuffer untouched.
                break;
                }
            {
              int LengthResult_2 = 0;
              if (FInBuffer == null)
                  {
                  LengthResult_2 = 0;
                  }
              else
                  {
                  LengthResult_2 = FInBuffer.length;
                  }
              // A buffer holding more than 8192 bytes without a finished reply is rejected rather
              // than grown further.
              if (LengthResult_2 > 8192)
                  {
                  throw new EElSSLCmdClientError("Invalid server reply");
                  }
            }
            // skip an SSL/TLS alert record (close notify) received in front of the reply
            if (FirstLine && FIgnoreSSLCloseNotifyOnInput)
                {
                {
                  int LengthResult_3 = 0;
                  if (FInBuffer == null)
                      {
                      LengthResult_3 = 0;
                      }
                  else
                      {
                      LengthResult_3 = FInBuffer.length;
                      }
                  // Only checked when at least 21 bytes are buffered, and only while the first
                  // line is being scanned.
                  if (LengthResult_3 >= 21)
                      {
                      if (SBUtils.compareMem(FInBuffer, 0, TLS1AlertPrefix, 0, 2) || SBUtils.compareMem(FInBuffer, 0, SSL3AlertPrefix, 0, 2))
                          {
                          // Record length is the big-endian value in bytes 3 and 4 plus the 5-byte
                          // header, e.g. bytes 0x00 and 0x02 give PrefixLen 7. The record is
                          // removed only when it is fully buffered, and LineEnd is shifted back by
                          // the same amount so it still points past the reply line.
                          PrefixLen = ((FInBuffer[(4+1)-1] & 0xFF) + ((FInBuffer[(3+1)-1] & 0xFF) << 8)) + 5;
                          if (((FInBuffer == null) ? 0 : FInBuffer.length) >= PrefixLen)
                              {
                                SBUtils.sbMove(FInBuffer, PrefixLen, FInBuffer, 0, (((FInBuffer == null) ? 0 : FInBuffer.length) - PrefixLen));
                                FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[(((FInBuffer == null) ? 0 : FInBuffer.length) - PrefixLen)], false, true);
                                LineEnd-=PrefixLen;
                                FIgnoreSSLCloseNotifyOnInput = false;
                              }
                          }
                      }
                }
                }
            if (LineEnd - StartPos >= 4)
                {
                // A first line always gives its code; a later line is read for a code only when
                // its fourth byte is a space, so continuation lines such as "211-..." or free text
                // give -1 and are skipped.
                if (FirstLine || (FInBuffer[StartPos + 3] & 0xFF) == ((int)' '))
                    {
                    CodeStr = SBUtils.stringOfBytes(FInBuffer, StartPos, 3);
                    CurCode = SBStrUtils.strToIntDef(CodeStr, -1);
                    }
                else
                    {
                    CurCode = -1;
                    }
                if (CurCode > 0)
                    {
                    if (FirstLine)
                        {
                        ReplyCode = CurCode;
                        }
                    // a space after the code marks the last line of the reply
                    if ((FInBuffer[StartPos + 3] & 0xFF) == ((int)' '))
                        {
                        // The closing line must repeat the first line's code, e.g. "211-Features"
                        // closed by "211 End" is accepted but closed by "200 End" is rejected.
                        if (!FirstLine && CurCode != ReplyCode)
                            {
                            throw new EElFTPSError("Invalid server reply");
                            }
                        // The returned text covers every line from the buffer start through the
                        // closing line, not only the last one.
                        ReplyBuf = SBStrUtils.copy(FInBuffer, 0, LineEnd);
                        try
                        {
                            {
                              ReplyString[0] = convertFromRemoteEncoding(ReplyBuf);
                            }
                            if (LineEnd > -1)
                                {
                                if (((FInBuffer == null) ? 0 : FInBuffer.length) <= LineEnd)
                                    {
                                    FInBuffer = new byte[0];
                                    }
                                else
                                    {
                                      // Bytes after the reply stay buffered, since they may
                                      // already belong to the next reply.
                                      FInBuffer = SBStrUtils.sbCopy(FInBuffer, LineEnd, (((FInBuffer == null) ? 0 : FInBuffer.length)-LineEnd));
                                    }
                                result = true;
                                doControlReceive(ReplyString[0], ReplyBuf);
                                }
                        }
                        finally
                        {
                          {
                            byte[][] arStack = new byte[1][]; 
                            arStack[0] = ReplyBuf;
                            SBUtils.releaseArray(arStack);
                            ReplyBuf = arStack[0];
                          }
                        }
                        return result;
                        }
                    }
                }
            FirstLine = false;
            StartPos = LineEnd;
        }
        return result;
    }
    /**
     * Sends Command while opening a data connection, reads every text line from the data channel,
     * then reads the final control reply and checks it against DataAcceptCodes. Lines go either to
     * ResponseData, when that list is not null, or to doTextDataLine when DataViaEvent is set. The
     * final code comes from FAsyncReply when one was captured during the transfer, otherwise from
     * getReply.
     */
    protected final void executeCommandWithDataTransfer(String Command, short [] CmdAcceptCodes, short [] DataAcceptCodes, boolean DataViaEvent, TElStringList ResponseData){
        String text = "";
        byte[] textBuf = new byte[0];
        int AReply = 0;
        try
        {
            prepareTransfer((short) 0);
            FRecvBufferD = new byte[0];
            FAsyncReply = 0;
            try
            {
                intSendCmd(Command, CmdAcceptCodes, true, false);
            }
            catch (Exception e)
            {
                {
                  if (!SBUtils.defaultExceptionHandler(e))
                      {
                      // In passive mode an acceptable reply may already have been captured in
                      // FAsyncReply before the failure; one more reply is read before the
                      // exception is passed on.
                      if (getPassiveMode() && FAsyncReply > 0 && checkReply((short) FAsyncReply, CmdAcceptCodes))
                          {
                          getReply(true);
                          }
                      throw e;
                      }
                  else
                      {
                      throw e;
                      }
                }
            }
            AReply = 0;
            FAsyncReply = 0;
            try
            {
              try
              {
                if (!getPassiveMode())
                    {
                    // In active mode the client waits for the server to open the data connection,
                    // so listening must happen after the command was accepted.
                    listenData();
                    }
                while (true)
                {
                    {
                      String[] arStack = new String[1]; 
                      arStack[0] = text;
                      byte[][] arStack_1 = new byte[1][]; 
                      arStack_1[0] = textBuf;
                      boolean getDataText = getDataText(arStack, arStack_1);
                      text = arStack[0];
                      textBuf = arStack_1[0];
                      if (!getDataText)
                          {
                          break;
                          }
                    }
                    if (!DataViaEvent)
                        {
                        if (ResponseData != null)
                            {
                            ResponseData.add(text);
                            }
                        }
                    else
                        {
                        doTextDataLine(text, textBuf);
                        }
                }
                closeDataConnection();
              }
              finally
              {
                if (FAsyncReply != 0)
                    {
                    AReply = FAsyncReply;
                    }
                else
                    {
                    // Runs even when the transfer raised, so the final control reply is always
                    // read from the channel unless it was already captured.
                    AReply = getReply(true);
                    }
              }
            }
            catch (EElSocketError e)
            {
              throw e;
            }
            catch (Exception e)
            {
              {
                // Other exceptions are passed on only when defaultExceptionHandler returns true;
                // otherwise execution continues to the reply check below.
                if (SBUtils.defaultExceptionHandler(e))
                    {
                    throw e;
                    }
              }
            }
            if (!checkReply((short) AReply, DataAcceptCodes))
                {
                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", AReply);
                }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = textBuf;
            SBUtils.releaseArray(arStack);
            textBuf = arStack[0];
          }
        }
    }
    /**
     * Creates the last component of Path from inside its parent directory, then changes back to
     * the directory that was current before. The restore in the finally block runs even when cwd
     * or makeDir fail, and an error from that restore is passed on only when
     * defaultExceptionHandler returns true.
     */
    protected final void makeDirectory(String Path){
        String CurDir = "";
        CurDir = getCurrentDir();
        try
        {
            cwd(SBStrUtils.sbExtractFilePath(Path));
            makeDir(SBStrUtils.sbExtractFileName(Path));
        }
        finally
        {
          try
          {
            cwd(CurDir);
          }
          catch (Exception e)
          {
            {
              if (SBUtils.defaultExceptionHandler(e))
                  {
                  throw e;
                  }
            }
          }
          {
            String[] arStack = new String[1]; 
            arStack[0] = CurDir;
            SBUtils.releaseString(arStack);
            CurDir = arStack[0];
          }
        }
    }
    /**
     * Raises at once if there is no active connection. The command is encoded, reported through
     * doControlSend without its line terminator, then sent with CRLF appended. When
     * IntermediateAcceptCodes is non-empty and its first entry differs from AnyAccCodes[0], one
     * intermediate reply is read and checked before the final reply. Any failure while replies are
     * handled closes the data connection if one was being set up, then the exception is raised
     * again. Returns the final reply code.
     */
    protected final short intSendCmd(String Command, short [] AcceptCodes, short [] IntermediateAcceptCodes, boolean EstablishDataConnection, boolean Outbound)
    {
      TSBSimpleFTPSIntSendCmdVars nestedVars = new TSBSimpleFTPSIntSendCmdVars();

      byte[] BufToSend = new byte[0];
      byte[] Tmp = new byte[0];
      short result = 0;
      nestedVars.EstablishDataConnection = EstablishDataConnection;
      nestedVars.self = this;

        if (!nestedVars.self.getActive())
            {
            throw new EElFTPSError("FTPS Connection not present");
            }
        try
        {
            BufToSend = nestedVars.self.convertToRemoteEncoding(Command);
            nestedVars.self.doControlSend(Command, BufToSend);
            Tmp = BufToSend;
            BufToSend = SBUtils.sbConcatArrays(BufToSend, TByteArrayConst.assign(SBConstants.CRLFByteArray));
            {
              byte[][] arStack = new byte[1][]; 
              arStack[0] = Tmp;
              SBUtils.releaseArray(arStack);
              Tmp = arStack[0];
            }
            nestedVars.self.sendEnc(true, BufToSend);
            {
              try
              {
                // The reply can be read straight away unless this is a passive-mode command that
                // needs a data connection.
                if (!nestedVars.self.getPassiveMode() || !nestedVars.EstablishDataConnection)
                    {
                    if (((IntermediateAcceptCodes == null) ? 0 : IntermediateAcceptCodes.length) > 0)
                        {
                        if (SBSimpleFTPS.AnyAccCodes[0] != IntermediateAcceptCodes[0])
                            {
                            result = nestedVars.self.getReply(true);
                            if (!nestedVars.self.checkReply(result, IntermediateAcceptCodes))
                                {
                                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                }
                            }
                        }
                    result = nestedVars.self.getReply(true);
                    if (!nestedVars.self.checkReply(result, AcceptCodes))
                        {
                        throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                        }
                    }
                else
                    {
                    // passive mode: open the data connection before reading the reply
                    result = -1;
                    try
                    {
                        // connectDataViaProxy returns either a reply it already obtained or -1; -1
                        // means the reply still has to be read.
                        result = (short) nestedVars.self.connectDataViaProxy(nestedVars.self.FPasvHost, nestedVars.self.FPasvPort, AcceptCodes, Outbound);
                        if (result != -1)
                            {
                            if (!nestedVars.self.checkReply(result, AcceptCodes))
                                {
                                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                }
                            }
                        // Cleared so that only a reply arriving during the data-channel SSL setup
                        // is picked up in the finally block below.
                        nestedVars.self.FAsyncReply = 0;
                        try
                        {
                            doSSL(nestedVars);
                        }
                        finally
                        {
                            if (result == -1)
                                {
                                if (nestedVars.self.FAsyncReply > 0)
                                    {
                                    result = (short) nestedVars.self.FAsyncReply;
                                    }
                                }
                        }
                    }
                    finally
                    {
                      // These checks run in a finally block, so the reply is read and checked even
                      // if the connect or the SSL setup failed.
                      if (result == -1)
                          {
                          result = nestedVars.self.getReply(true);
                          }
                      if (((IntermediateAcceptCodes == null) ? 0 : IntermediateAcceptCodes.length) > 0)
                          {
                          if (SBSimpleFTPS.AnyAccCodes[0] != IntermediateAcceptCodes[0])
                              {
                              if (!nestedVars.self.checkReply(result, IntermediateAcceptCodes))
                                  {
                                  throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                  }
                              result = nestedVars.self.getReply(true);
                              }
                          }
                      if (!nestedVars.self.checkReply(result, AcceptCodes))
                          {
                          throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                          }
                    }
                    }
              }
              catch (Exception e)
              {
                  {
                    if (!SBUtils.defaultExceptionHandler(e))
                        {
                        if (nestedVars.EstablishDataConnection)
                            {
                            nestedVars.self.closeDataConnection();
                            }
                        throw e;
                        }
                    else
                        {
                        throw e;
                        }
                  }
              }
            }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = BufToSend;
            SBUtils.releaseArray(arStack);
            BufToSend = arStack[0];
          }
        }
        return result;
    }
    /**
     * Secures the data channel through tuneSecureData only when all three hold: passive mode, a
     * data connection being set up, and FEncryptDataChannel enabled.
     */
    public static final void doSSL(TSBSimpleFTPSIntSendCmdVars parentFrame)
    {
        if (parentFrame.self.getPassiveMode() && parentFrame.EstablishDataConnection && parentFrame.self.FEncryptDataChannel)
        {
                parentFrame.self.tuneSecureData();
        }
    }
    /**
     * Passes an empty set of intermediate codes, so only the final reply is read and checked
     * against AcceptCodes.
     */
    protected final short intSendCmd(String Command, short [] AcceptCodes, boolean EstablishDataConnection, boolean Outbound){
        short[] emptyCodes = new short[0];
        short result = intSendCmd(Command, AcceptCodes, emptyCodes, EstablishDataConnection, Outbound);
        return result;
    }

/*
 * Implements an FTP client whose control channel runs over an SSL client on its own socket, with a
 * second socket and SSL client for data transfers. After FEAT, the server's advertised extensions
 * are parsed into boolean flags that other operations can check. It also holds the MODE Z
 * compression context, the rules for quoting command parameters and optional converters for the
 * remote character set. Proxy, speed-limit and SSL settings are kept in fields and pushed onto the
 * control and data sockets and SSL clients. Each Pascal-style holder array passes a value by
 * reference to a helper and reads it back after the call.
 */


/**
 * The component implement the FTP client by SSL that can work with an SSL-enabled FTP server.
 *  
 */

	protected final void getFeatures()
	{
		int res = 0;
		TElStringList sl = null;
		String s = "";
		int k = 0;
		try
		{
			// If FEAT gets an unaccepted reply, the method returns and every extension flag keeps
			// its current value.
			res = sendCmd("FEAT", SBSimpleFTPS.FeatAccCodes);
		}
		catch (EElFTPSUnacceptedReplyError e)
		{
			return;
		}

		// Cool! Do we got any features then?
		if (res == 211 || res == 221)
		{
			// Only a 211 or 221 reply is parsed. The whole multi-line reply text, taken from
			// FLastGotString, is split into lines.
			sl = new TElStringList();
			try
			{
				sl.setText(FLastGotString);
				for (k = 1; k <= sl.getCount() - 2; k++)
				{
					s = SBStrUtils.stringTrim(sl.getString(k));
					// MLST matches either the bare word or the word followed by a space and a fact
					// list. XCRC, XMD5, XSHA1 and MODE Z match by prefix, and the other keywords
					// must equal the trimmed line. The else chain sets at most one flag per line.
					if (SBStrUtils.stringEquals(s, "MLST", true) || SBStrUtils.stringStartsWith(s, "MLST ", true))
						FExtMLSTSupported = true;
					else
						if (SBStrUtils.stringEquals(s, "MDTM", true))
							FExtMDTMSupported = true;
						else
							if (SBStrUtils.stringEquals(s, "MFMT", true))
								FExtMFMTSupported = true;
							else
								if (SBStrUtils.stringStartsWith(s, "XCRC", true))
									FExtXCRCSupported = true;
								else
									if (SBStrUtils.stringStartsWith(s, "XMD5", true))
										FExtXMD5Supported = true;
									else
										if (SBStrUtils.stringStartsWith(s, "XSHA1", true))
											FExtXSHA1Supported = true;
										else
											if (SBStrUtils.stringEquals(s, "SIZE", true))
												FExtSIZESupported = true;
											else
												if (SBStrUtils.stringStartsWith(s, "MODE Z", true))
													FModeZSupported = true;
												else
													if (SBStrUtils.stringEquals(s, "HOST", true))
														FExtHOSTSupported = true;
													else
														if (SBStrUtils.stringEquals(s, "REST", true))
															FExtRESTSupported = true;
														else
															if (SBStrUtils.stringEquals(s, "UTF8", true))
																FExtOPTSUTF8Supported = true;
					String lineHolder[] = new String[1]; system.fpc_initialize_array_unicodestring(lineHolder,0); lineHolder[0] = s; SBUtils.releaseString(lineHolder); s = lineHolder[0];
				}
			}
			finally
			{
				// Runs in finally, so the list is freed even when parsing throws.
				Object listHolder[] = new Object[1]; listHolder[0] = sl;
				SBUtils.freeAndNil(listHolder); sl = (TElStringList)listHolder[0];
			}
		}
	}

	/**
	 * Emits the closing block of the MODE Z stream. This is done only when compression was both
	 * requested and reported by the server.
	 */
	protected final void finalizeZLib()
	{
		byte[] d = new byte[0];
		int tmp = 0;
		if (FModeZ && FModeZSupported)
		{
			// A 1024-byte scratch buffer receives the final compressed output.
			tmp = 1024;
			d = (byte[])system.fpc_setlength_dynarr_generic(d, new byte[tmp], false, true);
			// finalizeCompressionEx writes the tail into the buffer and returns the number of
			// bytes actually produced through sizeHolder.
			byte dataHolder[][] = new byte[1][]; system.fpc_initialize_array_dynarr(dataHolder,0); dataHolder[0] = d; int sizeHolder[] = new int[1]; sizeHolder[0] = tmp; SBZlib.finalizeCompressionEx(FZSendContext, dataHolder, sizeHolder); d = dataHolder[0]; tmp = sizeHolder[0];
			// Trims the buffer to the reported length, so only the produced bytes are sent. For
			// example, a 12-byte tail leaves a 12-byte array.
			d = (byte[])system.fpc_setlength_dynarr_generic(d, new byte[tmp], false, true);
			// FModeZFinalize is true only while this last block is passed to sendDataBinary, and
			// it is cleared right after.
			FModeZFinalize = true;
			sendDataBinary(d);
			byte releaseHolder[][] = new byte[1][]; system.fpc_initialize_array_dynarr(releaseHolder,0); releaseHolder[0] = d; SBUtils.releaseArray(releaseHolder); d = releaseHolder[0];
			FModeZFinalize = false;
			// Marks the compression context as finished, so it must be set up again before any
			// further compressed sending.
			FZSendContextInitialized = false;
		}
	}

	/**
	 * Without a converter, the bytes are turned straight into a string. With one, the converter's
	 * output is decoded as UTF-16LE. A null output gives length 0 and so an empty string.
	 */
	protected final String convertFromRemoteEncoding(byte[] Value)
	{
		String result = "";
		AnsistringClass InBuf = null;
		AnsistringClass OutBuf = null;
		if (FRemoteEncodingToLocal == null)
			result = SBUtils.stringOfBytes(Value);
		else
		{
			InBuf = SBUtils.ansiStringOfBytes(Value);
			OutBuf = null;
			AnsistringClass outHolder[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outHolder,0);
			FRemoteEncodingToLocal.convert(InBuf, outHolder, (short)0); OutBuf = outHolder[0];
			result = SBUtils.getStringUTF16LE(SBUtils.bytesOfAnsiString(OutBuf), 0, ((OutBuf == null) ? 0 : OutBuf.length()));
			AnsistringClass inRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(inRelease,0); inRelease[0] = InBuf; SBUtils.releaseString(inRelease); InBuf = inRelease[0];
			AnsistringClass outRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outRelease,0); outRelease[0] = OutBuf; SBUtils.releaseString(outRelease); OutBuf = outRelease[0];
		}
		return result;
	}

	/**
	 * Does the reverse of convertFromRemoteEncoding. The string is encoded as UTF-16LE, passed
	 * through the converter, and the converter's output bytes are returned.
	 */
	protected final byte[] convertToRemoteEncoding(String Value)
	{
		byte[] result = new byte[0];
		AnsistringClass InBuf = null;
		AnsistringClass OutBuf = null;
		if (FRemoteEncodingFromLocal == null)
			result = SBUtils.bytesOfString(Value);
		else
		{
			InBuf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Value));
			AnsistringClass outHolder[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outHolder,0);
			FRemoteEncodingFromLocal.convert(InBuf, outHolder, (short)0); OutBuf = outHolder[0];
			result = SBUtils.bytesOfAnsiString(OutBuf);
			AnsistringClass inRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(inRelease,0); inRelease[0] = InBuf; SBUtils.releaseString(inRelease); InBuf = inRelease[0];
			AnsistringClass outRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outRelease,0); outRelease[0] = OutBuf; SBUtils.releaseString(outRelease); OutBuf = outRelease[0];
		}
		return result;
	}

	/**
	 * Returns a deep copy of the handler, so changing the returned object leaves the stored one
	 * unchanged.
	 */
	protected TSBProgressEvent getOnProgressInternal()
	{
		TSBProgressEvent result;
		result = new TSBProgressEvent();
		FOnProgressInternal.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given handler into the existing field object instead of replacing the reference.
	 */
	protected void setOnProgressInternal(TSBProgressEvent value)
	{
		value.fpcDeepCopy(FOnProgressInternal);
	}

	/**
	 * Transfers every stored SOCKS and web-tunnel setting to the given socket. The request headers
	 * are assigned into the socket's own list rather than shared.
	 */
	protected final void copyProxySettings(TElSocket Socket)
	{
		Socket.setSocksAuthentication(FSocksAuthentication);
		Socket.setSocksPassword(FSocksPassword);
		Socket.setSocksPort(FSocksPort);
		Socket.setSocksResolveAddress(FSocksResolveAddress);
		Socket.setSocksServer(FSocksServer);
		Socket.setSocksUserCode(FSocksUserCode);
		Socket.setSocksVersion(FSocksVersion);
		Socket.setSocksUseIPv6(FSocksUseIPv6);
		Socket.setUseSocks(FUseSocks);
		Socket.setUseWebTunneling(FUseWebTunneling);
		Socket.setWebTunnelAddress(FWebTunnelAddress);
		Socket.setWebTunnelAuthentication(FWebTunnelAuthentication);
		Socket.setWebTunnelPassword(FWebTunnelPassword);
		Socket.setWebTunnelPort(FWebTunnelPort);
		Socket.setWebTunnelUserId(FWebTunnelUserId);
		Socket.getWebTunnelRequestHeaders().assign(FWebTunnelRequestHeaders);
	}

	/**
	 * Mode ordinal 1 wraps the value in FParamQuoteChar only when it contains a space or tab.
	 * Ordinal 2 always wraps it, and any other mode returns it unchanged. For example, with mode 1
	 * and a double quote as the quote char, my file.txt becomes "my file.txt", while a.txt stays
	 * as it is.
	 */
	protected final String quoteParams(String Value)
	{
		String result = "";
		switch (FParamQuoteMode.fpcOrdinal())
		{
			case 1 :
				if (SBStrUtils.stringIndexOf(Value, (char)32) > 0 || SBStrUtils.stringIndexOf(Value, (char)9) > 0)
				{
					String Value1[] = new String[1]; system.fpc_initialize_array_unicodestring(Value1,0); Value1[0] = result; String parts1[] = new String[3]; system.fpc_initialize_array_unicodestring(parts1,0); parts1[0] = system.fpc_uchar_to_unicodestr(FParamQuoteChar);parts1[1] = Value;parts1[2] = system.fpc_uchar_to_unicodestr(FParamQuoteChar); system.fpc_unicodestr_concat_multi(Value1, parts1); result = Value1[0];
				}
				else
					result = Value;
				break;

			case 2 :
				String Value2[] = new String[1]; system.fpc_initialize_array_unicodestring(Value2,0); Value2[0] = result; String parts2[] = new String[3]; system.fpc_initialize_array_unicodestring(parts2,0); parts2[0] = system.fpc_uchar_to_unicodestr(FParamQuoteChar);parts2[1] = Value;parts2[2] = system.fpc_uchar_to_unicodestr(FParamQuoteChar); system.fpc_unicodestr_concat_multi(Value2, parts2); result = Value2[0];
				break;

			default :
				result = Value;
				break;
			}
		return result;
	}

	/**
	 * Reports the cipher suite of the control connection's SSL client only.
	 */
	public final short getCipherSuite()
	{
		short result = 0;
		result = FClient.getCipherSuite();
		return result;
	}

	public final short getVersion()
	{
		short result = 0;
		// The protocol version comes from the control connection's SSL session.
		result = FClient.getCurrentVersion();
		return result;
	}

	public final TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FClient.getCertStorage();
		return result;
	}

	public final void setCertStorage(TElCustomCertStorage Value)
	{
		FClient.setCertStorage(Value);
	}

	public final TElCustomCertStorage getClientCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FClient.getClientCertStorage();
		return result;
	}

	public final void setClientCertStorage(TElCustomCertStorage Value)
	{
		FClient.setClientCertStorage(Value);
	}

	public final TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
		result = FClient.getRenegotiationAttackPreventionMode();
		return result;
	}

	/**
	 * Applies the mode to the control SSL client and, when a data SSL client already exists, to
	 * that one too.
	 */
	public final void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		FClient.setRenegotiationAttackPreventionMode(Value);
		if (FDataClient != null)
			FDataClient.setRenegotiationAttackPreventionMode(Value);
	}

	/**
	 * Defines socket binding for the control connection
	 *   
	 */
	protected final void setCmdSocketBinding(TElClientSocketBinding Value)
	{
		// Copies into the existing binding object, so the caller keeps ownership of Value.
		FCmdSocketBinding.assign(Value);
	}

	/**
	 * Defines socket binding for the data connection
	 *   
	 */
	public final void setDataSocketBinding(TElClientSocketBinding Value)
	{
		// Also a copy by assign, like the command binding.
		FDataSocketBinding.assign(Value);
	}

	/**
	 * SOCKS and web tunneling exclude each other, so enabling one turns the other off. The mutual
	 * calls stop because disabling never recurses.
	 */
	public final void setUseSocks(boolean Value)
	{
		FUseSocks = Value;
		if (Value)
			setUseWebTunneling(false);
	}

	public final void setUseWebTunneling(boolean Value)
	{
		FUseWebTunneling = Value;
		if (Value)
			setUseSocks(false);
	}

	/**
	 * Returns -1 when no control socket exists. Otherwise it returns the proxy result code from
	 * the socket.
	 */
	public final int getWebTunnelResult()
	{
		int result = 0;
		if (FSocket == null)
			result = -1;
		else
			result = FSocket.getProxyResult();
		return result;
	}

	public final boolean getUsingIPv6()
	{
		boolean result = false;
		if (FSocket == null)
			result = false;
		else
			result = FSocket.getUsingIPv6();
		return result;
	}

	/**
	 * Returns the stored address only when the socket state is 4 and resolving that address gives
	 * a different string. Otherwise the result is empty.
	 */
	public final String getRemoteHost()
	{
		String result = "";
		String sH = "";
		if (FSocket.getState() != 4)
			result = SBStrUtils.EmptyString;
		else
		{
			sH = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
			if (system.fpc_unicodestr_compare_equal(sH, FSocket.getAddress()) != 0)
				result = FSocket.getAddress();
			else
				result = SBStrUtils.EmptyString;
			String Value[] = new String[1]; system.fpc_initialize_array_unicodestring(Value,0); Value[0] = sH; SBUtils.releaseString(Value); sH = Value[0];
		}
		return result;
	}

	/**
	 * Returns the address resolved to an IP when the socket state is 4, and an empty string
	 * otherwise.
	 */
	public final String getRemoteIP()
	{
		String result = "";
		String sIP = "";
		if (FSocket.getState() != 4)
			result = SBStrUtils.EmptyString;
		else
		{
			sIP = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
			result = sIP;
			String Value[] = new String[1]; system.fpc_initialize_array_unicodestring(Value,0); Value[0] = sIP; SBUtils.releaseString(Value); sIP = Value[0];
		}
		return result;
	}

	/**
	 * Returns null when there is no socket, and the socket's own list otherwise.
	 */
	public final TElStringList getWebTunnelResponseHeaders()
	{
		TElStringList result = null;
		if (FSocket == null)
			result = null;
		else
			result = FSocket.getWebTunnelResponseHeaders();
		return result;
	}

	public final String getWebTunnelResponseBody()
	{
		String result = "";
		if (FSocket == null)
			result = "";
		else
			result = FSocket.getWebTunnelResponseBody();
		return result;
	}

	public final TElDNSSettings getDNS()
	{
		TElDNSSettings result = null;
		result = FSocket.getDNS();
		return result;
	}

	/**
	 * Copies the settings into the socket's DNS object, so the caller keeps Settings.
	 */
	public final void setDNS(TElDNSSettings Settings)
	{
		FSocket.getDNS().assign(Settings);
	}

	public final void setPortKnock(TElPortKnock Value)
   {
	   // Stores the reference as given, without copying.
	   FPortKnock = Value;
   }
	
	public final TNotifyEvent getOnCiphersNegotiated()
	{
		TNotifyEvent result;
		result = new TNotifyEvent();
		// The handler object allocated just above is replaced by the one read from the control SSL
		// client.
		result = FClient.getOnCiphersNegotiated();
		return result;
	}

	public final short getVersions()
	{
		short result = 0;
		result = FClient.getVersions();
		return result;
	}

	/**
	 * Sets the allowed protocol versions on the control SSL client only.
	 */
	public final void setVersions(short Value)
	{
		FClient.setVersions(Value);
	}

	public final void setOnCiphersNegotiated(TNotifyEvent Value)
	{
		FClient.setOnCiphersNegotiated(Value);
	}

	/**
	 * Sets the per-operation timeout; negative values are ignored.
	 *   
	 */
	public final void setSocketTimeout(int Value)
	{
		// Zero is accepted. Only values below zero are rejected.
		if (Value != FSocketTimeout && Value >= 0)
			FSocketTimeout = Value;
	}

	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		// Keeps the adapter reference as given.
		FFileSystemAdapter = Value;
	}

	public final short getCompressionAlgorithm()
	{
		short result = 0;
		// Reads the compression algorithm negotiated on the control SSL connection.
		result = FClient.getCompressionAlgorithm();
		return result;
	}

	public final TElClientSSLExtensions getExtensions()
	{
		TElClientSSLExtensions result = null;
		result = FClient.getExtensions();
		return result;
	}

	public final TElCustomSSLExtensions getPeerExtensions()
	{
		TElCustomSSLExtensions result = null;
		result = FClient.getPeerExtensions();
		return result;
	}

	/**
	 * This defines the size of FTP buffer.
	 *   
	 */
	public final void setFTPBufferSize(int Value)
	{
		// Zero and negative sizes are ignored. For example, setFTPBufferSize(0) leaves the current
		// size in place, while 8192 replaces it.
		if (Value != FFTPBufferSize && Value > 0)
			FFTPBufferSize = Value;
	}

	public final void setProxySettings(TElFTPProxySettings v)
	{
		// Copies the values into the existing proxy settings object.
		FProxySettings.assign(v);
	}

	/**
	 * This property allows to limit the bandwith used for incoming traffic.
	 *   
	 */
	public final void setIncomingSpeedLimit(int Value)
	{
		// Stores the limit and applies it at once to the control socket, and to the data socket
		// when one exists.
		FIncomingSpeedLimit = Value;
		FSocket.setIncomingSpeedLimit(Value);
		if (FDataSocket != null)
			FDataSocket.setIncomingSpeedLimit(Value);
	}

	/**
	 * This property allows to limit the bandwith used for outgoing traffic.
	 *   
	 */
	public final void setOutgoingSpeedLimit(int Value)
	{
		// Same handling as the incoming limit, applied to outgoing traffic.
		FOutgoingSpeedLimit = Value;
		FSocket.setOutgoingSpeedLimit(Value);
		if (FDataSocket != null)
			FDataSocket.setOutgoingSpeedLimit(Value);
	}

	/**
	 * Sets the server address (host name or IP address); surrounding whitespace is trimmed.
	 *   
	 */
	public final void setAddress(String Value)
	{
		// Only the trimmed form is kept. For example, " host " is stored as "host".
		FAddress = SBStrUtils.stringTrim(Value);
	}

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
     * The options are stored on FClient, the control connection's SSL client.
     */
    public final void setSSLOptions(short Value) {
        FClient.setOptions(Value);
    }

    public final short getSSLOptions() {
        short result = 0;
        result = FClient.getOptions();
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
            if (FOnFileNameChangeNeeded.method.code != null) {
                do {
                    TSBFTPSFileNameChangeNeededEvent event = 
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
            if (FOnFileNameChangeNeeded.method.code != null) {
                do {
                    TSBFTPSFileNameChangeNeededEvent event = 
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

	protected final void recursiveDownloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		TSBBoolean Skip = new TSBBoolean();
		TSBBoolean Cancel = new TSBBoolean();
		String LocalName = "";
		String RemoteName = "";
		String LastErrMsg = "";
		String RegexValue = "";
		String CurDir = "";
		String ExprValue = "";
		ObnoRix.Base.ArrayList Listing = null;
		int i = 0;
		int j = 0;
		int LastErrCode = 0;
		boolean ErrorHappened = false;
		boolean LastOpFailed = false;
		boolean MaskMatched = false;
		ObnoRix.Base.TElStringList MaskList = null;
		ObnoRix.Base.TElStringTokenizer Tokenizer = null;
		ObnoRix.FTPSClient.TElFTPFileInfo Info = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		TElStringList NameList = null;
		TElStringList ToDeleteList = null;
		LocalName = "";
		RemoteName = "";
		TSBBoolean.assign(false).fpcDeepCopy(Skip);
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		LastErrMsg = "";
		LastErrCode = 0;
		ErrorHappened = false;
		LastOpFailed = false;
		MaskMatched = false;
		RegexValue = "";
		CurDir = "";
		Evaluator = (TElBuiltinExpressionEvaluator) null;
		ExprValue = "";
		if (RemotePath != null && RemotePath.length() != 0)
		{
			ObnoRix.Base.TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
			if (SBStrUtils.stringStartsWith(RemoteMask, "expr:", true))
			{
				ExprValue = SBStrUtils.stringSubstring(RemoteMask, 6, (RemoteMask == null ? 0 : RemoteMask.length()) - 5);

				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}
			else
			{
				if (SBStrUtils.stringStartsWith(RemoteMask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}
				RegexValue = SBStrUtils.EmptyString;
				Tokenizer = new ObnoRix.Base.TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(RemoteMask);
				MaskList = Tokenizer.getAll();
			}
			if (FCopyEmptyDirs && !FSAdapter.directoryExists(LocalPath))
			{
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				conditionallyCreateLocalDirectory(LocalPath, FSAdapter, Skip, Cancel);
				if (TSBBoolean.assign(Skip))
				{
					return;
				}
				else
				{
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
					}
				}
			}
			NameList = new TElStringList();
			try
			{
				if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
				{
					String localValue = RemoteName;
					String[] values = new String[1];
					system.fpc_initialize_array_unicodestring(values, 0);
					values[0] = localValue;
					system.fpc_unicodestr_concat(values, RemotePath, "/");
					RemoteName = values[0];
				}
				else
				{
					RemoteName = RemotePath;
				}
				if (CopyMode.fpcOrdinal() == 2)
				{
					ToDeleteList = new TElStringList();
				}
				else
				{
					ToDeleteList = null;
				}
				try
				{
					Listing = new ObnoRix.Base.ArrayList();
					try
					{
						CurDir = getCurrentDir();
						try
						{
							cwd(RemotePath);
							if (!getExtMLSTSupported())
							{
								getFileList("", Listing);
							}
							else
							{
								mlsd(Listing);
							}
							int lastIndex = Listing.getCount() - 1;
							i = 0;
							if (lastIndex >= i)
							{
								i--;
								do
								{
									i++;
									Info = (TElFTPFileInfo) Listing.getItem(i);
									Listing.setItem(i, null);
									if (system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "/") != 0)
									{
										// file type 1 is a directory
										if (Info.getFileType() != 1)
										{
											if (!SBStrUtils.stringIsEmpty(ExprValue))
											{
												Evaluator.getVariables().clear();
												Evaluator.getVariables().add("CurrentTime", (Object) SBUtils.utcNow());
												Evaluator.getVariables().add("FileName", (Object) Info.getName());
												Evaluator.getVariables().add("FileSize", (Object) Integer.valueOf((int) Info.getSize()));
												Evaluator.getVariables().add("FileCTime", (Object) Info.getFileDate());
												Evaluator.getVariables().add("FileMTime", (Object) Info.getFileDate());
												MaskMatched = (boolean) Evaluator.getResultValue();
											}
											else
											{
												if (!SBStrUtils.stringIsEmpty(RegexValue))
												{
													MaskMatched = false;
												}
												else
												{
													MaskMatched = false;
													int iterVar0 = MaskList.getCount() - 1;
													j = 0;
													if (iterVar0 >= j)
													{
														j--;
														do
														{
															j++;
															if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
															{
																MaskMatched = true;
																break;
															}
														} while (!(iterVar0 <= j));
													}
												}
											}
											if (MaskMatched)
											{
												NameList.add(Info.getName());
											}
										}
										else
										{
											if (!Recursive)
											{
												{
													Object[] arguments = new Object[1];
													arguments[0] = Info;
													SBUtils.freeAndNil(arguments);
													Info = (TElFTPFileInfo) arguments[0];
												}
												continue;
											}
											if (CaseConversion.fpcOrdinal() != 1)
											{
												if (CaseConversion.fpcOrdinal() != 2)
												{
													LocalName = Info.getName();
												}
												else
												{
													LocalName = SBStrUtils.stringToUpper(Info.getName());
												}
											}
											else
											{
												LocalName = SBStrUtils.stringToLower(Info.getName());
											}
											if (RemotePath != null && RemotePath.length() > 0 && !SBStrUtils.stringEndsWith(RemotePath, "/"))
											{
												String localValue = RemoteName;
												String[] values = new String[1];
												system.fpc_initialize_array_unicodestring(values, 0);
												values[0] = localValue;
												String[] parts = new String[3];
												system.fpc_initialize_array_unicodestring(parts, 0);
												parts[0] = RemotePath;
												parts[1] = "/";
												parts[2] = Info.getName();
												system.fpc_unicodestr_concat_multi(values, parts);
												RemoteName = values[0];
											}
											else
											{
												String localValue = RemoteName;
												String[] values = new String[1];
												system.fpc_initialize_array_unicodestring(values, 0);
												values[0] = localValue;
												system.fpc_unicodestr_concat(values, RemotePath, Info.getName());
												RemoteName = values[0];
											}
											String localValue = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											recursiveDownloadFiles(RemoteName, RemoteMask, values0[0], Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
											localValue = RemoteName;
											String[] values1 = new String[1];
											system.fpc_initialize_array_unicodestring(values1, 0);
											values1[0] = localValue;
											SBUtils.releaseString(values1);
											RemoteName = values1[0];
											localValue = LocalName;
											String[] values2 = new String[1];
											system.fpc_initialize_array_unicodestring(values2, 0);
											values2[0] = localValue;
											SBUtils.releaseString(values2);
											LocalName = values2[0];
										}
										{
											Object[] arguments = new Object[1];
											arguments[0] = Info;
											SBUtils.freeAndNil(arguments);
											Info = (TElFTPFileInfo) arguments[0];
										}
									}
									else
									{
										{
											Object[] arguments = new Object[1];
											arguments[0] = Info;
											SBUtils.freeAndNil(arguments);
											Info = (TElFTPFileInfo) arguments[0];
										}
									}
								} while (!(lastIndex <= i));
							}
						}
						finally
						{
							try
							{
								cwd(CurDir);
							}
							catch (Exception ignore)
							{
								if (SBUtils.defaultExceptionHandler(ignore))
									throw ignore;
							}
							String localValue = CurDir;
							String[] values = new String[1];
							system.fpc_initialize_array_unicodestring(values, 0);
							values[0] = localValue;
							SBUtils.releaseString(values);
							CurDir = values[0];
						}
					}
					finally
					{
						{
							Object[] arguments = new Object[1];
							arguments[0] = Listing;
							SBUtils.freeAndNil(arguments);
							Listing = (ObnoRix.Base.ArrayList) arguments[0];
						}
					}
					ErrorHappened = false;
					LastErrCode = 0;
					LastErrMsg = "";
					if (!FCopyEmptyDirs && NameList.getCount() > 0 && !FSAdapter.directoryExists(LocalPath))
					{
						TSBBoolean.assign(false).fpcDeepCopy(Skip);
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						conditionallyCreateLocalDirectory(LocalPath, FSAdapter, Skip, Cancel);
						if (TSBBoolean.assign(Skip))
						{
							return;
						}
						else
						{
							if (TSBBoolean.assign(Cancel))
							{
								throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
							}
						}
					}
					j = NameList.getCount() - 1;
					i = 0;
					if (j >= i)
					{
						i--;
						do
						{
							i++;
							if (CaseConversion.fpcOrdinal() != 1)
							{
								if (CaseConversion.fpcOrdinal() != 2)
								{
									LocalName = NameList.getString(i);
								}
								else
								{
									LocalName = SBStrUtils.stringToUpper(NameList.getString(i));
								}
							}
							else
							{
								LocalName = SBStrUtils.stringToLower(NameList.getString(i));
							}
							TSBBoolean.assign(false).fpcDeepCopy(Skip);
							TSBBoolean.assign(false).fpcDeepCopy(Cancel);
							if (RemotePath != null && RemotePath.length() > 0 && !SBStrUtils.stringEndsWith(RemotePath, "/"))
							{
								String localValue = RemoteName;
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								String[] parts = new String[3];
								system.fpc_initialize_array_unicodestring(parts, 0);
								parts[0] = RemotePath;
								parts[1] = "/";
								parts[2] = NameList.getString(i);
								system.fpc_unicodestr_concat_multi(values, parts);
								RemoteName = values[0];
							}
							else
							{
								String localValue = RemoteName;
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								system.fpc_unicodestr_concat(values, RemotePath, NameList.getString(i));
								RemoteName = values[0];
							}
							try
							{
								String localValue = "";
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								String[] parts = new String[3];
								system.fpc_initialize_array_unicodestring(parts, 0);
								parts[0] = LocalPath;
								parts[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
								parts[2] = LocalName;
								system.fpc_unicodestr_concat_multi(values, parts);
								doFileOperation(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values[0], Skip, Cancel);
								if (TSBBoolean.assign(Cancel))
								{
									throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
								}
								else
								{
									if (TSBBoolean.not(Skip))
									{
										LastOpFailed = false;
										try
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											internalDownloadFile(RemoteName, values0[0], Mode, -1L, true);
										}
										catch (EElFTPInternalMultipleFileOperationCancellationException ee)
										{
											throw ee;
										}
										catch (Exception e)
										{
											if (SBUtils.defaultExceptionHandler(e))
												throw e;
											if (getOperationErrorHandling().fpcOrdinal() == 1)
											{
												throw e;
											}
											LastOpFailed = true;
											ErrorHappened = true;
											LastErrMsg = e.getMessage();
											if (e instanceof EObnoRixError)
											{
												LastErrCode = ((EObnoRixError) e).getErrorCode();
											}
										}
										TSBBoolean.assign(false).fpcDeepCopy(Cancel);
										if (FOpCriteriaNotMet)
										{
											LastOpFailed = true;
											LastErrCode = SBSimpleFTPS.SB_FTPS_ERROR_OPERATION_CRITERIA_NOT_MET;
										}
										if (!LastOpFailed)
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											doFileOperationResult(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values0[0], 0, "", Cancel);
										}
										else
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											doFileOperationResult(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values0[0], LastErrCode, LastErrMsg, Cancel);
										}
										if (TSBBoolean.assign(Cancel))
										{
											throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
										}
										else
										{
											if (!LastOpFailed)
											{
												if (CopyMode.fpcOrdinal() == 2)
												{
													ToDeleteList.add(RemoteName);
												}
												else
												{
													if (CopyMode.fpcOrdinal() == 1)
													{
														boolean[] arguments = new boolean[1];
														arguments[0] = ErrorHappened;
														boolean[] arguments0 = new boolean[1];
														arguments0[0] = LastOpFailed;
														int[] arguments1 = new int[1];
														arguments1[0] = LastErrCode;
														String localValue0 = LastErrMsg;
														String[] values0 = new String[1];
														system.fpc_initialize_array_unicodestring(values0, 0);
														values0[0] = localValue0;
														postTransferDeleteRemoteFile(RemoteName, arguments, arguments0, arguments1, values0, Skip, Cancel);
														ErrorHappened = arguments[0];
														LastOpFailed = arguments0[0];
														LastErrCode = arguments1[0];
														LastErrMsg = values0[0];
														if (TSBBoolean.assign(Cancel))
														{
															return;
														}
													}
												}
											}
										}
									}
								}
							}
							finally
							{
								String localValue0 = LocalName;
								String[] values0 = new String[1];
								system.fpc_initialize_array_unicodestring(values0, 0);
								values0[0] = localValue0;
								SBUtils.releaseString(values0);
								LocalName = values0[0];
								localValue0 = RemoteName;
								String[] values1 = new String[1];
								system.fpc_initialize_array_unicodestring(values1, 0);
								values1[0] = localValue0;
								SBUtils.releaseString(values1);
								RemoteName = values1[0];
							}
						} while (!(j <= i));
					}
					if (CopyMode.fpcOrdinal() == 2)
					{
						j = ToDeleteList.getCount() - 1;
						i = 0;
						if (j >= i)
						{
							i--;
							do
							{
								i++;
								String localValue = ToDeleteList.getString(i);
								boolean[] arguments = new boolean[1];
								arguments[0] = ErrorHappened;
								boolean[] arguments0 = new boolean[1];
								arguments0[0] = LastOpFailed;
								int[] arguments1 = new int[1];
								arguments1[0] = LastErrCode;
								String localValue0 = LastErrMsg;
								String[] values0 = new String[1];
								system.fpc_initialize_array_unicodestring(values0, 0);
								values0[0] = localValue0;
								postTransferDeleteRemoteFile(localValue, arguments, arguments0, arguments1, values0, Skip, Cancel);
								ErrorHappened = arguments[0];
								LastOpFailed = arguments0[0];
								LastErrCode = arguments1[0];
								LastErrMsg = values0[0];
								if (TSBBoolean.assign(Cancel))
								{
									return;
								}
							} while (!(j <= i));
						}
					}
				}
				finally
				{
					if (CopyMode.fpcOrdinal() == 2)
					{
						{
							Object[] arguments = new Object[1];
							arguments[0] = ToDeleteList;
							SBUtils.freeAndNil(arguments);
							ToDeleteList = (TElStringList) arguments[0];
						}
					}
				}
			}
			finally
			{
				{
					Object[] arguments = new Object[1];
					arguments[0] = NameList;
					SBUtils.freeAndNil(arguments);
					NameList = (TElStringList) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = MaskList;
					SBUtils.freeAndNil(arguments);
					MaskList = (ObnoRix.Base.TElStringList) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = Tokenizer;
					SBUtils.freeAndNil(arguments);
					Tokenizer = (ObnoRix.Base.TElStringTokenizer) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = Evaluator;
					SBUtils.freeAndNil(arguments);
					Evaluator = (TElBuiltinExpressionEvaluator) arguments[0];
				}
				String localValue = RegexValue;
				String[] values = new String[1];
				system.fpc_initialize_array_unicodestring(values, 0);
				values[0] = localValue;
				SBUtils.releaseString(values);
				RegexValue = values[0];
				localValue = ExprValue;
				String[] values0 = new String[1];
				system.fpc_initialize_array_unicodestring(values0, 0);
				values0[0] = localValue;
				SBUtils.releaseString(values0);
				ExprValue = values0[0];
			}
			if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2)
			{
				throw new EElFTPSError(LastErrMsg, LastErrCode);
			}
		}
	}

/*
 * Downloads a remote file into a local file-system adapter over an FTPS session, and forwards
 * cipher-suite and compression settings to the wrapped SSL client. The download routine first
 * checks the transfer mode against the existing local file and may skip. It then makes sure the
 * destination folder exists, optionally asks a handler for a different file name, and opens a
 * local stream in a mode-dependent way. Next it streams the remote data into it and finally
 * restores the saved file times. FOpCriteriaNotMet is reset on every call and reports whether the
 * mode's precondition caused the skip.
 */

    /**
     * <p>Returns True, if given cipher suite is enabled for usage (client hello), False otherwise.</p>
     *
     * @param Index The number of cipher.
     */
    public final boolean getCipherSuite(short Index) {
        // These accessors forward to FClient, so each reflects the live session settings.
        return FClient.getCipherSuite(Index);
    }

    /**
     * <p>Enables or disables the given cipher suite for usage (client hello).</p>
     *
     * @param Index The number of cipher.
     * @param Value Enabling flag.
     */
    public final void setCipherSuite(short Index, boolean Value) {
        FClient.setCipherSuite(Index, Value);
    }

    /**
     * <p>Returns the cipher suite priority.</p>
     *
     * @param Index The number of cipher.
     */
    public final int getCipherSuitePriority(short Index) {
        return FClient.getCipherSuitePriority(Index);
    }

    /**
     * <p>Sets the cipher suite priority.</p>
     *
     * @param Index The number of cipher.
     * @param Value The priority value.
     */
    public final void setCipherSuitePriority(short Index, int Value) {
        FClient.setCipherSuitePriority(Index, Value);
    }

    /**
     * <p>Allows to check which compression
     * 					algorithms are enabled for usage</p>
     *
     * @param Index Index of the compression algorithm
     */
    public final boolean getCompressionAlgorithm(short Index) {
        return FClient.getCompressionAlgorithm(Index);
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
        FClient.setCompressionAlgorithm(Index, Value);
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
        TElVFSFileTimes OldTimes = new TElVFSFileTimes();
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
                    throw new EElFTPSError("Destination entry exists and is not a file - can not override", SBSimpleFTPS.SB_FTPS_ERROR_LOCAL_TARGET_NOT_FILE);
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
                    throw new EElFTPSError("Resume offset is too large", SBSimpleFTPS.SB_FTPS_ERROR_RESUME_OFFSET_TOO_LARGE);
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
                throw new EElFTPSError("Failed to write file attributes", SBSimpleFTPS.SB_FTPS_ERROR_TIMES_NOT_SET);
            }
        }
    }

/*
 * Holds the state of an FTP-over-TLS client and builds it in the constructor: a control socket, a
 * TLS client that runs over that socket, and empty event holders for the rest of the class to
 * fire. The constructor binds the socket's DNS callbacks and every TLS client callback to handler
 * methods on this object. This routes encrypted traffic, close notices and certificate or key
 * requests from FClient back into this class. It then sets defaults for mode, port, timeouts,
 * buffer size, compression, concurrency and proxies. The object starts with no data socket and
 * empty credential, address and proxy strings.
 */


/**
 * One instance owns a single control socket and TLS client pair. Its many protected fields are
 * shared state that the connect, transfer and handler methods read and update.
 */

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
            FSocket.setSocketType(0);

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
            FSocket.setPort(21);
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
        } catch(Throwable t) {
            // Any exception raised while building sockets, handlers or settings is passed through
            // rethrow and thrown. The constructor then never returns a partly built client.
            throw rethrow(t);
        }
    }

/*
 * FTPS client that owns an SSL client, a socket, credentials, proxy and tunnel settings, buffers,
 * charset converters and file system adapters, and frees all of them in Destroy. Directory
 * listings are parsed in two styles. LIST lines go through the Unix and then the Windows parser,
 * with a raw fallback. MLSD lines are split into facts that set the type, size and modify time. An
 * instance overload lets a handler claim an entry before the built-in parser runs. Simple commands
 * such as ABOR, ACCT and ALLO are built as strings and passed to sendCmd with the reply codes it
 * should accept.
 */
	
	
	@Override
	public void Destroy()
	{
		// Runs before any field is freed, so the data connection is closed while the client,
		// socket and buffers it may use still exist.
		closeDataConnection();

		// freeAndNil takes a one-element array so it can free the object and clear the slot;
		// reading the slot back leaves the field null, which keeps a second Destroy from reusing a
		// freed object.
		Object[] FClientRef = new Object[1];
		FClientRef[0] = FClient;
		SBUtils.freeAndNil(FClientRef);
		FClient = (TElSSLClient)FClientRef[0];

		Object[] FSocketRef = new Object[1];
		FSocketRef[0] = FSocket;
		SBUtils.freeAndNil(FSocketRef);
		FSocket = (TElSocket)FSocketRef[0];

		Object[] FSocketSettingsRef = new Object[1];
		FSocketSettingsRef[0] = FSocketSettings;
		SBUtils.freeAndNil(FSocketSettingsRef);
		FSocketSettings = (TElSocketSettings)FSocketSettingsRef[0];

		byte[][] FZTextBufferRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FZTextBufferRef, 0);
		FZTextBufferRef[0] = FZTextBuffer;
		SBUtils.releaseArray(FZTextBufferRef);
		FZTextBuffer = FZTextBufferRef[0];

		// Credential strings go through releaseString, the same helper used for every other string
		// field, and the emptied value is copied back into the field.
		String[] FPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FPasswordRef, 0);
		FPasswordRef[0] = FPassword;
		SBUtils.releaseString(FPasswordRef);
		FPassword = FPasswordRef[0];

		String[] FUsernameRef = new String[1];
		system.fpc_initialize_array_unicodestring(FUsernameRef, 0);
		FUsernameRef[0] = FUsername;
		SBUtils.releaseString(FUsernameRef);
		FUsername = FUsernameRef[0];

		String[] FAccountInfoRef = new String[1];
		system.fpc_initialize_array_unicodestring(FAccountInfoRef, 0);
		FAccountInfoRef[0] = FAccountInfo;
		SBUtils.releaseString(FAccountInfoRef);
		FAccountInfo = FAccountInfoRef[0];

		Object[] FProxySettingsRef = new Object[1];
		FProxySettingsRef[0] = FProxySettings;
		SBUtils.freeAndNil(FProxySettingsRef);
		FProxySettings = (TElFTPProxySettings)FProxySettingsRef[0];

		Object[] FCmdSocketBindingRef = new Object[1];
		FCmdSocketBindingRef[0] = FCmdSocketBinding;
		SBUtils.freeAndNil(FCmdSocketBindingRef);
		FCmdSocketBinding = (TElClientSocketBinding)FCmdSocketBindingRef[0];

		Object[] FDataSocketBindingRef = new Object[1];
		FDataSocketBindingRef[0] = FDataSocketBinding;
		SBUtils.freeAndNil(FDataSocketBindingRef);
		FDataSocketBinding = (TElClientSocketBinding)FDataSocketBindingRef[0];

		String[] FAddressRef = new String[1];
		system.fpc_initialize_array_unicodestring(FAddressRef, 0);
		FAddressRef[0] = FAddress;
		SBUtils.releaseString(FAddressRef);
		FAddress = FAddressRef[0];

		String[] FLastGotStringRef = new String[1];
		system.fpc_initialize_array_unicodestring(FLastGotStringRef, 0);
		FLastGotStringRef[0] = FLastGotString;
		SBUtils.releaseString(FLastGotStringRef);
		FLastGotString = FLastGotStringRef[0];

		String[] FPasvHostRef = new String[1];
		system.fpc_initialize_array_unicodestring(FPasvHostRef, 0);
		FPasvHostRef[0] = FPasvHost;
		SBUtils.releaseString(FPasvHostRef);
		FPasvHost = FPasvHostRef[0];

		Object[] FRecvStreamRef = new Object[1];
		FRecvStreamRef[0] = FRecvStream;
		SBUtils.freeAndNil(FRecvStreamRef);
		FRecvStream = (TElStream)FRecvStreamRef[0];

		byte[][] FRecvBufferCRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FRecvBufferCRef, 0);
		FRecvBufferCRef[0] = FRecvBufferC;
		SBUtils.releaseArray(FRecvBufferCRef);
		FRecvBufferC = FRecvBufferCRef[0];

		byte[][] FRecvBufferDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FRecvBufferDRef, 0);
		FRecvBufferDRef[0] = FRecvBufferD;
		SBUtils.releaseArray(FRecvBufferDRef);
		FRecvBufferD = FRecvBufferDRef[0];

		// The async reply code array has no release helper here and is simply replaced with an
		// empty array.
		FAsyncCodes = new short[0];

		FAsyncCodes = new short[0];

		byte[][] FInBufferRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FInBufferRef, 0);
		FInBufferRef[0] = FInBuffer;
		SBUtils.releaseArray(FInBufferRef);
		FInBuffer = FInBufferRef[0];

		byte[][] FZlibSpoolRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FZlibSpoolRef, 0);
		FZlibSpoolRef[0] = FZlibSpool;
		SBUtils.releaseArray(FZlibSpoolRef);
		FZlibSpool = FZlibSpoolRef[0];

		byte[][] FLocalNewLineConventionRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FLocalNewLineConventionRef, 0);
		FLocalNewLineConventionRef[0] = FLocalNewLineConvention;
		SBUtils.releaseArray(FLocalNewLineConventionRef);
		FLocalNewLineConvention = FLocalNewLineConventionRef[0];

		String[] FRemoteCharsetRef = new String[1];
		system.fpc_initialize_array_unicodestring(FRemoteCharsetRef, 0);
		FRemoteCharsetRef[0] = FRemoteCharset;
		SBUtils.releaseString(FRemoteCharsetRef);
		FRemoteCharset = FRemoteCharsetRef[0];

		Object[] FRemoteEncodingToLocalRef = new Object[1];
		FRemoteEncodingToLocalRef[0] = FRemoteEncodingToLocal;
		SBUtils.freeAndNil(FRemoteEncodingToLocalRef);
		FRemoteEncodingToLocal = (TPlConverter)FRemoteEncodingToLocalRef[0];

		Object[] FRemoteEncodingFromLocalRef = new Object[1];
		FRemoteEncodingFromLocalRef[0] = FRemoteEncodingFromLocal;
		SBUtils.freeAndNil(FRemoteEncodingFromLocalRef);
		FRemoteEncodingFromLocal = (TPlConverter)FRemoteEncodingFromLocalRef[0];

		Object[] FTransferManagerRef = new Object[1];
		FTransferManagerRef[0] = FTransferManager;
		SBUtils.freeAndNil(FTransferManagerRef);
		FTransferManager = (TElFTPSTransferManager)FTransferManagerRef[0];

		String[] FSocksPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksPasswordRef, 0);
		FSocksPasswordRef[0] = FSocksPassword;
		SBUtils.releaseString(FSocksPasswordRef);
		FSocksPassword = FSocksPasswordRef[0];

		String[] FSocksServerRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksServerRef, 0);
		FSocksServerRef[0] = FSocksServer;
		SBUtils.releaseString(FSocksServerRef);
		FSocksServer = FSocksServerRef[0];

		String[] FSocksUserCodeRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksUserCodeRef, 0);
		FSocksUserCodeRef[0] = FSocksUserCode;
		SBUtils.releaseString(FSocksUserCodeRef);
		FSocksUserCode = FSocksUserCodeRef[0];

		String[] FWebTunnelAddressRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelAddressRef, 0);
		FWebTunnelAddressRef[0] = FWebTunnelAddress;
		SBUtils.releaseString(FWebTunnelAddressRef);
		FWebTunnelAddress = FWebTunnelAddressRef[0];

		String[] FWebTunnelPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelPasswordRef, 0);
		FWebTunnelPasswordRef[0] = FWebTunnelPassword;
		SBUtils.releaseString(FWebTunnelPasswordRef);
		FWebTunnelPassword = FWebTunnelPasswordRef[0];

		String[] FWebTunnelUserIdRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelUserIdRef, 0);
		FWebTunnelUserIdRef[0] = FWebTunnelUserId;
		SBUtils.releaseString(FWebTunnelUserIdRef);
		FWebTunnelUserId = FWebTunnelUserIdRef[0];

		Object[] FWebTunnelRequestHeadersRef = new Object[1];
		FWebTunnelRequestHeadersRef[0] = FWebTunnelRequestHeaders;
		SBUtils.freeAndNil(FWebTunnelRequestHeadersRef);
		FWebTunnelRequestHeaders = (TElStringList)FWebTunnelRequestHeadersRef[0];

		Object[] FDefaultFSAdapterRef = new Object[1];
		FDefaultFSAdapterRef[0] = FDefaultFSAdapter;
		SBUtils.freeAndNil(FDefaultFSAdapterRef);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter)FDefaultFSAdapterRef[0];

		// the adapter given to setFileSystemAdapter stays the caller's and is not freed
		FFileSystemAdapter = null;

		Object[] FCreatedPathsRef = new Object[1];
		FCreatedPathsRef[0] = FCreatedPaths;
		SBUtils.freeAndNil(FCreatedPathsRef);
		FCreatedPaths = (TElStringList)FCreatedPathsRef[0];
		// Called last, after all fields this class owns are gone, so the base class teardown never
		// runs while they still hold resources.
		super.Destroy();
	}

	public static void parseFileListEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TSBFTPFileInfo FileInfo)
	{
		// The Unix parser is tried first, and the Windows parser runs only when the Unix one
		// returns false. Whichever returns true first has filled FileInfo.
		if (!(SBSimpleFTPS.parseUnixFileListEntry(Entry, FileInfo) || SBSimpleFTPS.parseWindowsFileListEntry(Entry, FileInfo)))
		{
			// The entry is rejected when it holds no "total" (sbPos returns -1). A "total" line keeps the
			// line as raw data with format, type and size set to zero, so the caller still gets an
			// entry instead of an exception.
			if (SBStrUtils.sbPos(SBUtils.bytesOfString("total"), SBUtils.bytesOfString(Entry), 0) < 0)
			{
				throw new EElFTPSError("Failed to parse file listing entry (unsupported listing format?)");
			}
			else
			{
				FileInfo.EntryFormat = 0;
				FileInfo.FileType = 0;
				FileInfo.FileSize = 0;
				FileInfo.RawData = Entry;
			}
		}
	}
		
	public final void parseFileListEntry(String Entry, TElFTPFileInfo FileInfo)
	{
		TSBFTPFileInfo Info = new TSBFTPFileInfo();
		TSBBoolean Handled = new TSBBoolean();

		if (FileInfo != null)
		{
			// Handled is reset to false before each call, so a handler that does nothing leaves
			// the built-in parser in charge.
			TSBBoolean.assign(false).fpcDeepCopy(Handled);
			if (FOnBeforeParseFileListEntry.method.code != null)
			{
				FOnBeforeParseFileListEntry.invoke(this, Entry, FileInfo, Handled);
			}
			// When the handler set Handled, FileInfo is left exactly as the handler filled it and
			// no parsing is done here.
			if (TSBBoolean.not(Handled))
			{
				// getClass passes the runtime class to the static parser. Results are parsed into
				// a temporary record first and copied into FileInfo with assign.
				parseFileListEntry((Class<? extends TElSimpleFTPSClient>)getClass(), Entry, Info);
				FileInfo.assign(Info);
			}
		}
	}

	public static void parseMLSDEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TSBFTPFileInfo FileInfo)
	{
		String piece = "";
		String AValue = "";
		int sp = 0;
		int ep = 0;
		TElStringList SL = new TElStringList();
		try
		{
			// Format 3 and the raw line are set before scanning, so they hold even if no type fact
			// is found.
			FileInfo.EntryFormat = 3;
			FileInfo.RawData = Entry;

			// Positions are 1-based, which is why the scan reads charAt(ep - 1).
			sp = 1;

			ep = sp;
			// facts are separated by ';', the file name follows the first space
			while ((Entry == null ? 0 : Entry.length()) >= ep)
			{
				// Example: for "type=dir;size=0; docs", the first ';' is at position 9, giving the
				// fact "type=dir". sp moves to 10, and the next ';' at 16 gives "size=0". The
				// space at 17 then makes the name the 4 characters from 18, "docs".
				if (Entry.charAt(ep - 1) == ';')
				{
					piece = SBStrUtils.stringSubstring(Entry, sp, ep - sp);
					SL.add(piece);
					sp = ep + 1;
					ep = sp;
				}
				else if (Entry.charAt(ep - 1) == ' ')
				{
					// The first space ends fact parsing, so a fact after it is ignored. If the
					// line has no space, FileName is never set.
					piece = SBStrUtils.stringSubstring(Entry, ep + 1, Entry.length() - ep );
					FileInfo.FileName = piece;
					break;
				}
				else
				{
					ep++;
				}
			}
			// Only the type value is lowercased, and the size and modify keys are looked up
			// exactly as written. If there is no type fact, FileType keeps whatever the record
			// already held.
			AValue = SBStrUtils.stringToLower(SL.value("type"));
			if (!SBStrUtils.stringIsEmpty(AValue))
				if (SBStrUtils.stringEquals(AValue, "dir"))
					FileInfo.FileType = 1;
				else if (SBStrUtils.stringEquals(AValue, "pdir"))
				{
					// A pdir entry named ".." is reported as an ordinary directory (1). Any other
					// pdir name gets its own type, 6.
					if (!SBStrUtils.stringEquals(FileInfo.FileName, ".."))
						FileInfo.FileType = 6;
					else
						FileInfo.FileType = 1;
				}
				else if (SBStrUtils.stringEquals(AValue, "cdir"))
					FileInfo.FileType = 5;
				else if (SBStrUtils.stringEquals(AValue, "file"))
					FileInfo.FileType = 2;
				else
					FileInfo.FileType = 0;
			AValue = SL.value("size");
			// A missing or non-numeric size becomes 0 rather than raising.
			FileInfo.FileSize = SBStrUtils.strToInt64Def(AValue, 0L);
			AValue = SL.value("modify");
			// FileDate is only converted when a modify fact exists, so an entry without one keeps
			// the record's previous date.
			if (!SBStrUtils.stringIsEmpty(AValue))
			{
				FileInfo.FileDate = SBUtils.generalizedTimeToDateTime(AValue);
			}
		}
		finally
		{
			// The fact list is freed in finally, so it is released even when date conversion or
			// substring extraction throws.
			Object[] SLRef = new Object[1];
			SLRef[0] = SL;
			SBUtils.freeAndNil(SLRef);
			SL = (TElStringList)SLRef[0];
		}
	}

	public static void parseMLSDEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TElFTPFileInfo FileInfo)
	{
		// Converts through a temporary TSBFTPFileInfo record and copies it with assign. A null
		// FileInfo skips parsing entirely.
		TSBFTPFileInfo Info = new TSBFTPFileInfo();

		if (FileInfo != null)
		{
			parseMLSDEntry(_ClientType, Entry, Info);
			FileInfo.assign(Info);
		}
	}

	public final void abort()
	{
		// ABOR is sent with its own set of accepted reply codes, separate from the codes used for
		// ordinary commands.
		sendCmd("ABOR", SBSimpleFTPS.AborAccCodes);
	}

	public final void acct(String AcctInfo)
	{
		String command = "";
		String[] commandRef = new String[1];
		system.fpc_initialize_array_unicodestring(commandRef, 0);
		commandRef[0] = command;
		// The account text is appended after "ACCT " with no trimming or validation.
		system.fpc_unicodestr_concat(commandRef, "ACCT ", AcctInfo);
		command = commandRef[0];
		sendCmd(command, SBSimpleFTPS.AcctAccCodes);
	}

	public final void allocate(int Size)
	{
		String command = "";
		String[] commandRef = new String[1];
		system.fpc_initialize_array_unicodestring(commandRef, 0);
		commandRef[0] = command;
		// The size is sent as a decimal number, for example allocate(1024) sends "ALLO 1024". The
		// reply is accepted against the general OK code set.
		system.fpc_unicodestr_concat(commandRef, "ALLO ", SBStrUtils.intToStr(Size));
		command = commandRef[0];
		sendCmd(command, SBSimpleFTPS.OKAccCodes);
	}

/*
 * Part of an FTP-over-TLS client that copies its settings from another instance, sends simple
 * control-channel commands, lists directories with MLSD and MLST, checks whether paths exist, and
 * drops TLS from the control channel with CCC. Most methods pass a command and an array of
 * accepted reply codes from SBSimpleFTPS to sendCmd, then read the reply text that it leaves in
 * FLastGotString. FClient is the TLS layer over the control socket FSocket, and FDataSocket
 * carries transfers. Closing or interrupting the connection ends with a repeat port knock whenever
 * an earlier knock opened the port.
 */


/**
 * Keeps control and data connection state, TLS options, and FTP, proxy, SOCKS and web tunnel
 * settings; assign copies only the settings, not the live connection state.
 */

    /**
     * Copies configuration only: FActive, FState, FKnockedToOpen, FLastGotString, FOptions and the
     * sockets themselves are not taken from source.
     */
    public final void assign(TElSimpleFTPSClient source)
    {
        TElSimpleFTPSClient src;

        int index = 0;
        // The parameter is already typed as this class, so this check fails only when source is
        // null.
        if (!(source instanceof TElSimpleFTPSClient))
            throw new EElFTPSError("The passed parameter is not a valid TElSimpleFTPSClient object");
        src = source;
        FAuthCmd = src.FAuthCmd;
        FSSLMode = src.FSSLMode;
        FFTPBufferSize = src.FFTPBufferSize;
        FUseSSL = src.FUseSSL;
        FUseIPv6 = src.FUseIPv6;
        FModeZSupported = src.FModeZSupported;
        FModeZ = src.FModeZ;
        FModeZSet = src.FModeZSet;
        FModeZFinalize = src.FModeZFinalize;
        FZCompressionLevel = (byte)(src.FZCompressionLevel & 0xff);
        FEncryptDataChannel = src.FEncryptDataChannel;
        FPassiveMode = src.FPassiveMode;
        FPassword = src.FPassword;
        FUsername = src.FUsername;
        FTransferType = src.FTransferType;
        // Proxy settings are copied value by value, so this instance keeps its own FProxySettings
        // object.
        FProxySettings.setProxyType(src.getProxySettings().getProxyType());
        FProxySettings.setPort(src.getProxySettings().getPort());
        FProxySettings.setHost(src.getProxySettings().getHost());
        FProxySettings.setUsername(src.getProxySettings().getUsername());
        FProxySettings.setPassword(src.getProxySettings().getPassword());
        FCmdSocketBinding.assign(src.FCmdSocketBinding);
        FDataSocketBinding.assign(src.FDataSocketBinding);
        FSocketTimeout = src.FSocketTimeout;
        FListenTimeout = src.FListenTimeout;
        FTransferTimeout = src.FTransferTimeout;
        FAddress = src.FAddress;
        FPort = src.FPort;
        FPasvHost = src.FPasvHost;
        FPasvPort = src.FPasvPort;
        FUseSIZECmd = src.FUseSIZECmd;
        FUseFEATCmd = src.FUseFEATCmd;
        FAdjustPasvAddress = src.FAdjustPasvAddress;
        FUseSSLSessionResumption = src.FUseSSLSessionResumption;
        FIncomingSpeedLimit = src.FIncomingSpeedLimit;
        FOutgoingSpeedLimit = src.FOutgoingSpeedLimit;
        // The array reference is assigned, so both clients share one byte array afterwards.
        FLocalNewLineConvention = src.FLocalNewLineConvention;
        FConcurrentConnections = src.FConcurrentConnections;
        FMinSizeForConcurrentDownload = src.FMinSizeForConcurrentDownload;
        setVersions(src.getVersions());
        setCertStorage(src.getCertStorage());
        setClientCertStorage(src.getClientCertStorage());
        // cipher suites 0..232
        index = -1;
        // Index starts at -1 and is incremented before use, so the loop visits 0 through 232
        // inclusive, 233 suites with their priorities.
        do
        {
            index++;
            setCipherSuite((short)index, src.getCipherSuite((short)index));
            setCipherSuitePriority((short)index, src.getCipherSuitePriority((short)index));
        }
        while (!(index >= 232));
        // compression algorithms 0..1
        index = -1;
        // Same pattern as above: only indices 0 and 1 are copied.
        do
        {
            index++;
            setCompressionAlgorithm((short)index, src.getCompressionAlgorithm((short)index));
        }
        while (!(index >= 1));
        FSocksAuthentication = src.FSocksAuthentication;
        FSocksPassword = src.FSocksPassword;
        FSocksPort = src.FSocksPort;
        FSocksResolveAddress = src.FSocksResolveAddress;
        FSocksServer = src.FSocksServer;
        FSocksUserCode = src.FSocksUserCode;
        FSocksVersion = src.FSocksVersion;
        FSocksUseIPv6 = src.FSocksUseIPv6;
        FUseSocks = src.FUseSocks;
        FUseWebTunneling = src.FUseWebTunneling;
        FWebTunnelAddress = src.FWebTunnelAddress;
        FWebTunnelAuthentication = src.FWebTunnelAuthentication;
        FWebTunnelPassword = src.FWebTunnelPassword;
        FWebTunnelPort = src.FWebTunnelPort;
        FWebTunnelUserId = src.FWebTunnelUserId;
        FWebTunnelRequestHeaders.assign(src.FWebTunnelRequestHeaders);
        FProxyResult = src.FProxyResult;
        FUseProxySettingsForDataChannel = src.FUseProxySettingsForDataChannel;
        // DNS settings go into this client's existing control socket resolver, not a replacement
        // object.
        FSocket.getDNS().assign(src.FSocket.getDNS());
    }

    public final void cdUp()
    {
        sendCmd("CDUP", SBSimpleFTPS.CDUpAccCodes);
    }

    public final void clearCommandChannel()
    {
        clearCommandChannel(true);
    }

    /**
     * Does nothing unless TLS is active on the control channel; the caught Throwable, including an
     * interrupted sleep, is rethrown through rethrow.
     */
    public final void clearCommandChannel(boolean GracefulSSLClosure)
    {
        try
        {
            int res;
            res = 0;
            if (FClient.getActive())
            {
                doControlSend("CCC", SBUtils.bytesOfString("CCC"));
                // CCC itself still travels encrypted; the reply is read over TLS before any
                // shutdown starts.
                sendEnc(true, SBUtils.bytesOfString("CCC" + "\r\n"));
                res = getReply(true);
                // FState is reset before the reply check, so it is already 0 even when an
                // unaccepted reply throws.
                FState = 0;
                if (!checkReply((short)res, SBSimpleFTPS.CccAccCodes))
                    throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", res);
                FIgnoreSSLClose = true;
                // Non-graceful mode closes the TLS layer at once without waiting for the server's
                // closure.
                if (!GracefulSSLClosure)
                    FClient.close(true);
                else
                {
                    FClient.setOptions((short)1);
                    try
                    {
                        // close(false) starts the closure; the loop keeps pumping input through
                        // dataAvailable until the TLS layer goes inactive or an error is recorded.
                        FClient.close(false);
                        // keep reading until the SSL layer on the control channel shuts down
                        while (FClient.getActive() && TSBBoolean.not(FErrorOccuredC))
                        {
                            dataAvailable(false);
                        }
                    }
                    finally
                    {
                        FClient.setOptions((short)0);
                    }
                    // With bit 0 of FOptions set, the client waits 700 ms and then sends NOOP with
                    // an empty array of accepted codes.
                    if ((FOptions & 1) == 1)
                    {
                        Thread.sleep(700);
                        short [] nil = {};
                        sendCmd("NOOP", nil);
                    }
                }
                FIgnoreSSLClose = false;
                FIgnoreSSLCloseNotifyOnInput = true;
            }
        }
        catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Hard stop: sockets are closed with true and no QUIT is sent; FActive is left unchanged.
     */
    public final void interrupt()
    {
        if (FDataSocket != null)
            FDataSocket.close(true);
        FSocket.close(true);
        if (FKnockedToOpen && FPortKnock!= null)
            FPortKnock.knock(FSocket.getAddress(), true);
        FKnockedToOpen = false;
    }

    /**
     * The data connection is closed first; if QUIT fails and the default handler does not rethrow,
     * Silent becomes true so that the TLS layer and socket are closed silently.
     */
    public final void close(boolean Silent)
    {
        closeDataConnection();
        try
        {
            if (!Silent)
            {
                short [] nil = {};
                sendCmd("QUIT", nil);
            }
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            Silent = true;
        }
        FClient.close(Silent);
        FSocket.close(Silent);
        if (FKnockedToOpen && FPortKnock!= null)
            FPortKnock.knock(FSocket.getAddress(), true);
        FKnockedToOpen = false;
        FActive = false;
    }

    /**
     * The path goes through quoteParams before it is appended to the command.
     */
    public final void cwd(String APath)
    {
        String cmd;
        cmd = "";
        cmd = "CWD " + quoteParams(APath);
        sendCmd(cmd, SBSimpleFTPS.CwdAccCodes);
    }

    public final void delete(String AFilename)
    {
        String cmd;

        cmd = "";
        cmd = "DELE " + quoteParams(AFilename);
        sendCmd(cmd, SBSimpleFTPS.DeleAccCodes);
    }

    /**
     * Example: reply `257 "/home/user" is current`, with positions counted from 1, loses the code
     * at position 5, giving `"/home/user" is current`; the first quote at 1 leaves `/home/user" is
     * current`, and the next quote at 11 yields `/home/user`.
     */
    public final String getCurrentDir()
    {
        String Result;

        int pos;
        Result = "";
        pos = 0;
        Result = "";
        sendCmd("PWD", SBSimpleFTPS.PwdAccCodes);
        // skip the reply code, then take the text between the first pair of double quotes
        Result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4);
        pos = SBStrUtils.stringIndexOf(Result, (char)34);
        // With no quote at all the text after the reply code is returned as is; with only one
        // quote the text after it is returned.
        if (pos >= 1)
        {
            Result = SBStrUtils.stringSubstring(Result, pos + 1, (Result == null ? 0 : Result.length()) - pos);
            pos = SBStrUtils.stringIndexOf(Result, (char)34);
            if (pos >= 1)
                Result = SBStrUtils.stringSubstring(Result, 1, pos - 1);
        }
        return Result;
    }

    /**
     * Uses the same parsing as getCurrentDir, so a reply without double quotes returns everything
     * after the reply code.
     */
    public final String getServerSystem()
    {
        String Result;

        int pos;
        Result = "";
        pos = 0;
        Result = "";
        sendCmd("SYST", SBSimpleFTPS.SystAccCodes);
        Result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4);
        pos = SBStrUtils.stringIndexOf(Result, (char)34);
        if (pos >= 1)
        {
            Result = SBStrUtils.stringSubstring(Result, pos + 1, (Result == null ? 0 : Result.length()) - pos);
            pos = SBStrUtils.stringIndexOf(Result, (char)34);
            if (pos >= 1)
                Result = SBStrUtils.stringSubstring(Result, 1, pos - 1);
        }
        return Result;
    }

    public final void mlsd()
    {
        mlsd((TElStringList)null);
    }

    /**
     * The flag passed on is true exactly when no list is supplied.
     */
    public final void mlsd(TElStringList ResultList)
    {
        executeCommandWithDataTransfer("MLSD", SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, ResultList == null, ResultList);
    }

    /**
     * Entries are appended to ResultList, which is never cleared; each line is parsed into a new
     * TElFTPFileInfo.
     */
    public final void mlsd(ArrayList ResultList)
    {
        int index;
        TElFTPFileInfo info;
        TElStringList entries;
        info = null;
        entries = new TElStringList();
        try
        {
            executeCommandWithDataTransfer("MLSD", SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, entries);
            int last;
            last = entries.getCount() - 1;
            for (index = 0; index <= last; index++)
            {
                try
                {
                    info =  new TElFTPFileInfo();
                    parseMLSDEntry(TElSimpleFTPSClient.class, entries.getString(index), info);
                    ResultList.add(info);
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                    Object[] infoRef = { info };
                    SBUtils.freeAndNil(infoRef);
                    info = (TElFTPFileInfo)infoRef[0];
                }
            }
        }
        finally
        {
            // The temporary line list is freed even when the transfer throws.
            Object[] entriesRef = { entries };
            SBUtils.freeAndNil(entriesRef);
            entries = (TElStringList)entriesRef[0];
        }
    }

    public final void mlsd(String Path)
    {
        mlsd(Path, (TElStringList)null);
    }

    public final void mlsd(String Path, TElStringList ResultList)
    {
        String cmd;

        cmd = "";
        cmd = "MLSD " + quoteParams(Path);
        executeCommandWithDataTransfer(cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, ResultList == null, ResultList);
    }

    /**
     * Same as the path-less ArrayList overload, but the path is quoted and appended to MLSD.
     */
    public final void mlsd(String Path, ArrayList ResultList)
    {
        int index;
        TElFTPFileInfo info;
        TElStringList entries;

        String cmd;
        cmd = "";
        info = null;
        entries = new TElStringList();
        try
        {
            cmd = "MLSD " + quoteParams(Path);
            executeCommandWithDataTransfer(cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, entries);
            int last;
            last = entries.getCount() - 1;
            for (index = 0; index <= last; index++)
            {
                try
                {
                    info =  new TElFTPFileInfo();
                    parseMLSDEntry(TElSimpleFTPSClient.class, entries.getString(index), info);
                    ResultList.add(info);
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                    Object[] infoRef = { info };
                    SBUtils.freeAndNil(infoRef);
                    info = (TElFTPFileInfo)infoRef[0];
                }
            }
        }
        finally
        {
            Object[] entriesRef = { entries };
            SBUtils.freeAndNil(entriesRef);
            entries = (TElStringList)entriesRef[0];
        }
    }

    /**
     * Returns false, leaving FileInfo untouched, when the reply has fewer than three lines or its
     * fact line fails to parse.
     */
    public final boolean mlst(String Path, TElFTPFileInfo FileInfo)
    {
        TSBFTPFileInfo info = new TSBFTPFileInfo();
        
        String payload;
        boolean Result;
        TElStringList ResultList;
        payload = "";
        Result = false;
        ResultList = new TElStringList();
        try
        {
            String cmd;
            cmd = "";
            cmd = "MLST " + quoteParams(Path);
            sendCmd(cmd, SBSimpleFTPS.MLSTAccCodes);
            ResultList.setText(FLastGotString);
            // the fact line is the second line of the reply, prefixed with a space
            if (ResultList.getCount() >= 3)
            {
                try
                {
                    // Drops the leading space of the fact line: ` type=file;size=10; a.txt` starts
                    // from position 2, giving `type=file;size=10; a.txt`.
                    payload = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                    parseMLSDEntry(TElSimpleFTPSClient.class, payload, info);
                    // The parsed record is copied into the caller's FileInfo only after parsing
                    // succeeds.
                    FileInfo.assign(info);
                    Result = true;
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                }
            }
            return Result;
        }
        finally
        {
            Object[] resultListRef = { ResultList };
            SBUtils.freeAndNil(resultListRef);
            ResultList = (TElStringList)resultListRef[0];
            String[] payloadRef = { payload };
            SBUtils.releaseString(payloadRef);
            payload = payloadRef[0];
        }
    }

    public final void createCompletePath(String Path)
    {
        internalCreateCompletePath(Path, true);
    }

    public final void noop()
    {
        sendCmd("NOOP", SBSimpleFTPS.OKAccCodes);
    }

    /**
     * Probes with CWD and then changes back to the directory saved beforehand, so a successful
     * probe does not move the session.
     */
    public final boolean directoryExists(String Path)
    {
        boolean result;
        String curDir;

        int i;
        short atmp;
        curDir = "";
        result = false;
        i = 0;
        curDir = getCurrentDir();
        String cmd;
        cmd = "";
        cmd = "CWD " + quoteParams(Path);
        // Sent through intSendCmd with both flags false; only reply code 250 counts as the
        // directory existing.
        atmp = intSendCmd(cmd, SBSimpleFTPS.DirExistsAccCodes, false, false);
        result = atmp == 250;
        cwd(curDir);
        String[] curDirRef = { curDir };
        SBUtils.releaseString(curDirRef);
        curDir = curDirRef[0];
        return result;
    }

    /**
     * A size of -1 or less, or an exception that the default handler does not rethrow, both give
     * false.
     */
    public final boolean fileExists(String AFilename)
    {
        boolean Result;

        Result = false;
        try
        {
            if (getFileSize(AFilename) <= (long)-1)
                Result = false;
            else
                Result = true;
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            Result = false;
        }
        return Result;
    }

/*
 * Gives an FTPS client file queries: remote size and modification time, setting a modification
 * time, remote and local checksums, and directory listings. Each query uses a dedicated server
 * command when the matching getExt...Supported flag allows it. Otherwise it falls back to a LIST
 * or MLST reply, which it parses into a TElFTPFileInfo. After sendCmd returns, the reply text is
 * read from FLastGotString, so it must be read before the next command replaces it. Temporary
 * lists, file infos, buffers and strings are released through SBUtils helpers, mostly in finally
 * blocks.
 */

    public final long getFileSize(String AFilename) {
        String sizeText = "";
        long result = 0L;
        Object tempObject = null;
        TElFTPFileInfo FileInfo = null;
        // -1 is returned when neither SIZE nor the listing yields a size, for example when the
        // entry's type code is not 2.
        result = ((long) (-1));
        // For the servers who send their file sizes
        // in bytes
        if ((getExtSIZESupported() && (FUseSIZECmd))) {
            sizeText = "";
            // The transfer type is re-sent before SIZE, because the reported size can depend on
            // it.
            if ((getTransferType() == 0)) {
                try {
                    sendCmd("TYPE A", SBSimpleFTPS.OKAccCodes);
                } catch (EElFTPSUnacceptedReplyError tempObject2) {
                    // Only a 202 reply to TYPE A is tolerated; any other unaccepted reply
                    // propagates.
                    if (tempObject2.getErrorCode() != 202) {
                        throw tempObject2;
                    }
                }
            } else {
                sendCmd("TYPE I", SBSimpleFTPS.OKAccCodes);
            }
            String tempVar = "";
            // Only a 213 reply is parsed; any other accepted code falls through to the LIST/MLST
            // fallback below.
            if (sendCmd((tempVar + "SIZE " + quoteParams(AFilename)), SBSimpleFTPS.SizeAccCodes) == 213) {
                // Length minus 6 drops the four-character code prefix and two trailing characters;
                // for a 10-character reply "213 1234" plus line ending this leaves the 4
                // characters "1234".
                sizeText = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
                // Some servers append "bytes" to the number, so it is removed and whitespace
                // trimmed; text that is still not numeric gives 0, not -1.
                sizeText = SBStrUtils.stringTrim(SBStrUtils.stringReplace(sizeText, "bytes", ""));
                result = SBStrUtils.strToInt64Def(sizeText, 0L);
                String[] sizeTextRef = new String[] { sizeText };
                SBUtils.releaseString(sizeTextRef);
                sizeText = sizeTextRef[0];
                return result;
            }
        }
        TElStringList ResultList = new TElStringList();
        try {
            // Without MLST, the first line of a LIST data transfer for the single file is parsed
            // with the general listing parser.
            if (!getExtMLSTSupported()) {
                String tempVar2 = "";
                executeCommandWithDataTransfer((tempVar2 + "LIST " + quoteParams(AFilename)), SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes,
                        false, ResultList);
                if ((ResultList.getCount() > 0)) {
                    try {
                        FileInfo = new TElFTPFileInfo();
                        try {
                            parseFileListEntry(ResultList.getString(0), FileInfo);
                            // A size is taken only when the parsed type code is 2; any other type
                            // leaves the -1 result.
                            if ((FileInfo.getFileType() == (short) 2)) {
                                result = FileInfo.getSize();
                            }
                        } finally {
                            Object[] freed = new Object[] { FileInfo };
                            SBUtils.freeAndNil(freed);
                            FileInfo = (TElFTPFileInfo) freed[0];
                        }
                    } catch (Exception tempObject3) {
                        // A parse failure is rethrown only when the default handler asks for it;
                        // otherwise it is swallowed and -1 is kept.
                        if (SBUtils.defaultExceptionHandler(tempObject3)) {
                            throw tempObject3;
                        }
                    }
                }
            } else {
                String tempVar3 = "";
                sendCmd((tempVar3 + "MLST " + quoteParams(AFilename)), SBSimpleFTPS.MLSTAccCodes);
                // MLST returns its facts on the control connection, so the multi-line reply is
                // split into lines, and at least three are required.
                ResultList.setText(FLastGotString);
                if ((ResultList.getCount() >= 3)) {
                    try {
                        sizeText = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                        FileInfo = new TElFTPFileInfo();
                        try {
                            parseMLSDEntry(this.getClass(), sizeText, FileInfo);
                            if ((FileInfo.getFileType() == (short) 2)) {
                                result = FileInfo.getSize();
                            }
                        } finally {
                            Object[] freed = new Object[] { FileInfo };
                            SBUtils.freeAndNil(freed);
                            FileInfo = (TElFTPFileInfo) freed[0];
                        }
                    } catch (Exception tempObject4) {
                        if (SBUtils.defaultExceptionHandler(tempObject4)) {
                            throw tempObject4;
                        }
                    }
                }
            }
        } finally {
            Object[] freed = new Object[] { ResultList };
            SBUtils.freeAndNil(freed);
            ResultList = (TElStringList) freed[0];
        }
        return result;
    }

    public final Date getFileTime(String AFilename) {
        String timeText = "";
        Object tempObject = null;
        TElStringList ResultList = null;
        TElFTPFileInfo FileInfo = null;
        // The current time is the fallback result, so a failed or non-matching lookup returns
        // "now" rather than null.
        Date result = SBUtils.dateTimeNow();
        // MDTM is preferred when supported; otherwise the same LIST/MLST fallback as getFileSize
        // is used, reading the entry's date instead of its size.
        if (!getExtMDTMSupported()) {
            ResultList = new TElStringList();
            try {
                if (!getExtMLSTSupported()) {
                    String tempVar = "";
                    executeCommandWithDataTransfer((tempVar + "LIST " + quoteParams(AFilename)), SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes,
                            false, ResultList);
                    if ((ResultList.getCount() > 0)) {
                        try {
                            FileInfo = new TElFTPFileInfo();
                            try {
                                parseFileListEntry(ResultList.getString(0), FileInfo);
                                if ((FileInfo.getFileType() == (short) 2)) {
                                    result = FileInfo.getFileDate();
                                }
                            } finally {
                                Object[] freed = new Object[] { FileInfo };
                                SBUtils.freeAndNil(freed);
                                FileInfo = (TElFTPFileInfo) freed[0];
                            }
                        } catch (Exception tempObject2) {
                            if (SBUtils.defaultExceptionHandler(tempObject2)) {
                                throw tempObject2;
                            }
                        }
                    }
                } else {
                    String tempVar2 = "";
                    sendCmd((tempVar2 + "MLST " + quoteParams(AFilename)), SBSimpleFTPS.MLSTAccCodes);
                    ResultList.setText(FLastGotString);
                    if ((ResultList.getCount() >= 3)) {
                        try {
                            timeText = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                            FileInfo = new TElFTPFileInfo();
                            try {
                                parseMLSDEntry(TElSimpleFTPSClient.class, timeText, FileInfo);
                                if ((FileInfo.getFileType() == (short) 2)) {
                                    result = FileInfo.getFileDate();
                                }
                            } finally {
                                Object[] freed = new Object[] { FileInfo };
                                SBUtils.freeAndNil(freed);
                                FileInfo = (TElFTPFileInfo) freed[0];
                            }
                        } catch (Exception tempObject3) {
                            if (SBUtils.defaultExceptionHandler(tempObject3)) {
                                throw tempObject3;
                            }
                        }
                    }
                }
            } finally {
                Object[] freed = new Object[] { ResultList };
                SBUtils.freeAndNil(freed);
                ResultList = (TElStringList) freed[0];
            }
        } else {
            String tempVar3 = "";
            sendCmd((tempVar3 + "MDTM " + quoteParams(AFilename)), SBSimpleFTPS.MDTMAccCodes);
            // The same prefix and line-ending trim as for SIZE leaves just the timestamp, which is
            // parsed as generalized time.
            timeText = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
            result = SBUtils.generalizedTimeToDateTime(timeText);
        }
        return result;
    }

    public final boolean setFileTime(String AFilename, Date NewDate) {
        TSBFTPFileInfo FileInfo = new TSBFTPFileInfo();
        boolean result = false;
        TElStringList ResultList = null;
        // The result is true whenever sendCmd returns without throwing, and false only when MFMT
        // is not advertised.
        result = true;
        if (!getExtMFMTSupported()) {
            result = false;
        } else {
            String tempVar = "";
            String tempVar2 = "";
            tempVar2 = "";
            String[] tempArray = new String[3];
            // The MFMT argument is the generalized-time form of NewDate, a space and the file
            // name, joined and then quoted together as one parameter.
            tempArray[0] = SBUtils.dateTimeToGeneralizedTime(NewDate);
            tempArray[1] = " ";
            tempArray[2] = AFilename;
            tempVar2 = tempArray[0] + tempArray[1] + tempArray[2];
            // The MDTM accepted-code set is reused for the MFMT reply.
            sendCmd((tempVar + "MFMT " + quoteParams(tempVar2)), SBSimpleFTPS.MDTMAccCodes);
        }
        return result;
    }

    public final String getRemoteChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint) {
        String result = "";
        String rangeText = "";
        rangeText = "";
        // A negative StartPoint sends no range at all. EndPoint is appended only when it exceeds
        // StartPoint, so 0 and 100 give " 0 100", while 5 and 5 give " 5".
        if ((StartPoint >= 0)) {
            rangeText += " " + SBStrUtils.intToStr(StartPoint);
            if ((StartPoint < EndPoint)) {
                rangeText += " " + SBStrUtils.intToStr(EndPoint);
            }
        }

        // Method codes 0, 1 and 2 pick the command; any other value sends nothing.
        switch (CheckMethod) {
            case 0: // CRC
                sendCmd((("" + "XCRC " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
            case 1: // MD5
                sendCmd((("" + "XMD5 " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
            case 2: // SHA-1
                sendCmd((("" + "XSHA1 " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
        }
        // The checksum is taken from the reply text with the same four-character prefix and
        // two-character trailer trim used for SIZE.
        result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
        return result;
    }

    public final String getLocalChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint) {
        String result = "";
        byte[] Buffer = new byte[0];
        TElFileStream fStream = null;
        long Count = 0;
        long S = 0;
        long E = 0;
        TElHashFunction HashFunc = null;
        long CRC = 0;
        try {
            result = "";
            S = StartPoint;
            E = EndPoint;
            fStream = new TElFileStream(AFileName, "r", false);
            // A negative start is clamped to 0. An end before the start, or a negative end, means
            // "to the last byte", so the whole file is hashed for (-1, -1).
            if ((S < 0)) {
                S = 0;
            }
            if ((E < S || E < 0)) {
                E = fStream.getLength() - 1;
            }
            // One 1024-byte buffer is reused for every read; Count is the number of bytes wanted
            // in the next read, up to the buffer size.
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[1024], false, true);
            fStream.setPosition(S);
            if ((E - S <= 1024)) {
                Count = E - S + 1;
            } else {
                Count = 1024;
            }

            CRC = 0;
            HashFunc = null;
            switch (CheckMethod) {
                case 0: // CRC
                    // CRC starts with all 32 bits set and is inverted with the same mask when
                    // formatted, the usual CRC-32 pre- and post-conditioning.
                    CRC = 4294967295L;
                    break;
                case 1: // MD5
                    HashFunc = new TElHashFunction(28930, null);
                    break;
                case 2: // SHA-1
                    HashFunc = new TElHashFunction(28929, null);
                    break;
            }
            // E is the last byte of the range, inclusive
            while (E >= S && Count > 0) {
                Count = fStream.read(Buffer, 0, (int) Count);
                if ((CheckMethod != (short) 0)) {
                    HashFunc.update(Buffer, 0, (int) (Count));
                } else {
                    // Masking with the 32-bit value keeps CRC as an unsigned 32-bit quantity
                    // inside a long between chunks.
                    CRC = SBCRC.crc32(Buffer, 0, (int) Count, ((int) (CRC))) & 4294967295L;
                }
                S += Count;
                if ((E - S <= 1024)) {
                    Count = E - S + 1;
                } else {
                    Count = 1024;
                }
            }
            // The stream is released before the result is formatted; the buffer is released in the
            // finally block.
            Object[] freed = new Object[] { fStream };
            SBUtils.freeAndNil(freed);
            fStream = (TElFileStream) freed[0];
            if (CheckMethod != (short) 0) {
                result = SBUtils.binaryToString(HashFunc.finish());
            } else {
                // The CRC result is the inverted value as 8 hex digits; hash results are the
                // binary digest converted by binaryToString.
                result = SBUtils.intToHex((int) ((CRC ^ 4294967295L)), 8);
            }
        } finally {
            byte[][] bufferRef = new byte[][] { Buffer };
            SBUtils.releaseArray(bufferRef);
            Buffer = bufferRef[0];
        }
        return result;
    }

    public final void getNameList() {
        getNameList("");
    }

    public final void getNameList(String Parameters) {
        String Cmd = "";
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "NLST " + Parameters;
        } else {
            Cmd = "NLST";
        }
        // No result list is supplied, and the fourth argument is true, matching getFileList when
        // its list is null.
        executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, true, null);
        String[] cmdRef = new String[] { Cmd };
        SBUtils.releaseString(cmdRef);
        Cmd = cmdRef[0];
    }

    public final void getFileList() {
        getFileList("", (TElStringList) null);
    }

    public final void getFileList(String Parameters) {
        getFileList(Parameters, (TElStringList) null);
    }

    public final void getFileList(String Parameters, TElStringList ResultList) {
        String Cmd = "";
        Cmd = "";
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "LIST " + Parameters;
        } else {
            Cmd = "LIST";
        }
        // The fourth argument is true exactly when no list is given, so a caller-supplied list
        // receives the transfer's lines.
        executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, (ResultList == null), ResultList);
        String[] cmdRef = new String[] { Cmd };
        SBUtils.releaseString(cmdRef);
        Cmd = cmdRef[0];
    }

    /**
     * Runs LIST into a temporary string list and parses each line into a new TElFTPFileInfo,
     * appending the accepted infos to ResultList, which must be non-null. Accepted infos belong to
     * ResultList from then on.
     */
    public final void getFileList(String Parameters, ArrayList ResultList) {

        TSBBoolean Success = new TSBBoolean();
        String Cmd = "";
        Object tempObject = null;
        int I = 0;
        TElFTPFileInfo Info = null;
        Cmd = "";
        Info = null;
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "LIST " + Parameters;
        } else {
            Cmd = "LIST";
        }
        TElStringList Res = new TElStringList();
        try {
            executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, Res);
            {
                int lastIndex = Res.getCount() - 1;
                I = 0;
                while (I <= lastIndex) {
                    try {
                        Info = new TElFTPFileInfo();
                        parseFileListEntry(Res.getString(I), Info);
                        // Success is reset to true for every entry, so the handler must set it
                        // false to drop that entry.
                        TSBBoolean.assign(true).fpcDeepCopy(Success);
                        if ((FOnAfterParseFileListEntry.method.code != null)) {
                            FOnAfterParseFileListEntry.invoke(this, Res.getString(I), Info, Success);
                        }
                        if (TSBBoolean.assign(Success)) {
                            ResultList.add(Info);
                        }
                    } catch (Exception tempObject2) {
                        // On a parse or handler failure, the default handler decides whether to
                        // rethrow. Otherwise the half-built info is freed and the loop moves to
                        // the next line.
                        if (SBUtils.defaultExceptionHandler(tempObject2)) {
                            throw tempObject2;
                        }
                        Object[] freed = new Object[] { Info };
                        SBUtils.freeAndNil(freed);
                        Info = (TElFTPFileInfo) freed[0];
                    }
                    I++;
                }
            }
            I = 0;
        } finally {
            // Only the temporary line list is freed here; infos already added stay with
            // ResultList.
            Object[] freed = new Object[] { Res };
            SBUtils.freeAndNil(freed);
            Res = (TElStringList) freed[0];
        }
    }

/*
 * Runs the client side of an FTP session secured with SSL/TLS. open resets per-session state and
 * connects. establishSSLSession upgrades the command channel with AUTH, then polls the SSL client
 * until its handshake ends. The listDirectory overloads change to the requested directory, fetch a
 * listing over a data transfer, filter it by type and mask, and always try to change back. The
 * extension flags that open resets decide whether listings use MLSD or LIST.
 */

	/**
	 * Appends to Listing one entry for each matching line of a single directory listing; entries
	 * that do not match are freed.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, 
		boolean IncludeDirectories) 
	{
		String CurDir = "";
		String Cmd = "";
		String RegexValue = "";
		String ExprValue = "";
		TElStringList res = null;
		int i = 0;
		int j = 0;
		TElFTPFileInfo Info = null;
		boolean DoCwd = false;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Cmd = "";
		Info = null;
		Evaluator = null;
		ExprValue = "";
		CurDir = "";
		// A null or empty Path lists the current directory with no CWD, and nothing is restored
		// afterwards.
		DoCwd = Path != null && Path.length() > 0;
		if (DoCwd)
		{
			// Read before the try, so if this fails the directory is left alone and no restore is
			// attempted.
			CurDir = getCurrentDir();
		}

		try 
		{
			if (DoCwd)
			{
				cwd(Path);
			}

			if (!getExtMLSTSupported())
			{
				Cmd = "LIST";
			}
			else
			{
				Cmd = "MLSD";
			}

			// A mask is either "expr:" followed by an expression, or plain wildcard masks split on
			// "|"; "regex:" is rejected up front.
			if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
			{
				if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}

				RegexValue = "";
				Tokenizer = new TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(Mask);
				// Example: "a*.txt|*.log" gives two masks, and a name that matches either one is
				// kept.
				MaskList = Tokenizer.getAll();
			}
			else
			{
				// Takes Length-5 characters from position 6, which with 1-based positions is the
				// text after the five-character "expr:" prefix; e.g. "expr:FileSize>0" gives
				// "FileSize>0".
				ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}

			try 
			{
				res = new TElStringList();
				try 
				{
					executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, 
							false, res);
					// count is the last index, so an empty response skips the loop.
					int count = res.getCount() - 1;
					for (i = 0; i <= count; i++)
					{
						try 
						{
							Info = new TElFTPFileInfo();
							if (!getExtMLSTSupported())
							{
								parseFileListEntry(res.getString(i), Info);
							}
							else
							{
								parseMLSDEntry(TElSimpleFTPSClient.class, res.getString(i), Info);
							}

							// file types 2 and 3 are listed as files, type 1 as directories
							if ((Info.getFileType() == 2 || Info.getFileType() == 3) && IncludeFiles ||  (Info.getFileType() == 1 && IncludeDirectories))
							{
								if (!SBStrUtils.stringIsEmpty(ExprValue))
								{
									// Variables are cleared and added again for each entry, so the
									// expression only sees this entry's values; FileCTime and
									// FileMTime both get the same date, and the size is narrowed
									// to int.
									Evaluator.getVariables().clear();
									Evaluator.getVariables().add("CurrentTime", (Object) SBUtils.utcNow());
									Evaluator.getVariables().add("FileName", (Object) Info.getName());
									Evaluator.getVariables().add("FileSize", (Object) Integer.valueOf((int) Info.getSize()));
									Evaluator.getVariables().add("FileCTime", (Object) Info.getFileDate());
									Evaluator.getVariables().add("FileMTime", (Object) Info.getFileDate());
									MaskMatched = (Boolean) Evaluator.getResultValue();
								}
								else if (!SBStrUtils.stringIsEmpty(RegexValue))
								{
									MaskMatched = false;
								}
								else
								{
									MaskMatched = false;
									int maskCount = MaskList.getCount() - 1;
									for (j = 0; j <= maskCount; j++)
									{
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
										{
											MaskMatched = true;
											break;
										}
									}
								}

								if (!MaskMatched)
								{
									// freeAndNil receives the reference inside an array so it can
									// clear it; reading os[0] back nulls the local as well.
									Object[] os = new Object[] { Info };
									SBUtils.freeAndNil(os);
									Info = (TElFTPFileInfo) os[0];
								}
								else
								{
									// Listing now holds the entry, so it is not freed here.
									Listing.add(Info);
								}

							}
							else
							{
								Object[] os = new Object[] { Info };
								SBUtils.freeAndNil(os);
								Info = (TElFTPFileInfo) os[0];
							}

						}
						catch (Exception e)
						{
							// An entry that fails to parse or evaluate is freed and skipped,
							// unless the default handler asks for the exception to be rethrown.
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							Object[] os = new Object[] { Info };
							SBUtils.freeAndNil(os);
							Info = (TElFTPFileInfo) os[0];
						}


					}

				}
				finally
				{
					Object[] os = new Object[] { res };
					SBUtils.freeAndNil(os);
					res = (TElStringList) os[0];
				}

			}
			finally
			{
				Object[] os = new Object[] { Tokenizer };
				SBUtils.freeAndNil(os);
				Tokenizer = (TElStringTokenizer) os[0];
				Object[] os1 = new Object[] { MaskList };
				SBUtils.freeAndNil(os1);
				MaskList = (TElStringList) os1[0];
				Object[] os2 = new Object[] { Evaluator };
				SBUtils.freeAndNil(os2);
				Evaluator = (TElBuiltinExpressionEvaluator) os2[0];
				RegexValue = "";
				ExprValue = "";
			}

		}
		finally
		{
			// Restoring the directory runs even when listing failed; an error here is swallowed
			// unless the handler asks for a rethrow.
			if (DoCwd)
			{
				try 
				{
					cwd(CurDir);
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}

			CurDir = "";
			Cmd = "";
		}

	}

	/**
	 * Lists and filters like the overload above, but gives each entry its parent path and descends
	 * into subdirectories. The descent happens before the directory's own entry is filtered, so a
	 * subdirectory's contents appear in Listing before the subdirectory itself.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, 
		boolean IncludeDirectories, boolean Recursive) 
	{
		String CurDir = "";
		String Cmd = "";
		String RegexValue = "";
		String ExprValue = "";
		TElStringList res = null;
		int i = 0;
		int j = 0;
		TElFTPFileInfo Info = null;
		boolean DoCwd = false;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Cmd = "";
		Info = null;
		Evaluator = null;
		ExprValue = "";
		CurDir = "";
		DoCwd = Path != null && Path.length() > 0;
		if (DoCwd)
		{
			CurDir = getCurrentDir();
		}

		try 
		{
			if (DoCwd)
			{
				cwd(Path);
			}

			if (!getExtMLSTSupported())
			{
				Cmd = "LIST";
			}
			else
			{
				Cmd = "MLSD";
			}

			if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
			{
				if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}

				RegexValue = "";
				Tokenizer = new TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(Mask);
				MaskList = Tokenizer.getAll();
			}
			else
			{
				ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}

			try 
			{
				res = new TElStringList();
				try 
				{
					executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, 
							false, res);
					int count = res.getCount() - 1;
					for (i = 0; i <= count; i++)
					{
						try 
						{
							Info = new TElFTPFileInfo();
							if (!getExtMLSTSupported())
							{
								parseFileListEntry(res.getString(i), Info);
							}
							else
							{
								parseMLSDEntry(TElSimpleFTPSClient.class, res.getString(i), Info);
							}

							// Example: Path "/pub" becomes "/pub/", so child "docs" is reached as
							// "/pub/docs"; Path "/" stays as it is.
							Info.setPath(Path);
							if (system.fpc_unicodestr_compare_equal(Path, "/") != 0)
							{
								Info.setPath(Info.getPath() + "/");
							}

							// descend into subdirectories, skipping the current and parent entries
							if (Recursive && Info.getFileType() == 1 && system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)
							{
								// The nested call changes into the subdirectory and, in its own
								// finally, changes back to this level's directory before the loop
								// goes on.
								listDirectory(Info.getPath() + Info.getName(), Listing, Mask, CaseSensitive, IncludeFiles, 
										IncludeDirectories, Recursive);
							}

							// file types 2 and 3 are listed as files, type 1 as directories
							if ((Info.getFileType() == 2 || Info.getFileType() == 3) && IncludeFiles ||  (Info.getFileType() == 1 && IncludeDirectories))
							{
								if (!SBStrUtils.stringIsEmpty(ExprValue))
								{
									Evaluator.getVariables().clear();
									Evaluator.getVariables().add("CurrentTime", (Object) SBUtils.utcNow());
									Evaluator.getVariables().add("FileName", (Object) Info.getName());
									Evaluator.getVariables().add("FileSize", (Object) Integer.valueOf((int) Info.getSize()));
									Evaluator.getVariables().add("FileCTime", (Object) Info.getFileDate());
									Evaluator.getVariables().add("FileMTime", (Object) Info.getFileDate());
									MaskMatched = (Boolean) Evaluator.getResultValue();
								}
								else if (!SBStrUtils.stringIsEmpty(RegexValue))
								{
									MaskMatched = false;
								}
								else
								{
									MaskMatched = false;
									int maskCount = MaskList.getCount() - 1;
									for (j = 0; j <= maskCount; j++)
									{
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
										{
											MaskMatched = true;
											break;
										}
									}
								}

								if (!MaskMatched)
								{
									Object[] os = new Object[] { Info };
									SBUtils.freeAndNil(os);
									Info = (TElFTPFileInfo) os[0];
								}
								else
								{
									Listing.add(Info);
								}

							}
							else
							{
								Object[] os = new Object[] { Info };
								SBUtils.freeAndNil(os);
								Info = (TElFTPFileInfo) os[0];
							}

						}
						catch (Exception e)
						{
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							Object[] os = new Object[] { Info };
							SBUtils.freeAndNil(os);
							Info = (TElFTPFileInfo) os[0];
						}


					}

				}
				finally
				{
					Object[] os = new Object[] { res };
					SBUtils.freeAndNil(os);
					res = (TElStringList) os[0];
				}

			}
			finally
			{
				Object[] os = new Object[] { Tokenizer };
				SBUtils.freeAndNil(os);
				Tokenizer = (TElStringTokenizer) os[0];
				Object[] os1 = new Object[] { MaskList };
				SBUtils.freeAndNil(os1);
				MaskList = (TElStringList) os1[0];
				Object[] os2 = new Object[] { Evaluator };
				SBUtils.freeAndNil(os2);
				Evaluator = (TElBuiltinExpressionEvaluator) os2[0];
				RegexValue = "";
				ExprValue = "";
			}

		}
		finally
		{
			if (DoCwd)
			{
				try 
				{
					cwd(CurDir);
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}

			CurDir = "";
			Cmd = "";
		}

	}

	public final void open() 
	{
		// Both the client and server FTPS license types allow the connection; any other license
		// stops before any state changes.
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltFTPSC) || SBUtils.getLicense().contains(TSBLicenseType.ltFTPSS)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		// All session state is reset before connecting, so buffers and extension flags from an
		// earlier session do not carry over.
		FFTPState = 0;
		FLastGotString = "";
		FState = 0;
		FInBuffer = new byte [0];
		FRecvBufferC = new byte [0];
		FRecvBufferD = new byte [0];
		// Writes into the existing holders instead of replacing them, so every reference to these
		// flags sees the reset.
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredD);
		TSBBoolean.assign(false).fpcDeepCopy(FEODOccuredD);
		FExtMLSTSupported = false;
		FExtMDTMSupported = false;
		FExtMFMTSupported = false;
		FExtSIZESupported = false;
		FExtRESTSupported = false;
		FExtXCRCSupported = false;
		FExtXMD5Supported = false;
		FExtXSHA1Supported = false;
		FExtOPTSUTF8Supported = false;
		FExtHOSTSupported = false;
		FModeZSupported = false;
		// FActive and FFTPState are set only after this returns, so a failed connection leaves
		// FActive as it was and FFTPState at 0.
		connectViaProxy();
		FActive = true;
		FFTPState = 1;
		// Traffic counters start again from zero for the new session.
		FTotalBytesSent = 0;
		FTotalBytesReceived = 0;
		FTotalDataBytesSent = 0;
		FTotalDataBytesReceived = 0;
	}

	/**
	 * Passes the arrays straight to the SSL client, so the results are whatever FClient writes
	 * into them.
	 */
	public final void internalValidate(TSBCertificateValidity [] Validity, int [] Reason) 
	{
		FClient.internalValidate(Validity, Reason);
	}

	/**
	 * Must follow a connected command channel: it sends AUTH, then runs the handshake and sets
	 * FState from the outcome.
	 */
	public final void establishSSLSession() 
	{
		int i = 0;
		boolean AuthSucc = false;
		boolean FTimeout = false;
		int StartTime = 0;
		AuthSucc = false;
		if (FAuthCmd == 0)
		{
			// try the AUTH parameters in turn while the server answers with a permanent error
			for (i = 0; i <= 3; i++)
			{
				try 
				{
					sendCmd("AUTH " + SBSimpleFTPS.AuthCmdParams[i], SBSimpleFTPS.AuthAccCodes);
					AuthSucc = true;
					break;
				}
				catch (EElFTPSError e)
				{
					// Example: a 504 reply to the first parameter moves on to the second; a reply
					// below 500, or a failure on the last parameter, ends the loop with AuthSucc
					// false.
					if (e.getErrorCode() < 500 || i >= 3)
					{
						break;
					}
				}

			}

		}
		else
		{
			try 
			{
				// An error from the chosen parameter is swallowed unless the handler rethrows it,
				// and is then reported by the AuthSucc check below.
				sendCmd("AUTH " + SBSimpleFTPS.AuthCmdParams[FAuthCmd - 1], SBSimpleFTPS.AuthAccCodes);
				AuthSucc = true;
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
			}

		}

		if (!AuthSucc)
		{
			throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
		}

		// Cleared before open so that an error flag left over from earlier cannot end the
		// handshake loop at once.
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
		FClient.open();
		FTimeout = false;
		StartTime = (int) SBUtils.getTickCount();
		// Drives the handshake by polling dataAvailable until the client is active or an error is
		// flagged; with a timeout of zero or less it has no time limit.
		while (!FClient.getActive() && TSBBoolean.not(FErrorOccuredC))
		{
			if (getTransferTimeout() > 0)
			{
				// unsigned comparison of the elapsed ticks with the timeout
				if ((0x80000000 ^ getTransferTimeout()) <= (0x80000000 ^ SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount())))
				{
					// Example: with a timeout of 5000 and 5000 ticks elapsed, the comparison holds
					// and the loop stops as a timeout.
					FTimeout = true;
					break;
				}

			}

			FClient.dataAvailable();
		}

		// Failure resets FState to 0, and a timeout is reported separately from other errors with
		// its own error code.
		if (!FClient.getActive())
		{
			FState = 0;
			if (!FTimeout)
			{
				throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
			}
			else
			{
				throw new EElFTPSError("Timeout occured while enabling SSL/TLS on command channel", 10060);
			}

		}

		// Reached only when the SSL client reports itself active.
		FState = 1;
	}

/*
 * Drives the FTP/FTPS login handshake over an already opened control connection and returns the
 * server's 220 greeting text. It reads the greeting, optionally starts TLS, sends HOST, then runs
 * the USER/PASS (and ACCT) sequence chosen by the proxy type. When SSL is in use it then
 * negotiates data-channel protection with PBSZ and PROT. After that it optionally queries features
 * and enables mode Z. The connection settings are read from the protected fields, and FFTPState is
 * set only once every step has succeeded.
 */

  public final String login()
  {
    TSBSimpleFTPSLoginVars v = new TSBSimpleFTPSLoginVars();
    String Result = "";
    String AHost = "";
    String AnAddr = "";
    String EvalNote = "";
    int i = 0;
    short PassReply = 0;
    boolean PBSZSucceeded = false;
    boolean PROTSucceeded = false;
    boolean DataChannelSecured = false;
    String ProxyUsername;
    String ProxyPassword;
    v.$self = this;

    // A 120 reply means the greeting is delayed, so exactly one more reply is read; a second 120
    // falls through to the error branch.
    short ReplyCode = v.$self.getReply(true);
    if (ReplyCode == 120)
    {
      ReplyCode = v.$self.getReply(true);
    }
    if (ReplyCode == 220)
    {
      Result = v.$self.getLastReceivedReply();
      // TLS starts before HOST and USER, so every later command, credentials included, travels
      // inside the session; other SSL modes do not start it here.
      if ((v.$self.FUseSSL) && (v.$self.FSSLMode.fpcOrdinal() == 1))
      {
        v.$self.establishSSLSession();
      }
      if (v.$self.FExtHOSTSupported)
      {
        AHost = v.$self.FVHostName;
        if (!SBStrUtils.stringIsEmpty(AHost))
        {
          v.$self.sendCmd(("HOST " + v.$self.quoteParams(AHost)), SBSimpleFTPS.OKAccCodes);
        }
      }

      // Example: address "srv" on port 21 gives "srv", and on port 990 gives "srv:990"; proxy
      // login strings embed this value.
      if (v.$self.FPort == 21)
      {
        AnAddr = v.$self.getAddress();
      }
      else
      {
        AnAddr = v.$self.getAddress() + ":" + SBStrUtils.intToStr(v.$self.FPort);
      }
      // Stays 0 when USER is answered with 230 or the proxy type is outside 0..5, which skips
      // ACCT.
      PassReply = 0;
      // the login sequence depends on the kind of proxy in use
      switch (v.$self.getProxySettings().getProxyType())
      {
        case 0:
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        // Logs into the proxy first if it has a username, then sends USER as "user@srv:990"-style
        // target credentials.
        case 1:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          if (v.$self.sendCmd("USER " + v.$self.FUsername + "@" + AnAddr, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 2:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          // The SITE reply must be 220 before the target USER is sent.
          v.$self.sendCmd("SITE " + AnAddr, new short[]{220});
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 3:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          // Like the previous case, but the target is selected with OPEN instead of SITE.
          v.$self.sendCmd("OPEN " + AnAddr, new short[]{220});
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
        case 4:
          // One USER line carries all three parts, e.g. "USER bob@proxyuser@srv"; PASS becomes
          // "pw@proxypw" only when a proxy password exists.
          if ((v.$self).sendCmd("USER " + v.$self.FUsername + "@" + v.$self.getProxySettings().getUsername() + "@" + AnAddr, new short[]{230, 331}) == 331)
          {
            ProxyPassword = v.$self.getProxySettings().getPassword();
            if ((ProxyPassword == null) || (ProxyPassword.length() <= 0))
            {
              PassReply = (v.$self).sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
            }
            else
            {
              PassReply = (v.$self).sendCmd("PASS " + v.$self.FPassword + "@" + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          break;
        // The target is not named in any command; only the proxy login and then the plain
        // USER/PASS are sent.
        case 5:
          ProxyUsername = v.$self.getProxySettings().getUsername();
          if ((ProxyUsername != null) && (ProxyUsername.length() > 0))
          {
            if (v.$self.sendCmd("USER " + v.$self.getProxySettings().getUsername(), new short[]{230, 331}) == 331)
            {
              PassReply = v.$self.sendCmd("PASS " + v.$self.getProxySettings().getPassword(), new short[]{230, 332});
            }
          }
          if (v.$self.sendCmd("USER " + v.$self.FUsername, new short[]{230, 331}) == 331)
          {
            PassReply = v.$self.sendCmd("PASS " + v.$self.FPassword, new short[]{230, 332});
          }
          break;
      }
      // PassReply holds the last PASS reply that was sent, so a 332 from the proxy login is
      // overwritten when the target PASS is also sent.
      if (PassReply == 332)
      {
        if ((v.$self.FAccountInfo != null) && (v.$self.FAccountInfo.length() > 0))
        {
          (v.$self).sendCmd("ACCT " + v.$self.FAccountInfo, SBSimpleFTPS.AcctAccCodes);
        }
      }
      if (v.$self.FUseSSL)
      {
        // Both results are kept because a server that rejects PBSZ and PROT can still pass under
        // option bit 2.
        PBSZSucceeded = sendProtectionCmd(v, "PBSZ 0", SBSimpleFTPS.PbszAccCodes);
        if (!v.$self.FEncryptDataChannel)
        {
          PROTSucceeded = sendProtectionCmd(v, "PROT C", SBSimpleFTPS.OKAccCodes);
        }
        else
        {
          PROTSucceeded = sendProtectionCmd(v, "PROT P", SBSimpleFTPS.OKAccCodes);
        }
        // Trace: PBSZ and PROT both fail with option bit 2 set, so the channel counts as secured;
        // if PROT fails otherwise it counts as clear; if PROT succeeds the channel matches the
        // requested mode.
        if ((!PBSZSucceeded) && (!PROTSucceeded) && ((v.$self.getOptions() & (1 << 2)) ==(1 <<2)))
        {
          DataChannelSecured = true;
        }
        else
        {
          if (!PROTSucceeded)
          {
            DataChannelSecured = false;
          }
          else
          {
            DataChannelSecured = v.$self.FEncryptDataChannel;
          }
        }
        // Example: encryption requested, PROT fails, bit 2 clear: DataChannelSecured is false, so
        // login throws.
        if (v.$self.FEncryptDataChannel != DataChannelSecured)
        {
          throw new EElFTPSError("Server does not support requested data channel protection mode");
        }
      }
      if (v.$self.getUseFEATCmd())
      {
        v.$self.getFeatures();
      }
      // FModeZSupported is read after getFeatures has run, and mode Z is requested only when it is
      // both wanted and supported.
      if (v.$self.FModeZ && v.$self.FModeZSupported)
      {
        v.$self.sendModeRequest(true);
      }
      // The notice is sent over the control channel as UTF-8 after the format fills in the
      // remaining-days count.
      if ((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
      {
        EvalNote = String.format(login$$414$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays());
        v.$self.doControlSend(EvalNote, SBStrUtils.strToUTF8(EvalNote));
      }
      v.$self.FFTPState = 2;
    }
    else
    {
      throw new EElFTPSUnacceptedReplyError("Invalid server reply", ReplyCode);
    }
    // Result is the text of the 220 greeting, not the reply to any later command.
    return Result;
  }

/*
 * Implements FTP-over-TLS client operations: each builds a command string, sends it on the control
 * channel and checks the numeric reply against a set of accepted codes. The main path is receive.
 * The stream overload puts its target in FRecvStream for the length of the call. The range
 * overload then either hands the download to a TElFTPSTransferManager when several concurrent
 * connections are allowed, or runs a single-connection loop that sends REST and RETR, reads the
 * data connection in text or binary mode, reports progress and sends NOOP keep-alives. Fields such
 * as FRecvStream, FTransferManager, FLastGotString and FSSLClosedGracefullyD carry state between
 * these steps, so overlapping receive calls on one instance would share them.
 */

  // Sends a protection command on the control channel; returns false if the server rejects it.
  public static final boolean sendProtectionCmd(
    TSBSimpleFTPSLoginVars frame, String Cmd, short [] AccCodes)
  { 
    
    boolean result = false;
    {
      // Works on a local copy of AccCodes, so the caller's array is not shared with sendCmd.
      short [] localAccCodes;
      localAccCodes = new short [AccCodes != null ? AccCodes.length :   0];
      system.fpc_copy_shallow_array(AccCodes, localAccCodes, 
        -1,  -1);
      AccCodes = localAccCodes;
    }
    result = true;
    try
    { 
      // frame.$self is the client instance of the enclosing login call.
      frame.$self.sendCmd(Cmd, AccCodes);
    }
    catch (EElFTPSUnacceptedReplyError E)
    { 
      // A rejected protection command returns false instead of throwing, so the caller can react;
      // other library errors are rewrapped with their error code kept.
      result = false;
    }
    catch (EObnoRixError E)
    { 
      throw new EElFTPSError(
        "Error occured while enabling SSL/TLS on command channel", 
        E.getErrorCode());
    }
    catch (Exception E)
    { 
      // When defaultExceptionHandler returns false the exception is replaced by a generic
      // EElFTPSError; otherwise the original is rethrown.
      if ( !SBUtils.defaultExceptionHandler(E))
      { 
        throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
      }
      else
        throw  E;
    }
    return result;
  }

  /**
    Creates the specified directory on the remote server.
    The Path parameter is the directory name, that can only contain the new directory name, if is to be
            created in the current directory, or the full path (absolute or relative).
  */
  public final void makeDir(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    // The path goes through quoteParams before being appended; sendCmd checks the reply against
    // MKDAccCodes.
    system.fpc_unicodestr_concat(cmdOut, "MKD ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.MKDAccCodes);
  }

  /**
    Specifies the filesystem structure that a server should use mounting the file
            specified by the Path parameter.
  */
  public final void mountStruct(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    // Same command pattern as makeDir, with SMNT and SMNTAccCodes.
    system.fpc_unicodestr_concat(cmdOut, "SMNT ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.SMNTAccCodes);
  }

  /**
    Receives the specified file from the remote server.
    The operation is performed completely, or until it is cancelled by the user from one of the events.
    The Filename parameter is the filename of the source file to read from.
  */
  public final void receive(String Filename)
  { 
    
    // StartPos and EndPos of 0 mean the whole file: no REST is sent and no range length is set.
    receive(Filename, 0,  0);
  }

  public final void receive(String Filename, TElStream Stream)
  { 
    
    receive(Filename, Stream,  0,  0);
  }

  public final void receive(
    String Filename, long StartPos, long EndPos)
  { 
    
    
    TSBBoolean Cancel = new TSBBoolean();
    String text = "";
    byte [] textBuf = new byte [0];
    byte [] binBuf = new byte [0];
    String Dir = "";
    
    long Total = 0, ToSend = 0, remaining = 0, chunk = 0;
    int AReply = 0;
    long rcv = 0;
    int res = 0;
    boolean BoolRes = false, StreamingMode = false, SSLClosedGracefully = false;
    int ANow = 0, LastKeepAlive = 0, NoopCode = 0;
    try
    { 
      // Streaming mode changes how text lines are handed to doTextDataLine and when the text loop
      // ends.
      StreamingMode = (FOptions & 8) == 8;

      FRecvBufferD = new byte [0];

      if (FConcurrentConnections > 1
        && !FForceSingleConnection)
      { 

        // The current directory is passed to the transfer manager along with the file name.
        Dir = getCurrentDir();

        FTransferManager = 
          new TElFTPSTransferManager(this, Filename, Dir,
            FRecvStream, StartPos, EndPos);
        try
        { 

          FTransferManager.execute();
        }
        finally
        { 

          // freeAndNil runs through a one-element array so the field is reset even if execute
          // throws.
          Object [] freeRef = new Object [1];
          freeRef[0] = FTransferManager;
          SBUtils.freeAndNil(freeRef);
          FTransferManager = (TElFTPSTransferManager) freeRef[0];
        }
      }
      else
      { 

        binBuf = new byte [0];

        prepareTransfer(getTransferType());

        Total = 0;
        // remaining becomes the byte count to read. For StartPos 100 and EndPos 500 it is 400.
        // With EndPos 0 and SIZE reporting 1000 it is 900. With an unknown size it is -1, which
        // marks an unknown length.
        if (StartPos <= 0)
          remaining = 0;
        else
          remaining = StartPos;
        if ((EndPos >= 1) && (EndPos >= remaining))
          remaining = EndPos - remaining;
        else
          { 
          if (FExtSIZESupported && FUseSIZECmd)
            { 
            String cmdText2 = "";
            String[] cmdHolder = new String[1];
            system.fpc_initialize_array_unicodestring(cmdHolder, 0);
            String[] cmdOut = cmdHolder;
            cmdOut[0] = cmdText2;
            system.fpc_unicodestr_concat(cmdOut, "SIZE ", quoteParams(
              Filename));
            res = sendCmd(cmdOut[0], SBSimpleFTPS.SizeAccCodes);
            // 213 is the standard success reply to SIZE.
            if (res == 213)
              { 
              // Skips the first four characters and drops the last two. For a 10-character reply
              // such as "213 1000" plus a line break, 4 characters are taken from position 5,
              // giving "1000".
              text = SBStrUtils.stringSubstring(FLastGotString, 4 +
                 1,  (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
              // Unparsable text yields 0, which is then treated as an unknown size.
              Total = SBStrUtils.strToInt64Def(text, 0);
              }
            }
          if (Total != 0)
            remaining = Total - remaining;
          else
            remaining = - 1;
          }
        // REST is sent only for a positive start offset, and before RETR so the server resumes
        // from that position.
        if (StartPos > 0)
          { 
          String restText = "";
          String[] restHolder = new String[1];
          system.fpc_initialize_array_unicodestring(restHolder, 0);
          String[] restOut = restHolder;
          restOut[0] = restText;
          system.fpc_unicodestr_concat(restOut, "REST ", SBStrUtils.intToStr(StartPos));
          sendCmd(restOut[0], SBSimpleFTPS.RestAccCodes);
          }
        rcv = 0;

        // ToSend keeps the initial length for progress reports; -1 stays -1.
        ToSend = remaining;
        String retrText = "";
        String[] retrHolder = new String[1];
        system.fpc_initialize_array_unicodestring(retrHolder, 0);
        String[] retrOut = retrHolder;
        retrOut[0] = retrText;
        system.fpc_unicodestr_concat(retrOut, "RETR ", quoteParams(Filename));
        // The RETR completion reply is not awaited here; the loop or the finally block collects it
        // with getReply.
        intSendCmd(retrOut[0], SBSimpleFTPS.RetrAccCodes, true, 
          false);

        // In active mode the client listens for the server's data connection only after RETR.
        if ( !getPassiveMode())
          listenData();

        AReply = 0;
        LastKeepAlive = (int)SBUtils.getTickCount();

        try
        { 
          while (true)
            {
            short transferType = getTransferType();
            // Transfer type 0 takes the text branch; every other value reads binary chunks.
            if ((transferType >= 0) && (transferType == 0))
              { 

                String[] textRef = new String[1];
                system.fpc_initialize_array_unicodestring(textRef, 0);
                String[] textOut = textRef;
                textOut[0] = text;
                byte[][] dataRef = new byte[1][];
                system.fpc_initialize_array_dynarr(dataRef, 0);
                byte[][] dataOut = dataRef;
                dataOut[0] = textBuf;
                // Text and bytes come back through one-element arrays. A true result means a full
                // line, so a newline is appended; false ends the loop outside streaming mode.
                boolean dataText = getDataText(textOut, dataOut);
                text = textOut[0];
                textBuf = dataOut[0];
                BoolRes = dataText;

                if (FRecvStream != null)
                { 
                  if ((text == null ? 0 : text.length()) > 0)
                    FRecvStream.write(textBuf, 0, textBuf != null ?   textBuf.length : 0);
                  if (BoolRes == true)
                    FRecvStream.write(FLocalNewLineConvention, 0, FLocalNewLineConvention != null ?   FLocalNewLineConvention.length : 0);
                }

                // doTextDataLine is skipped in streaming mode and for a false result that carries
                // no bytes.
                if (StreamingMode
                  || ( !BoolRes
                    && ( (textBuf != null ?   textBuf.length : 0) <= 0)))
                  { 
                  }
                else
                  { 
                  doTextDataLine(text, textBuf);
                  }

                // Cancel is cleared before every doProgress call, so a handler must set it again
                // to stop.
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                if (remaining != - 1)
                  doProgress(ToSend, (ToSend - remaining), Cancel);
                else
                  { 
                  // remaining is -1 only when Total is 0, so progress here is the running byte
                  // count rcv.
                  rcv = rcv + (textBuf != null ?   textBuf.length : 0);
                  doProgress(Total, rcv, Cancel);
                  }
                if (TSBBoolean.assign(Cancel))
                  throw new EElOperationCancelledError(
                    "Synchronous operation has been cancelled");
                if ( !BoolRes)
                  { 
                  // In streaming mode only a false result with empty text ends the loop; outside
                  // it, any false result ends it after a final progress report of ToSend of
                  // ToSend.
                  if (StreamingMode
                    && ( (text == null ? 0 : text.length()) == 0))
                    { 
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    doProgress(ToSend, ToSend, Cancel);
                    break;
                    }
                  else
                    {
                    if ( !StreamingMode)
                      { 
                      TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                      doProgress(ToSend, ToSend, Cancel);
                      break;
                      }
                    }
                  }

              }
            else
              { 
              // Requests at most the bytes left. For buffer size 8192 and remaining 3000 the chunk
              // is 3000; for remaining -1 it is 8192.
              if ((remaining >= 0) && (remaining <= FFTPBufferSize))
                chunk = remaining;
              else
                chunk = FFTPBufferSize;

              byte[][] binRef = new byte[1][];
              system.fpc_initialize_array_dynarr(binRef, 0);
              byte[][] binOut = binRef;
              binOut[0] = binBuf;
              boolean dataBinary = getDataBinary((int)chunk,
                binOut);
              binBuf = binOut[0];
              // A false result from getDataBinary ends the loop after reporting completion.
              if ( !dataBinary)
                { 
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                doProgress(ToSend, ToSend, Cancel);
                break;
                }
              if (FRecvStream != null)
                FRecvStream.write(binBuf, 0, binBuf != null ?   binBuf.length : 0);
              
              doBinaryData(binBuf);
              
              TSBBoolean.assign(false).fpcDeepCopy(Cancel);
              if (remaining != - 1)
                doProgress(ToSend, (ToSend - remaining), Cancel);
              else
                { 
                rcv = rcv + (binBuf != null ?   binBuf.length : 0);
                doProgress(Total, rcv, Cancel);
                }
              if (TSBBoolean.assign(Cancel))
                throw new EElOperationCancelledError(
                  "Synchronous operation has been cancelled");
              // Only a positive count is decreased, so the -1 marker is kept for unknown lengths.
              if (remaining > 0)
                remaining = remaining - (binBuf != null ?   binBuf.length : 0);
              }

            // The control channel is polled each pass until a reply arrives; that reply is kept
            // and checked against TransAccCodes.
            if (AReply == 0)
              AReply = getReply(false);
            if ( (AReply != 0) && ( !checkReply((short)
              AReply, SBSimpleFTPS.TransAccCodes)))
              { 
              throw new EElFTPSUnacceptedReplyError(
                "Unaccepted server reply", AReply);
              }

            // Keeps the control channel alive with NOOP during long transfers
            if ((FTransferKeepAliveInterval > 0) && (AReply == 0) 
               && (remaining != 0))
              { 
              ANow = (int)SBUtils.getTickCount();
              // XOR with the sign bit on both sides makes the signed comparison behave as an
              // unsigned 32-bit one, so large tick differences still compare correctly.
              if ((FTransferKeepAliveInterval ^ 0x80000000) <  (SBUtils.tickDiff(LastKeepAlive, 
                ANow) ^ 0x80000000))
                { 

                short[] intermediate = new short [0];
                short[] intermediateCopy = intermediate;
                // A reply other than 200 is taken as the transfer reply, and a further reply is
                // then read and checked against OKAccCodes.
                NoopCode = intSendCmd("NOOP", 
                  SBSimpleFTPS.AnyAccCodes, intermediate, false, false);
                if (NoopCode != 200)
                  { 
                  AReply = NoopCode;

                  NoopCode = getReply( true);
                  checkReply((short)
                    NoopCode, SBSimpleFTPS.OKAccCodes);
                  }
                // The timer restarts only after a NOOP was actually sent.
                LastKeepAlive = ANow;
                }
              }
            }
        }
        finally
        { 

          finalizeZLib();

          // The graceful-close flag is read before closeDataConnection runs.
          SSLClosedGracefully = TSBBoolean.assign(FSSLClosedGracefullyD);

          try
          { 

            closeDataConnection();
          }
          catch (Exception E)
          { 
            // Errors from closing the data connection are dropped unless defaultExceptionHandler
            // returns true.
            if (SBUtils.defaultExceptionHandler(E))
              throw  E;
          }
          // Waits for the transfer reply if the loop did not get it.
          if (AReply == 0)
            try
            { 

              AReply = getReply(true);
            }
            catch (EElFTPSError E)
              { 
              // A zero error code after a graceful TLS close is reported with the message that the
              // transfer succeeded, under error code 114689.
              if ( E.getErrorCode() == 0
                &&  SSLClosedGracefully)
                { 

                throw new EElFTPSError("Server stopped responding on control channel (transfer succeeded)", 
                  SBSimpleFTPS.SB_FTPS_ERROR_CONTROL_CHANNEL_HANGUP);
                }
              else
                throw E;
              }
            catch (Exception E)
              { 
              throw E;
              }
        }

        // The final reply is checked here when the length was unknown or bytes are still
        // outstanding.
        if ((ToSend == - 1) || (remaining > 0))
          { 

          if ( !checkReply((short)AReply, SBSimpleFTPS.TransAccCodes))
            { 
            throw new EElFTPSUnacceptedReplyError(
              "Unaccepted server reply", AReply);
            }
          }
      }
    }
    finally
    { 
      // Buffers and text are released on every path, including cancellation and errors.
      byte[][] releasingRef = new byte[1][];
      system.fpc_initialize_array_dynarr(releasingRef, 0);
      byte[][] releasingOut = releasingRef;
      releasingOut[0] = textBuf;
      SBUtils.releaseArray(releasingOut);
      textBuf = releasingOut[0];
      byte[][] binRef2 = new byte[1][];
      system.fpc_initialize_array_dynarr(binRef2, 0);
      byte[][] binOut2 = binRef2;
      binOut2[0] = binBuf;
      SBUtils.releaseArray(binOut2);
      binBuf = binOut2[0];
      String[] textHolder = new String[1];
      system.fpc_initialize_array_unicodestring(textHolder, 0);
      String[] textHolderOut = textHolder;
      textHolderOut[0] = text;
      SBUtils.releaseString(textHolderOut);
      text = textHolderOut[0];
    }
  }

  /**
    Receives the specified file from the remote server.
    The operation is performed completely, or until it is cancelled by the user from one of the events.
    The Filename parameter is the filename of the source file to read from.
  */
  public final void receive(
    String Filename, TElStream Stream, long StartPos, long EndPos)
  { 
    
    // The stream is cleared in finally, so a later receive without a stream does not write into
    // it.
    FRecvStream = Stream;
    try
    { 

      receive(Filename, StartPos, EndPos);
    }
    finally
    { 
      FRecvStream = null;
    }
  }

  /**
    Reinitializes the connection.
    Starts a new FTP session, after terminating the current one.
  */
  public final void reinitialize()
  { 
    
    int AReply = 0;
    // A 120 reply means the server asks the client to wait; the follow-up reply must then be 220.
    if (sendCmd("REIN", SBSimpleFTPS.ReinAccCodes) == 
      120)
      { 

      AReply = getReply( true);
      if (AReply != 220)
        { 
        throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", 
          AReply);
        }
      }
  }

  /**
    Removes the specified directory from the remote server.
    The Path parameter is the directory name, that can only contain the new directory name, if it is to be removed in the current directory, or the full path (absolute or relative).
  */
  public final void removeDir(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    system.fpc_unicodestr_concat(cmdOut, "RMD ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.RMDAccCodes);
  }

  /**
    Renames the specified file on the remote server.
    The SourceFile parameter specifies the file to rename, the DestFile parameter specifies the new name of the file.
  */
  public final void rename(String SourceFile, String DestFile)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    system.fpc_unicodestr_concat(cmdOut, "RNFR ", quoteParams(
      SourceFile));
    // If sendCmd throws for RNFR, RNTO is never sent.
    sendCmd(cmdOut[0], SBSimpleFTPS.RNFRAccCodes);
    String cmdText2 = "";
    String[] cmdHolder2 = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder2, 0);
    String[] cmdOut2 = cmdHolder2;
    cmdOut2[0] = cmdText2;
    system.fpc_unicodestr_concat(cmdOut2, "RNTO ", quoteParams(
      DestFile));
    sendCmd(cmdOut2[0], SBSimpleFTPS.RNTOAccCodes);
  }

  /**
    Renegotiates the cipher suite during an SSL session.
  */
  public final void renegotiateCiphers()
  { 
    
    // Delegates to the TLS client that carries the control channel.
    FClient.renegotiateCiphers();
  }

  /**
    Sends the FTP command to the server and returns the server response code.
  */
  public final short sendCmd(String Command, short [] AcceptCodes)
  { 
    
    // An empty intermediate code list is passed, so no intermediate reply codes are listed as
    // accepted.
    short[] intermediate = new short [0];
    short[] intermediateCopy = intermediate;
    short result = intSendCmd(Command, AcceptCodes, intermediate, 
      false, false);
    return result;
  }

  /**
    Sends the FTP command to the server and returns the server response code.
  */
  public final short sendCmd(
    String Command, short [] AcceptCodes, short [] IntermediateAcceptCodes)
  { 
    
    short result = intSendCmd(Command, AcceptCodes, 
      IntermediateAcceptCodes, false, false);
    return result;
  }

/*
 * Uploads and downloads files over an FTP control connection plus a separate data connection. The
 * main send method builds the store command (REST, STOR, APPE or STOU), sets the stream range and
 * opens the data channel. It then streams the data in buffer-sized chunks while polling for the
 * server's transfer reply, reporting progress and sending NOOP keep-alives. Last, it closes the
 * data channel and checks the final reply. The file, stream and multi-file methods mostly forward
 * to each other, filling in overwrite mode, RestartFrom -1 or the fcmCopy copy mode as defaults.
 */

/**
 * The fields here are read by send on every call, so changing them mid-transfer affects only later
 * calls.
 */

/*!
  Initiates the data transfer from the stream.

  \param Stream Stream object which contains the data.
  \param FileName The name of the remote file. If empty, STOU is used.
  \param StartPos Initial stream position
  \param EndPos Final stream position, -1 means unlimited (until the end of stream).
  \param Append Specifies whether the data should be appended to the file or overwrite it.
  \param RestartFrom Offset sent with REST before the transfer, if positive.
*/

	public final void send( TElStream Stream, String FileName, long StartPos, long EndPos, boolean Append, long RestartFrom)
	{
			TSBBoolean Cancel = new TSBBoolean();
			String Command = "";
			byte[] Data = new byte[0];
			long ToSend = 0L;
			long TotalSize = 0L;
			long Num = 0L;
			long TransS = 0L;
			int Reply = 0;
			long Size = 0L;
			int Stamp = 0;
			int KeepAliveStamp = 0;
			int NoopCode = 0;

			if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) SBSimpleFTPS.tickCounter();
		try
		{
			// REST is sent only for a positive offset, so the -1 and 0 passed by the other
			// overloads skip it.
			if (RestartFrom > 0L)
			{
				String s = "";
				String[] cmdHolder1 = new String[1];
				system.fpc_initialize_array_unicodestring(cmdHolder1,0);
				String[] cmdRef1 = cmdHolder1;
				cmdRef1[0] = s;
				system.fpc_unicodestr_concat(cmdRef1,"REST ",SBStrUtils.intToStr(RestartFrom));
				sendCmd(cmdRef1[0],SBSimpleFTPS.RestAccCodes);
			}
			// With no remote name the server picks one via STOU, and Append is ignored.
			if (!SBStrUtils.stringIsEmpty(FileName))
			{
					if (!Append)
				{
					String[] cmdHolder2 = new String[1];
					system.fpc_initialize_array_unicodestring(cmdHolder2,0);
					String[] cmdRef2 = cmdHolder2;
					cmdRef2[0] = Command;
					system.fpc_unicodestr_concat(cmdRef2,"STOR ",quoteParams(FileName));
					Command = cmdRef2[0];
				}
				else
				{
					String[] cmdHolder3 = new String[1];
					system.fpc_initialize_array_unicodestring(cmdHolder3,0);
					String[] cmdRef3 = cmdHolder3;
					cmdRef3[0] = Command;
					system.fpc_unicodestr_concat(cmdRef3,"APPE ",quoteParams(FileName));
					Command = cmdRef3[0];
				}
			}
			else
			{
				Command = "STOU";
			}


			//prepare to upload: learn the offset and file size
			if (StartPos < 1L) StartPos = 0L;
			try
			{
				// Size is the whole stream length, not the bytes left after StartPos; the range
				// math below depends on that.
				Stream.setPosition(StartPos);
				Size = Stream.getLength();
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{
					// A length that cannot be read is marked as -1, which later means "send until
					// read returns 0".
					Size = -1;
				}
			}

			// Invalid, past-the-end or zero EndPos is clamped to the last byte. Example: Size
			// 1000, StartPos 100, EndPos -1 gives EndPos 999 and TotalSize 900.
			if (Size >= 0 && (EndPos < StartPos || EndPos > Size || EndPos == 0)) EndPos = Size - 1L; else if (Size == -1 && EndPos >= 0 && EndPos < StartPos) EndPos = -1L;


			prepareTransfer(getTransferType());
			{
				// ToSend and TotalSize of -1 mark an unbounded upload; otherwise ToSend holds the
				// fixed total and TotalSize counts down what is left.
				if (EndPos < 0)
			{
				ToSend = -1L;
				TotalSize = ToSend;
			}
			else
			{
				TotalSize = EndPos - StartPos + 1L;
				ToSend = TotalSize;
			}

			if ((FOptions&16) == 16 && ToSend > 0) allocate((int)ToSend);

			// In active mode the data connection is accepted only after the store command has been
			// sent.
			intSendCmd(Command,SBSimpleFTPS.RetrAccCodes,true,true);
			if (!getPassiveMode()) listenData();
			// Reply 0 means the server has not yet answered the transfer; every later reply check
			// is keyed on this.
			Reply = 0;

			KeepAliveStamp = (int)SBUtils.getTickCount();

			try
			{
				for (;;)
				{
				if (ToSend < 0L)
				{
						// Unbounded mode always asks for a full buffer and relies on a zero-byte
						// read to stop.
						Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
																																																	Num = FFTPBufferSize;
				}
				else
				{
					if (TotalSize <= 0L) break;
					// Clamps the final chunk so no bytes past EndPos are read.
					if (FFTPBufferSize >= TotalSize) Num = TotalSize; else Num = FFTPBufferSize;
						Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[(int)Num], false, true);
				}
					try
					{
						TransS = Stream.read(Data,0,(int)Num);
					}
					catch (java.lang.Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
						{
							throw e;
						}
						else
						{
							TransS = 0;
						}

					}
				// A zero read ends the loop, whether the stream is exhausted or a read error was
				// swallowed above.
				if (TransS == 0) break;
				if (Num > TransS)
				{
					// Trims the buffer to the bytes actually read so stale bytes are not sent.
					Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[(int)TransS], false, true);
				}



				sendDataBinary(Data);
				if (Reply == 0)
				{
					// The first reply that arrives mid-transfer is checked at once and kept, so an
					// early rejection stops the upload.
					Reply = getReply(false);
					if (Reply != 0 && !checkReply((short)Reply,SBSimpleFTPS.TransAccCodes)) throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", Reply);
				}

				TSBBoolean.assign( false).fpcDeepCopy( Cancel);
				// Progress is reported before TotalSize is reduced, so it lags one chunk. For
				// ToSend 1000 and buffer 400 it reports 0, 400 and 800, then 1000 after the loop.
				// Unbounded uploads always report -1 and 0.
				doProgress( ToSend, ToSend - TotalSize, Cancel);
				if (TSBBoolean.assign( Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
				// Unbounded uploads leave TotalSize at -1, so the keep-alive check below keeps
				// firing for them.
				if (ToSend >= 0) TotalSize -= TransS;

				if (FTransferKeepAliveInterval > 0) if (Reply == 0 && TotalSize != 0L)
				{
					Stamp = (int)SBUtils.getTickCount();
					// unsigned comparison of the keep-alive interval with the elapsed ticks
					if (Integer.compareUnsigned(FTransferKeepAliveInterval, SBUtils.tickDiff(KeepAliveStamp, Stamp)) < 0)
					{
						// Keep connection alive by the NOOP command
						NoopCode = intSendCmd("NOOP",SBSimpleFTPS.AnyAccCodes, false, false);
						// A code other than 200 is taken as the transfer reply, and the NOOP
						// answer is then read separately and checked against the OK codes.
						if (NoopCode != 200)
						{
							Reply = NoopCode;
							NoopCode = getReply(true);
							checkReply((short)NoopCode,SBSimpleFTPS.OKAccCodes);
						}

						// The stamp is reset only after a NOOP was sent, so elapsed time keeps
						// building between sends.
						KeepAliveStamp = Stamp;
					}
				}
				}
			TSBBoolean.assign( false).fpcDeepCopy( Cancel);
			doProgress( ToSend, ToSend, Cancel);
			}
			finally
			{
				// Cleanup runs even on cancellation or errors, and the data channel is closed
				// before the final reply is awaited.
				finalizeZLib();
				try
				{
					closeDataConnection();
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}

				}
				// If no reply came during the transfer, this call waits for it, since the server
				// usually answers only after the data channel closes.
				if (Reply == 0) Reply = getReply(true);

			}

			if (!checkReply((short)Reply,SBSimpleFTPS.TransAccCodes)) throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", Reply);
			}
		}
		finally
		{
			// Buffer and command string are released through SBUtils on every exit path, including
			// exceptions.
			byte[][] dataHolder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(dataHolder2,0);
			byte[][] dataRef2 = dataHolder2;
			dataRef2[0] = Data;
			SBUtils.releaseArray( dataRef2);
			Data = dataRef2[0];
			String[] cmdHolder4 = new String[1];
			system.fpc_initialize_array_unicodestring(cmdHolder4,0);
			String[] cmdRef4 = cmdHolder4;
			cmdRef4[0] = Command;
			SBUtils.releaseString( cmdRef4);
			Command = cmdRef4[0];
		}



	}
/**
 * Sends the stream from RestartFrom to its end using APPE, and also issues REST when RestartFrom
 * is positive; an unreadable length makes the upload unbounded.
 */
public final void send( TElStream Stream, String FileName, long RestartFrom)
	{

			long EndPos = 0L;
			try
			{
				EndPos = Stream.getLength() - 1L;
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{

					EndPos = -1L;
				}
			}


			send( Stream, FileName, RestartFrom, EndPos, true, RestartFrom);

	}

/**
 * Sends the whole stream with STOR and no REST.
 */
public final void send( TElStream Stream, String FileName)
	{

			long EndPos = 0L;
			try
			{
				EndPos = Stream.getLength() - 1L;
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{

					EndPos = -1L;
				}
			}


			send( Stream, FileName, 0L, EndPos, false, 0L);

	}

/**
 * The shorter file overloads default to overwrite mode and RestartFrom -1, which means no explicit
 * offset.
 */
public final void downloadFile( String RemoteFileName, String LocalFileName)
	{

			downloadFile( RemoteFileName, LocalFileName,  TSBFileTransferMode.ftmOverwrite, -1L);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName)
	{

			uploadFile( LocalFileName, RemoteFileName,  TSBFileTransferMode.ftmOverwrite, -1L);
	}

public final void downloadFile( String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode)
	{

			downloadFile( RemoteFileName, LocalFileName, Mode, -1L);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode)
	{

			uploadFile( LocalFileName, RemoteFileName, Mode, -1L);
	}

public final void downloadFile( String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalDownloadFile( RemoteFileName, LocalFileName, Mode, RestartFrom, false);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalUploadFile( LocalFileName, RemoteFileName, Mode, RestartFrom, false);
	}

	public final void downloadStream( String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom)
	{

				long Offset = 0L;
				long FileSize = 0L;
				boolean GotFileSize = false;
				boolean DoDownload = false;

				Offset = 0L;
				GotFileSize = false;


				try
				{
					// A failed size query is tolerated, so resume mode then downloads without
					// comparing sizes.
					FileSize = getFileSize( RemoteFileName);
					GotFileSize = true;
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					else
					{
						FileSize = -1;
					}

				}
				DoDownload = true;
				// Ordinals 0, 1 and any unknown value download from offset 0 at the stream's
				// current position.
				switch (Mode.fpcOrdinal())
				{
					default:
					case 0:
					case 1:
					{
					}
						break;

					case 2:
					{
						// Ordinal 2 appends the received data after the existing local content.
						LocalStream.seek(0,  TSBSeekOrigin.soFromEnd);
					}
					break;

					case 3:
					{
							// Ordinal 3 resumes: -1 takes the local length as the offset, so a
							// 500-byte local stream with an 800-byte remote file downloads from
							// 500.
							if (RestartFrom == -1) Offset = LocalStream.getLength(); else Offset = RestartFrom;

							// checking if offset is equal to or less than size of the local file
							if (LocalStream.getLength() < Offset) throw new EElFTPSError("Resume offset is too large", 0x1C803);


							if (RestartFrom == -1) LocalStream.seek(0, ObnoRix.Base.TSBSeekOrigin.soFromEnd); else LocalStream.seek(RestartFrom,  TSBSeekOrigin.soFromBeginning);



							// skip the transfer if the remote file is not larger than the offset
							if (!GotFileSize)
							{
									DoDownload = true;
								}
								else
								{
									// When the remote file is no larger than the offset (remote
									// 500, offset 500) nothing is transferred.
									if (FileSize <= Offset)
									{
										DoDownload = false;


									}
									else
									{
										DoDownload = true;


									}
								}




							}

				}

				// Offset stays 0 except in resume mode, and -1 is passed as the end position.
				if (DoDownload) receive( RemoteFileName, LocalStream, Offset, -1L);


	}

public final void uploadStream( TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalUploadStream( LocalStream, RemoteFileName, Mode, RestartFrom, false);
	}

public final void downloadFiles( String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			downloadFiles( RemotePath, RemoteMask, LocalPath, Mode,  TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

/**
 * A cancellation raised by the recursive walk is swallowed, so cancelling a batch returns
 * normally. Any other exception is rethrown.
 */
public final void downloadFiles( String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			try 
{

				recursiveDownloadFiles( RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
			}
			 catch (EElFTPInternalMultipleFileOperationCancellationException e)
{
		// do nothing, user cancelled download
			} catch (java.lang.Exception e) {throw e;}
	}

/**
 * The same fcmCopy default is used as for downloadFiles.
 */
public final void uploadFiles( String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			uploadFiles( LocalPath, LocalMask, RemotePath, Mode,  TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

/*
 * Uploads a local directory tree to an FTPS server, reading, enumerating and deleting local files
 * through the client's current file-system adapter. uploadFiles first lists every local entry
 * under LocalPath that matches the mask, then creates remote directories, keeping only non-empty
 * ones unless empty directories are to be copied, and then uploads each file. Per-item callbacks
 * can skip or cancel at any step. Case conversion changes only the remote names, while local paths
 * keep their original spelling. Depending on the copy mode, sources are deleted after they
 * succeed, and depending on the error-handling mode, the last recorded failure may be raised at
 * the end.
 */

    /**
     * CopyMode ordinal 1 deletes each source right after it uploads, 2 defers deletion until every
     * file is done, and any other value keeps the sources. CaseConversion ordinal 1 lowercases the
     * remote names, 2 uppercases them, and anything else leaves them unchanged. Error handling
     * ordinal 1 rethrows the first failure, and ordinal 2 never raises at the end.
     */
    public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
    {
        // nestedVars carries the adapter into the subtree-matching helpers called when a directory
        // is skipped.
        TSBSimpleFTPSUploadFilesVars nestedVars = new TSBSimpleFTPSUploadFilesVars();
        String RemoteName = "";
        String LocalName = "";
        String OrigLocalName = "";
        TSBBoolean Skip = new TSBBoolean();
        TSBBoolean Cancel = new TSBBoolean();
        int index = 0;
        TElStringList WorkList = null;
        TElStringList ToDeleteList = null;
        TElStringList DirList = null;
        TElStringList NonEmptyDirList = null;
        boolean ErrorHappened = false;
        String LastErrMsg = SBStrUtils.EmptyString;
        int LastErrCode = 0;
        boolean LastOpFailed = false;
        int errcode = 0;
        int entryIndex = 0;
        nestedVars.hiddenFSAdapter = null;
        // The adapter is read once, so the whole call uses the same path separators and local file
        // access.
        nestedVars.FSAdapter = currentFSAdapter();
        ErrorHappened = false;
        LastErrCode = 0;
        LastErrMsg = SBStrUtils.EmptyString;
        TElVFSEntryInformationList EntryInfos = new TElVFSEntryInformationList();
        // in copy mode 2 the local files are deleted only after all uploads are done
        if (CopyMode.fpcOrdinal() != 2)
            ToDeleteList = null;
        else
            ToDeleteList = new TElStringList();
        try
        {
            FCreatedPaths = new TElStringList();
            DirList = new TElStringList();
            NonEmptyDirList = new TElStringList();
            try
            {
                // A nonzero code is raised inside the inner try, so EntryInfos is still released
                // when enumeration fails.
                errcode = nestedVars.FSAdapter.enumDirectoryEntries(LocalPath, LocalMask, Recursive, EntryInfos);
                try
                {
                    if (errcode != 0)
                        SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalPath);
                    for (index=0;
                    index<=(EntryInfos.getCount()-1);
                    index++)
                    {
                        if (EntryInfos.getItem(index).getFileType().fpcOrdinal() == 2)
                        {
                            LocalName = EntryInfos.getItem(index).getFullName();
                            // A trailing separator is added so that the prefix test below cannot
                            // confuse siblings: directory "a" becomes "a/", which matches
                            // "a/x.txt" but not "ab/x.txt".
                            if ((!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()))) && (!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator2()))))
                                LocalName = LocalName + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator());
                            DirList.add(LocalName);
                        }
                    }
                    if (!getCopyEmptyDirs())
                    {
                        for (index=0;
                        index<=(DirList.getCount()-1);
                        index++)
                        {
                            for (entryIndex=0;
                            entryIndex<=(EntryInfos.getCount()-1);
                            entryIndex++)
                            {
                                // stringIndexOf is 1-based here, so a result of 1 means the entry
                                // name starts with the directory path. Nested subdirectories also
                                // count, so a directory that holds only empty subdirectories is
                                // kept.
                                if (SBStrUtils.stringIndexOf(EntryInfos.getItem(entryIndex).getFullName(), DirList.getString(index)) == 1)
                                {
                                    NonEmptyDirList.add(DirList.getString(index));
                                    break;
                                }
                            }
                        }
                    }
                    // WorkList refers to one of the two lists rather than a copy, so removing
                    // entries from it after a skip changes that list.
                    if (!FCopyEmptyDirs)
                        WorkList = NonEmptyDirList;
                    else
                        WorkList = DirList;
                    for (index=0;
                    index<=(WorkList.getCount()-1);
                    index++)
                    {
                        OrigLocalName = WorkList.getString(index);
                        switch (CaseConversion.fpcOrdinal())
                        {
                            case 1:
                            {
                                LocalName = SBStrUtils.lowerCase(OrigLocalName);
                                break;
                            }
                            case 2:
                            {
                                LocalName = SBStrUtils.upperCase(OrigLocalName);
                                break;
                            }
                            default:
                            {
                                LocalName = OrigLocalName;
                                break;
                            }
                        }
                        // Only one "/" is inserted between RemotePath and the name, e.g. "/pub" or
                        // "/pub/" with "docs" both give "/pub/docs".
                        if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
                        {
                            RemoteName = RemotePath + "/" + LocalName;
                        }
                        else
                            RemoteName = RemotePath + LocalName;
                        // Local separators are turned into "/" for the server, e.g. with '\' as
                        // the separator, "/pub/docs\a.txt" becomes "/pub/docs/a.txt".
                        if (nestedVars.FSAdapter.getPathSeparator() != '/')
                            RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
                        // Skip and Cancel are reset before every directory, because the creation
                        // callback may leave them set from the previous one.
                        TSBBoolean.assign(false).fpcDeepCopy(Skip);
                        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                        if (!directoryExists(RemoteName))
                            conditionallyCreateRemoteDirectory(RemoteName, Skip, Cancel);
                        // Returning here runs the finally blocks, which free the lists, but the
                        // deferred deletions for copy mode 2 are not performed.
                        if (TSBBoolean.assign(Cancel))
                            return;
                        if (TSBBoolean.assign(Skip))
                        {
                            // a skipped directory drops its whole subtree
                            entryIndex = 0;
                            while (entryIndex < EntryInfos.getCount())
                            {
                                if (elementBelongsToSubtree(nestedVars, EntryInfos.getItem(entryIndex), OrigLocalName))
                                    EntryInfos.remove(entryIndex);
                                else
                                    entryIndex++;
                            }
                            // Only directories after the current position are pruned; earlier ones
                            // have already been created.
                            entryIndex = index + 1;
                            while (entryIndex < WorkList.getCount())
                            {
                                if (directoryElementBelongsToSubtree(nestedVars, WorkList.getString(entryIndex), OrigLocalName))
                                    WorkList.removeAt(entryIndex);
                                else
                                    entryIndex++;
                            }
                        }
                    }
                    for (index=0;
                    index<=(EntryInfos.getCount()-1);
                    index++)
                    {
                        // Every entry not of the directory type is uploaded, including entries
                        // under directories the user chose to create.
                        if (EntryInfos.getItem(index).getFileType().fpcOrdinal() != 2)
                        {
                            OrigLocalName = EntryInfos.getItem(index).getFullName();
                            switch (CaseConversion.fpcOrdinal())
                            {
                                case 1:
                                {
                                    LocalName = SBStrUtils.stringToLower(OrigLocalName);
                                    break;
                                }
                                case 2:
                                {
                                    LocalName = SBStrUtils.stringToUpper(OrigLocalName);
                                    break;
                                }
                                default:
                                {
                                    LocalName = OrigLocalName;
                                    break;
                                }
                            }
                            if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
                            {
                                RemoteName = RemotePath + "/" + LocalName;
                            }
                            else
                                RemoteName = RemotePath + LocalName;
                            if (nestedVars.FSAdapter.getPathSeparator() != '/')
                                RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
                            try
                            {
                                TSBBoolean.assign(false).fpcDeepCopy(Skip);
                                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                                // The pre-upload callback runs before any transfer and can veto
                                // this file through Skip or stop the whole batch through Cancel.
                                doFileOperation(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, Skip, Cancel);
                                if (TSBBoolean.assign(Cancel))
                                    return;
                                // Continues when Skip is true; the finally block below still runs
                                // for the skipped file.
                                if (!(TSBBoolean.not(Skip)))
                                    continue;
                                LastOpFailed = false;
                                try
                                {
                                    // The source path is LocalPath plus the separator plus the
                                    // entry's name, so entry names are used relative to LocalPath.
                                    internalUploadFile(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, RemoteName, Mode, (long)(-1), true);
                                }
                                catch (EElFTPInternalMultipleFileOperationCancellationException e)
                                {
                                    // This cancellation exception ends the whole batch quietly,
                                    // without a result callback or a final error.
                                    return;
                                }
                                catch (Exception e)
                                {
                                    // Exceptions claimed by the default handler, or any failure
                                    // when error handling is ordinal 1, propagate at once. That
                                    // also skips the deferred deletions and the final error check.
                                    if (SBUtils.defaultExceptionHandler(e))
                                        throw e;
                                    if (getOperationErrorHandling().fpcOrdinal() == 1)
                                        throw e;
                                    // Otherwise the failure is recorded and the loop moves on;
                                    // only the most recent message and code survive for the final
                                    // error. Non-ObnoRix exceptions get code -1.
                                    LastOpFailed = true;
                                    ErrorHappened = true;
                                    LastErrMsg = e.getMessage();
                                    if (!(e instanceof EObnoRixError))
                                        LastErrCode = -1;
                                    else
                                        LastErrCode = ((EObnoRixError) e).getErrorCode();
                                }
                                // Cancel is cleared so that only the result callback can set it
                                // for this file.
                                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                                if (FOpCriteriaNotMet)
                                {
                                    // This marks the file as failed for deletion and reporting,
                                    // but it does not set ErrorHappened, so it alone never raises
                                    // at the end.
                                    LastOpFailed = true;
                                    LastErrCode = 116740;
                                }
                                // Sources are deleted only after a successful upload, so a failed
                                // file always stays on disk.
                                if (!LastOpFailed)
                                {
                                    switch (CopyMode.fpcOrdinal())
                                    {
                                        case 1:
                                        {
                                            nestedVars.FSAdapter.fileDelete(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName);
                                            break;
                                        }
                                        case 2:
                                        {
                                            ToDeleteList.add(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName);
                                            break;
                                        }
                                        default:
                                    }
                                }
                                // The result callback reports code 0 with an empty message on
                                // success, or the recorded code and message on failure, and it may
                                // cancel the remaining files.
                                if (!LastOpFailed)
                                    doFileOperationResult(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, 0, "", Cancel);
                                else
                                    doFileOperationResult(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, LastErrCode, LastErrMsg, Cancel);
                                if (TSBBoolean.assign(Cancel))
                                    return;
                            }
                            finally
                            {
                                // Runs for every file, whether it was uploaded, skipped, failed or
                                // cancelled. Each string goes through a one-element array so
                                // releaseString can replace it, and the result is written back.
                                String[] LocalNameRef = new String[] { LocalName };
                                SBUtils.releaseString(LocalNameRef);
                                LocalName = LocalNameRef[0];
                                String[] RemoteNameRef = new String[] { RemoteName };
                                SBUtils.releaseString(RemoteNameRef);
                                RemoteName = RemoteNameRef[0];
                                String[] OrigLocalNameRef = new String[] { OrigLocalName };
                                SBUtils.releaseString(OrigLocalNameRef);
                                OrigLocalName = OrigLocalNameRef[0];
                            }
                        }
                    }
                }
                finally
                {
                    // The one-element array lets freeAndNil replace the reference; EntryInfos is
                    // freed before the deferred deletions begin.
                    Object[] EntryInfosRef = new Object[] { EntryInfos };
                    SBUtils.freeAndNil(EntryInfosRef);
                    EntryInfos = (TElVFSEntryInformationList) EntryInfosRef[0];
                }
                // Deferred deletions happen only when the loop finished without cancellation or an
                // exception.
                if (CopyMode.fpcOrdinal() == 2)
                {
                    for (index=0;
                    index<=(ToDeleteList.getCount()-1);
                    index++)
                    {
                        nestedVars.FSAdapter.fileDelete(ToDeleteList.getString(index));
                    }
                }
                // With error handling other than ordinal 2, a single EElFTPSError carrying the
                // last failure is raised after all files have been tried and deferred deletions
                // have run.
                if (ErrorHappened)
                {
                    if (getOperationErrorHandling().fpcOrdinal() != 2)
                        throw new EElFTPSError(LastErrMsg, LastErrCode);
                }
            }
            finally
            {
                // These lists belong to this call and are released even when enumeration, a
                // callback or an upload throws.
                Object[] CreatedPathsRef = new Object[] { FCreatedPaths };
                SBUtils.freeAndNil(CreatedPathsRef);
                FCreatedPaths = (TElStringList) CreatedPathsRef[0];
                Object[] DirListRef = new Object[] { DirList };
                SBUtils.freeAndNil(DirListRef);
                DirList = (TElStringList) DirListRef[0];
                Object[] NonEmptyDirListRef = new Object[] { NonEmptyDirList };
                SBUtils.freeAndNil(NonEmptyDirListRef);
                NonEmptyDirList = (TElStringList) NonEmptyDirListRef[0];
            }
        }
        finally
        {
            // ToDeleteList exists only in copy mode 2, so it is freed only in that mode.
            if (CopyMode.fpcOrdinal() == 2)
            {
                Object[] ToDeleteListRef = new Object[] { ToDeleteList };
                SBUtils.freeAndNil(ToDeleteListRef);
                ToDeleteList = (TElStringList) ToDeleteListRef[0];
            }
        }
    }

/*
 * Deletes files on an FTPS server, either by walking a remote directory and matching names against
 * a mask, or from a list of names the caller gives. Before each deletion doFileOperation is called
 * and may skip that item or cancel the whole run. After each deletion doFileOperationResult
 * receives the outcome and may also cancel. Failures follow getOperationErrorHandling: one mode
 * rethrows at once, and the others keep going and record the error. The recursive removeFiles
 * changes into the target directory to list it and always switches back afterwards. The remaining
 * members return stored state and feature flags, and two helpers test whether a path lies under a
 * directory prefix.
 */
    /**
     * Returns true only when stringIndexOf reports DirName at position 1 of the entry's path.
     * Example: directory "/data/in" becomes "/data/in/", so it matches DirName "/data/in/" and the
     * directory counts as part of its own subtree.
     */
    public static final boolean elementBelongsToSubtree(final TSBSimpleFTPSUploadFilesVars parent, TElVFSEntryInformation Entry, String DirName) 
			{
				boolean result;
				String EntryPath;
				EntryPath = "";
				result = false;
				EntryPath = Entry.getFullName();
				// file type 2 is a directory: make sure its path ends with a separator
				if ((Entry.getFileType().fpcOrdinal() == 2) && (!SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator()))) && (!SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator2()))))
				{
					// The one-element array is a holder through which the concat call writes back
					// its result.
					final String[] ss = new String[]{EntryPath};
					system.fpc_unicodestr_concat(ss, EntryPath, system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator()));
					EntryPath = ss[0];
				}
				if (SBStrUtils.stringIndexOf(EntryPath, DirName) != 1)
					result = false;
				else
					result = true;
			 return result;
			}
    
			/**
			 * Same prefix test as elementBelongsToSubtree, but EntryName is used as given, so the
			 * caller must add any trailing separator itself.
			 */
			public static final boolean directoryElementBelongsToSubtree(final TSBSimpleFTPSUploadFilesVars parent, String EntryName, String DirName) 
			{
				boolean result;
				result = false;
				if (SBStrUtils.stringIndexOf(EntryName, DirName) != 1)
					result = false;
				else
					result = true;
			 return result;
			}
    
	/**
	 * Calls delete directly, so no doFileOperation callbacks run and the error-handling mode is
	 * not consulted.
	 */
	public final void removeFile(String Filename)
	{
		delete(Filename);
	}

	/**
	 * Works in two phases. First it lists Path and collects the matching plain-file names,
	 * recursing into subdirectories when Recursive is set. It then restores the working directory
	 * and deletes each collected name, with callbacks and error handling. An "expr:" mask is
	 * evaluated as an expression for each file, "regex:" is rejected, and any other mask is a
	 * '|'-separated list of wildcards.
	 */
	public final void removeFiles(String Path, String Mask, boolean CaseSensitive, boolean Recursive)
	{
		TSBBoolean Skip;
		TSBBoolean Cancel;
		String RemoteName;
		String LastErrMsg;
		String RegexValue;
		String CurDir;
		String ExprValue;
		int I;
		int J;
		int LastErrCode;
		boolean ErrorHappened;
		boolean LastOpFailed;
		boolean MaskMatched;
		ArrayList Listing;
		TElStringList MaskList;
		TElStringList NameList;
		TElStringTokenizer Tokenizer;
		TElFTPFileInfo Info;
		TElBuiltinExpressionEvaluator Evaluator;
		Skip = new TSBBoolean();
		Cancel = new TSBBoolean();
		RemoteName = "";
		LastErrMsg = "";
		RegexValue = "";
		CurDir = "";
		ExprValue = "";
		Listing = null;
		MaskList = null;
		Tokenizer = null;
		Info = null;
		Evaluator = null;
		// An empty Path makes the whole call a no-op: nothing is listed, deleted or thrown.
		if ((Path == null ? 0 : Path.length()) != 0)
		{
			try
			{
				Evaluator = null;
				ExprValue = "";
				NameList = new TElStringList();
				if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
				{
					if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
						throw new EElFTPSError("Regular expressions in masks are not supported "+"in this version of compiler / platform");
					else
					{
						RegexValue = SBStrUtils.EmptyString;
						Tokenizer = new TElStringTokenizer();
						{
							// Example: mask "*.txt|*.log" yields the two-entry list ["*.txt",
							// "*.log"].
							Tokenizer.setDelimiters("|");
							Tokenizer.setSourceString(Mask);
							MaskList = Tokenizer.getAll();
						}
					}
				}
				else
				{
					// Starting at character 6 skips the five characters of "expr:". Example:
					// "expr:FileSize > 0" has length 17, which gives the 12-character expression
					// "FileSize > 0".
					ExprValue = SBStrUtils.stringSubstring(Mask, 6, (Mask == null ? 0 : Mask.length())- 5);
					Evaluator = new TElBuiltinExpressionEvaluator();
					Evaluator.setExpression(ExprValue);
				}
				try
				{
					// 47 is '/'
					if (Path.charAt(((Path == null ? 0 : Path.length()) - 1)) == 47)
						RemoteName = Path;
					else
					{
						final String[] ss = new String[]{RemoteName};
						system.fpc_unicodestr_concat(ss, Path, "/");
						RemoteName = ss[0];
					}
					Listing = new ArrayList();
					try
					{
						// The previous directory is saved so that the finally block can return to
						// it. Both listing calls below work on the current directory, which is why
						// cwd(Path) must come first.
						CurDir = getCurrentDir();
						try
						{
							cwd(Path);
							if (!getExtMLSTSupported())
								getFileList("", Listing);
							else
								mlsd(Listing);
							I = 0;
							{
								final int stop = Listing.getCount() - 1;
								if (stop >= I)
								{
									I--;
									do
										{
											I++;
											Info = (TElFTPFileInfo)Listing.getItem(I);
											// Clearing the slot hands ownership of Info to this
											// loop, which frees it on every branch, so freeing
											// Listing later does not touch it again.
											Listing.setItem(I, null);
											// Skipping ".", ".." and "/" keeps the recursion from
											// re-entering the current or parent directory.
											if ((system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "/") != 0))
											{
												// file type 1 is a directory
												if (Info.getFileType() != 1)
												{
													if (!SBStrUtils.stringIsEmpty(ExprValue))
													{
														// Variables are cleared and rebuilt for each file.
														// FileCTime and FileMTime both get getFileDate, and
														// the size is narrowed to int. The expression must
														// produce a Boolean, or the cast fails.
														Evaluator.getVariables().clear();
														Evaluator.getVariables().add("CurrentTime", SBUtils.utcNow());
														Evaluator.getVariables().add("FileName", Info.getName());
														Evaluator.getVariables().add("FileSize", Integer.valueOf((int)Info.getSize()));
														Evaluator.getVariables().add("FileCTime", Info.getFileDate());
														Evaluator.getVariables().add("FileMTime", Info.getFileDate());
														MaskMatched = (Boolean)((TElCustomExpressionEvaluator)Evaluator).getResultValue();
													}
													else if (!SBStrUtils.stringIsEmpty(RegexValue))
														MaskMatched = false;
													else
													{
														// The first matching wildcard ends the search.
														// Example: "report.txt" against ["*.log", "*.txt"]
														// fails at J=0 and matches at J=1.
														MaskMatched = false;
														J = 0;
														{
															final int lastMaskIndex = MaskList.getCount() - 1;
															if (lastMaskIndex >= J)
															{
																J--;
																do
																	{
																		J++;
																		if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive))
																		{
																			MaskMatched = true;
																			break;
																		}
																	}
																	while (!(lastMaskIndex <= J));
															}
														}
													}
													// Only the name is recorded here; deletion waits
													// until the listing has been fully processed.
													if (MaskMatched)
														NameList.add(Info.getName());
												}
												else
												{
													// Without Recursive, subdirectories are freed and
													// skipped; continue jumps to the loop condition.
													if (!Recursive)
													{
														SBUtils.freeAndNil(new Object[]{Info});
														continue;
													}
													// Example: Path "/" with directory "docs" gives
													// "/docs", while Path "/data" gives "/data/docs".
													if (system.fpc_unicodestr_compare_equal(Path, "/") == 0)
													{
														final String[] ss = new String[]{RemoteName};
														system.fpc_unicodestr_concat(ss, Path, Info.getName());
														RemoteName = ss[0];
													}
													else
													{
														final String[] ss = new String[]{RemoteName};
														system.fpc_unicodestr_concat_multi(ss, new String[]{Path, "/", Info.getName()});
														RemoteName = ss[0];
													}
													// The subtree is emptied with the same mask before
													// removeDir is attempted. The nested call restores
													// the working directory to Path before it returns.
													removeFiles(RemoteName, Mask, CaseSensitive, Recursive);
													removeDir(RemoteName);
													SBUtils.releaseString(new String[]{RemoteName});
												}
												SBUtils.freeAndNil(new Object[]{Info});
											}
											else
												SBUtils.freeAndNil(new Object[]{Info});
										}
										while (!(stop >= I && stop <= I));
								}
							}
						}
						finally
						{
							// An exception from restoring the directory is rethrown only when
							// defaultExceptionHandler returns true; otherwise it is swallowed.
							try
							{
								cwd(CurDir);
							}
							catch (Exception e)
							{
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
							}
							SBUtils.releaseString(new String[]{CurDir});
						}
					}
					finally
					{
						SBUtils.freeAndNil(new Object[]{Listing});
					}
					// Only the last failure's message and code are kept; ErrorHappened records
					// that at least one delete failed.
					ErrorHappened = false;
					LastErrCode = 0;
					LastErrMsg = SBStrUtils.EmptyString;
					I = 0;
					{
						final int lastNameIndex = NameList.getCount() - 1;
						if (lastNameIndex >= I)
						{
							I--;
							do
								{
									I++;
									// The do-while(false) makes a single pass, giving the body its
									// own block.
									do
									{
										TSBBoolean.assign(false).fpcDeepCopy(Skip);
										TSBBoolean.assign(false).fpcDeepCopy(Cancel);
										if ((Path == null ? 0 : Path.length()) > 0)
											if (Path.charAt(((Path == null ? 0 : Path.length()) - 1)) != 47)
											{
												final String[] ss = new String[]{RemoteName};
												system.fpc_unicodestr_concat_multi(ss, new String[]{Path, "/", NameList.getString(I)});
												RemoteName = ss[0];
											}
											else
											{
												final String[] ss = new String[]{RemoteName};
												system.fpc_unicodestr_concat(ss, Path, NameList.getString(I));
												RemoteName = ss[0];
											}
										else
										{
											final String[] ss = new String[]{RemoteName};
											system.fpc_unicodestr_concat(ss, Path, NameList.getString(I));
											RemoteName = ss[0];
										}
										try
										{
											// If the callback sets Cancel, the method returns at
											// once. The finally blocks still run, but the error
											// throw after the loop is skipped.
											doFileOperation(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", Skip, Cancel);
											if (TSBBoolean.assign(Cancel))
												return;
											if (TSBBoolean.not(Skip))
											{
												LastOpFailed = false;
												try
												{
													delete(RemoteName);
												}
												catch (Exception e)
												{
													// defaultExceptionHandler decides first, and mode 1
													// is checked only after it.
													if (SBUtils.defaultExceptionHandler(e))
														throw e;
													// error handling mode 1 passes the error on at once
													if (getOperationErrorHandling().fpcOrdinal() == 1)
														throw e;
													LastOpFailed = true;
													ErrorHappened = true;
													LastErrMsg = e.getMessage();
													// Exceptions of other types leave LastErrCode at its
													// previous value, which starts at 0.
													if (e instanceof EObnoRixError)
														LastErrCode = ((EObnoRixError)e).getErrorCode();
												}
												// Cancel is reset here, so only the result handler's
												// answer decides whether to stop.
												TSBBoolean.assign(false).fpcDeepCopy(Cancel);
												if (!LastOpFailed)
													doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", 0, "", Cancel);
												else
													doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", LastErrCode, LastErrMsg, Cancel);
												if (TSBBoolean.assign(Cancel))
													return;
											}
										}
										finally
										{
											SBUtils.releaseString(new String[]{RemoteName});
										}
									}
									while (false);
								}
								while (!(lastNameIndex <= I));
						}
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{NameList});
				}
				// error handling mode 2 suppresses the final error
				if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2)
					throw new EElFTPSError(LastErrMsg, LastErrCode);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[]{MaskList});
				SBUtils.freeAndNil(new Object[]{Tokenizer});
				SBUtils.freeAndNil(new Object[]{Evaluator});
				SBUtils.releaseString(new String[]{RegexValue});
				SBUtils.releaseString(new String[]{ExprValue});
			}
		}
	}

	/**
	 * A null list does nothing. Each name goes to delete exactly as given, so relative names
	 * resolve against the current directory. Unless a failure is rethrown, it reaches the caller
	 * only through doFileOperationResult, because nothing is thrown at the end.
	 */
	public final void removeFiles(TElStringList List)
	{
		TSBBoolean Skip;
		TSBBoolean Cancel;
		String LastErrMsg;
		int I;
		int LastErrCode;
		boolean LastOpFailed;
		Skip = new TSBBoolean();
		Cancel = new TSBBoolean();
		LastErrMsg = "";
		LastErrCode = 0;
		I = 0;
		if (List != null)
		{
			LastErrCode = 0;
			I = 0;
			{
				final int stop = List.getCount() - 1;
				if (stop >= I)
				{
					I--;
					do
						{
							I++;
							do
							{
								TSBBoolean.assign(false).fpcDeepCopy(Skip);
								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								doFileOperation(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", Skip, Cancel);
								if (TSBBoolean.assign(Cancel))
									return;
								if (TSBBoolean.not(Skip))
								{
									LastOpFailed = false;
									try
									{
										delete(List.getString(I));
									}
									catch (Exception e)
									{
										if (SBUtils.defaultExceptionHandler(e))
											throw e;
										// error handling mode 1 passes the error on at once
										if (getOperationErrorHandling().fpcOrdinal() == 1)
											throw e;
										LastOpFailed = true;
										LastErrMsg = e.getMessage();
										// Exceptions that are not EObnoRixError are
										// reported with code -1.
										if (!(e instanceof EObnoRixError))
											LastErrCode = -1;
										else
											LastErrCode = ((EObnoRixError)e).getErrorCode();
									}
									// Cancel is cleared so that only doFileOperationResult can
									// stop the run at this point.
									TSBBoolean.assign(false).fpcDeepCopy(Cancel);
									if (!LastOpFailed)
										doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", 0, "", Cancel);
									else
										doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", LastErrCode, LastErrMsg, Cancel);
									if (TSBBoolean.assign(Cancel))
										return;
								}
							}
							while (false);
						}
						while (!(stop <= I));
				}
			}
		}
	}

	/**
	 * Copies the array into a new one, wraps the names in a temporary TElStringList and delegates
	 * to the list overload; the list is freed even if that overload throws. A null or empty array
	 * deletes nothing.
	 */
	public final void removeFiles(String[] List)
	{
		int I;
		TElStringList Lst;
		I = 0;
		{
			final String[] arrlist = List;
			final String[] List1 = new String[arrlist != null ? arrlist.length : 0];
			system.fpc_initialize_array_unicodestring(List1, 0);
			system.fpc_copy_shallow_array(arrlist, List1, -1, -1);
			List = List1;
		}
		Lst = new TElStringList();
		try
		{
			I = 0;
			{
				final int stop = (List != null ? List.length : 0)- 1;
				if (stop >= I)
				{
					I--;
					do
						{
							I++;
							Lst.add(List[I]);
						}
						while (!(stop <= I));
				}
			}
			removeFiles(Lst);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Lst});
		}
	}

	/**
	 * These getters return the stored fields directly and send no request to the server.
	 */
	public boolean getActive()
	{
		boolean result;
		result = false;
		result = FActive;
		return result;
	}

	public String getLastReceivedReply()
	{
		String result;
		result = "";
		result = FLastGotString;
		return result;
	}

	public boolean getModeZSupported()
	{
		boolean result;
		result = false;
		result = FModeZSupported;
		return result;
	}

	public boolean getExtMLSTSupported()
	{
		boolean result;
		result = false;
		result = FExtMLSTSupported;
		return result;
	}

	public boolean getExtMDTMSupported()
	{
		boolean result;
		result = false;
		result = FExtMDTMSupported;
		return result;
	}

	public boolean getExtMFMTSupported()
	{
		boolean result;
		result = false;
		result = FExtMFMTSupported;
		return result;
	}

	public boolean getExtSIZESupported()
	{
		boolean result;
		result = false;
		result = FExtSIZESupported;
		return result;
	}

	public boolean getExtRESTSupported()
	{
		boolean result;
		result = false;
		result = FExtRESTSupported;
		return result;
	}

	public boolean getExtXCRCSupported()
	{
		boolean result;
		result = false;
		result = FExtXCRCSupported;
		return result;
	}

	public boolean getExtXMD5Supported()
	{
		boolean result;
		result = false;
		result = FExtXMD5Supported;
		return result;
	}

	public boolean getExtXSHA1Supported()
	{
		boolean result;
		result = false;
		result = FExtXSHA1Supported;
		return result;
	}

/*
 * Holds the configuration and live state of an FTPS client: the command and data sockets, TLS mode
 * and authentication settings, login credentials, transfer and timeout values, SOCKS and
 * web-tunnel proxy settings, byte counters and event handlers. Almost every member is a plain
 * accessor that reads or writes one protected field with no validation, so values are checked, if
 * at all, only by whatever code later reads the fields. Some fields, such as the buffer size,
 * socket timeout, speed limits, remote charset and the SOCKS and web-tunnel switches, have a
 * getter but no setter here. Event handlers are held as wrapper objects and moved in and out with
 * fpcDeepCopy instead of plain assignment.
 */

/**
 * Extends TSBBaseObject and keeps all state in protected fields, so a subclass can change any
 * setting directly without going through the accessors.
 */
	
	public boolean getExtOPTSUTF8Supported() {
		boolean result = false;
		
		result = FExtOPTSUTF8Supported;
		return result;
	}
	
	
	public boolean getExtHOSTSupported() {
		boolean result = false;
		result = FExtHOSTSupported;
		return result;
	}
	
	
	public byte[] getLocalNewLineConvention() {
		// The empty array created here is always replaced, so the result is the stored array
		// itself, possibly null, and changes the caller makes to its contents change the client's
		// setting too.
		byte[] result = new byte[0];
		result = FLocalNewLineConvention;
		return result;
	}
	
	public void setLocalNewLineConvention(byte[] value) {
		// Keeps the reference rather than copying, so the caller must not change the array
		// afterwards unless that change is meant to apply.
		FLocalNewLineConvention = value;
	}
	
	
	public long getTotalBytesSent() {
		long result = 0L;
		result = FTotalBytesSent;
		return result;
	}
	
	
	public long getTotalBytesReceived() {
		long result = 0L;
		result = FTotalBytesReceived;
		return result;
	}
	
	
	public long getTotalDataBytesSent() {
		long result = 0L;
		result = FTotalDataBytesSent;
		return result;
	}
	
	
	public long getTotalDataBytesReceived() {
		long result = 0L;
		result = FTotalDataBytesReceived;
		return result;
	}
	

	/**
	 * Returns the live command socket, not a copy; closing or reconfiguring it affects the client
	 * directly.
	 */
	public TElSocket getSocket() 
	{
		TElSocket result = null;
		result = this.FSocket;
		return result;
	}
	
	public TElSocket getDataSocket() 
	{
		TElSocket result = null;
		result = this.FDataSocket;
		return result;
	}

	public String getAddress() {
		// The empty-string start value is always overwritten, so this returns null if FAddress is
		// null; the same pattern holds for every String getter here.
		String result = "";
		result = FAddress;
		return result;
	}
	
	public short getAuthCmd() {
		short result = 0;
		result = FAuthCmd;
		return result;
	}
	
	public void setAuthCmd(short value) {
		FAuthCmd = value;
	}
	
	
	public int getPort() {
		int result = 0;
		result = FPort;
		return result;
	}
	
	
	/**
	 * No range check; a value outside 0 to 65535 is stored as given.
	 */
	public void setPort(int value) {
		FPort = value;
	}
	
	
	public String getUsername() {
		String result = "";
		result = FUsername;
		return result;
	}
	
	
	public void setUsername(String value) {
		FUsername = value;
	}
	
	
	public String getPassword() {
		String result = "";
		result = FPassword;
		return result;
	}
	
	
	/**
	 * The password is kept as an ordinary String and handed back unchanged by getPassword.
	 */
	public void setPassword(String value) {
		FPassword = value;
	}
	
	
	public String getVirtualHostName() {
		String result = "";
		result = FVHostName;
		return result;
	}
	
	
	public void setVirtualHostName(String value) {
		FVHostName = value;
	}
	
	
	public String getAccountInfo() {
		String result = "";
		result = FAccountInfo;
		return result;
	}
	
	
	public void setAccountInfo(String value) {
		FAccountInfo = value;
	}
	
	
	public boolean getPassiveMode() {
		boolean result = false;
		result = FPassiveMode;
		return result;
	}
	
	
	public void setPassiveMode(boolean value) {
		FPassiveMode = value;
	}
	
	
	public short getTransferType() {
		short result = 0;
		result = FTransferType;
		return result;
	}
	
	
	public void setTransferType(short value) {
		FTransferType = value;
	}
	
	
	public boolean getUseIPv6() {
		boolean result = false;
		result = FUseIPv6;
		return result;
	}
	
	
	public void setUseIPv6(boolean value) {
		FUseIPv6 = value;
	}
	
	
	public boolean getUseSSL() {
		boolean result = false;
		result = FUseSSL;
		return result;
	}
	
	
	public void setUseSSL(boolean value) {
		FUseSSL = value;
	}
	
	
	public boolean getModeZ() {
		boolean result = false;
		result = FModeZ;
		return result;
	}
	
	
	public byte getModeZLevel() {
		// Masking with 0xff reads the stored byte as unsigned, 0 to 255, but the cast back to byte
		// makes it signed again: a stored level of 200 comes back as -56, so callers must apply &
		// 0xff themselves to see values above 127.
		short result = 0;
		result = (short) (FZCompressionLevel & 0xff);
		return (byte) result;
	}
	
	
	public void setModeZLevel(byte level) {
		// The mask and cast undo each other, so the byte is stored exactly as passed; no bound on
		// the compression level is enforced.
		short value = (short) (level & 0xff);
		FZCompressionLevel = (byte) value;
	}
	
	
	public TSBSSLMode getSSLMode() {
		// The smImplicit start value is always replaced by FSSLMode, so it is never returned
		// unless the field itself holds it; a null field yields null.
		TSBSSLMode result = TSBSSLMode.smImplicit;
		result = FSSLMode;
		return result;
	}
	
	
	public void setSSLMode(TSBSSLMode value) {
		FSSLMode = value;
	}
	
	
	public boolean getEncryptDataChannel() {
		boolean result = false;
		result = FEncryptDataChannel;
		return result;
	}
	
	
	public void setEncryptDataChannel(boolean value) {
		FEncryptDataChannel = value;
	}
	
	
	public int getFTPBufferSize() {
		int result = 0;
		result = FFTPBufferSize;
		return result;
	}
	
	
	public TElFTPProxySettings getProxySettings() {
		TElFTPProxySettings result = null;
		result = FProxySettings;
		return result;
	}
	
	public TElSocketSettings getSocketSettings() {	
		// Gives out the settings object itself, which is why no setter is needed.
		return FSocketSettings;
	}

	public int getSocketTimeout() {
		int result = 0;
		result = FSocketTimeout;
		return result;
	}
	
	
	public int getTransferTimeout() {
		int result = 0;
		result = FTransferTimeout;
		return result;
	}
	
	
	public void setTransferTimeout(int value) {
		FTransferTimeout = value;
	}
	
	
	public TElClientSocketBinding getCommandSocketBinding() {
		TElClientSocketBinding result = null;
		result = FCmdSocketBinding;
		return result;
	}
	
	
	public final void setCommandSocketBinding( TElClientSocketBinding Value) {
		// Final, so a subclass cannot change the route through setCmdSocketBinding; the getter, by
		// contrast, reads FCmdSocketBinding directly.
		setCmdSocketBinding( Value);
	}
	
	
	public TElClientSocketBinding getDataSocketBinding() {
		TElClientSocketBinding result = null;
		result = FDataSocketBinding;
		return result;
	}
	
	public TElCustomFileSystemAdapter getFileSystemAdapter() {
		TElCustomFileSystemAdapter result = null;
		result = FFileSystemAdapter;
		return result;
	}

	
	/**
	 * Returns the stored object, so port-knocking setup is done by changing it in place.
	 */
	public TElPortKnock getPortKnock() {
		TElPortKnock result = null;
		result = FPortKnock;
		return result;
	}
	
	
	public int getTransferKeepAliveInterval() {
		int result = 0;
		result = FTransferKeepAliveInterval;
		return result;
	}
	
	
	public void setTransferKeepAliveInterval(int value) {
		FTransferKeepAliveInterval = value;
	}
	
	
	public int getListenTimeout() {
		int result = 0;
		result = FListenTimeout;
		return result;
	}
	
	
	public void setListenTimeout(int value) {
		FListenTimeout = value;
	}
	
	
	public boolean getUseSIZECmd() {
		boolean result = false;
		result = FUseSIZECmd;
		return result;
	}
	
	
	public void setUseSIZECmd(boolean value) {
		FUseSIZECmd = value;
	}
	
	
	public boolean getUseFEATCmd() {
		boolean result = false;
		result = FUseFEATCmd;
		return result;
	}
	
	
	public void setUseFEATCmd(boolean value) {
		FUseFEATCmd = value;
	}
	
	
	public boolean getAdjustPasvAddress() {
		boolean result = false;
		result = FAdjustPasvAddress;
		return result;
	}
	
	
	public void setAdjustPasvAddress(boolean value) {
		FAdjustPasvAddress = value;
	}
	
	
	public boolean getUseSSLSessionResumption() {
		boolean result = false;
		result = FUseSSLSessionResumption;
		return result;
	}
	
	
	public void setUseSSLSessionResumption(boolean value) {
		FUseSSLSessionResumption = value;
	}
	
	
	public int getIncomingSpeedLimit() {
		int result = 0;
		result = FIncomingSpeedLimit;
		return result;
	}
	
	
	public int getOutgoingSpeedLimit() {
		int result = 0;
		result = FOutgoingSpeedLimit;
		return result;
	}
	
	
	/**
	 * No lower or upper limit is applied here; zero or a negative number is stored as given.
	 */
	public int getConcurrentConnections() {
		int result = 0;
		result = FConcurrentConnections;
		return result;
	}
	
	
	public void setConcurrentConnections(int value) {
		FConcurrentConnections = value;
	}
	
	
	public long getMinSizeForConcurrentDownload() {
		long result = 0L;
		result = FMinSizeForConcurrentDownload;
		return result;
	}
	
	
	/**
	 * A long, so sizes above 2 GB can be expressed; no check is made that it is positive.
	 */
	public void setMinSizeForConcurrentDownload(long value) {
		FMinSizeForConcurrentDownload = value;
	}
	
	
	public int getOptions() {
		int result = 0;
		result = FOptions;
		return result;
	}
	
	
	public void setOptions(int value) {
		FOptions = value;
	}
	
	
	public TSBParamQuoteMode getQuoteParameters() {
		// pqmNone is only a start value and is always overwritten by FParamQuoteMode.
		TSBParamQuoteMode result = TSBParamQuoteMode.pqmNone;
		result = FParamQuoteMode;
		return result;
	}
	
	
	public void setQuoteParameters(TSBParamQuoteMode value) {
		FParamQuoteMode = value;
	}
	
	
	public char getQuoteParamChar() {
		// The (char) 0 start value is always replaced by FParamQuoteChar.
		char result = (char) 0;
		result = FParamQuoteChar;
		return result;
	}
	
	
	public void setQuoteParamChar(char value) {
		FParamQuoteChar = value;
	}
	
	
	public int getSocksAuthentication() {
		int result = 0;
		result = FSocksAuthentication;
		return result;
	}
	
	
	public void setSocksAuthentication(int value) {
		FSocksAuthentication = value;
	}
	
	
	public String getSocksPassword() {
		String result = "";
		result = FSocksPassword;
		return result;
	}
	
	
	public void setSocksPassword(String value) {
		FSocksPassword = value;
	}
	
	
	public int getSocksPort() {
		int result = 0;
		result = FSocksPort;
		return result;
	}
	
	
	public void setSocksPort(int value) {
		// Stored without a range check, like the main port.
		FSocksPort = value;
	}
	
	
	public boolean getSocksResolveAddress() {
		boolean result = false;
		result = FSocksResolveAddress;
		return result;
	}
	
	
	public void setSocksResolveAddress(boolean value) {
		FSocksResolveAddress = value;
	}
	
	
	public String getSocksServer() {
		String result = "";
		result = FSocksServer;
		return result;
	}
	
	
	public void setSocksServer(String value) {
		FSocksServer = value;
	}
	
	
	public String getSocksUserCode() {
		String result = "";
		result = FSocksUserCode;
		return result;
	}
	
	
	public void setSocksUserCode(String value) {
		FSocksUserCode = value;
	}
	
	
	public int getSocksVersion() {
		int result = 0;
		result = FSocksVersion;
		return result;
	}
	
	
	public void setSocksVersion(int value) {
		FSocksVersion = value;
	}
	
	
	public boolean getSocksUseIPv6() {
		boolean result = false;
		result = FSocksUseIPv6;
		return result;
	}
	
	
	public void setSocksUseIPv6(boolean value) {
		FSocksUseIPv6 = value;
	}
	
	
	public boolean getUseSocks() {
		boolean result = false;
		result = FUseSocks;
		return result;
	}
	
	
	public boolean getUseWebTunneling() {
		boolean result = false;
		result = FUseWebTunneling;
		return result;
	}
	
	
	public String getWebTunnelAddress() {
		String result = "";
		result = FWebTunnelAddress;
		return result;
	}
	
	
	public void setWebTunnelAddress(String value) {
		FWebTunnelAddress = value;
	}
	
	
	public int getWebTunnelAuthentication() {
		int result = 0;
		result = FWebTunnelAuthentication;
		return result;
	}
	
	
	public void setWebTunnelAuthentication(int value) {
		FWebTunnelAuthentication = value;
	}
	
	
	public String getWebTunnelPassword() {
		String result = "";
		result = FWebTunnelPassword;
		return result;
	}
	
	
	public void setWebTunnelPassword(String value) {
		FWebTunnelPassword = value;
	}
	
	
	public int getWebTunnelPort() {
		int result = 0;
		result = FWebTunnelPort;
		return result;
	}
	
	
	public void setWebTunnelPort(int value) {
		FWebTunnelPort = value;
	}
	
	
	public String getWebTunnelUserId() {
		String result = "";
		result = FWebTunnelUserId;
		return result;
	}
	
	
	public void setWebTunnelUserId(String value) {
		FWebTunnelUserId = value;
	}
	
	
	public TElStringList getWebTunnelRequestHeaders() {
		// The null start value is always replaced by the field, so this returns the shared header
		// list.
		TElStringList result = null;
		result = FWebTunnelRequestHeaders;
		return result;
	}
	
	
	public boolean getUseProxySettingsForDataChannel() {
		boolean result = false;
		result = FUseProxySettingsForDataChannel;
		return result;
	}
	
	
	public void setUseProxySettingsForDataChannel(boolean value) {
		FUseProxySettingsForDataChannel = value;
	}
	
	
	public boolean getPreserveExistingFileTimes() {
		boolean result = false;
		result = FPreserveExistingFileTimes;
		return result;
	}
	
	
	public void setPreserveExistingFileTimes(boolean value) {
		FPreserveExistingFileTimes = value;
	}
	
	
	public boolean getCopyEmptyDirs() {
		boolean result = false;
		result = FCopyEmptyDirs;
		return result;
	}
	
	
	public void setCopyEmptyDirs(boolean value) {
		FCopyEmptyDirs = value;
	}
	
	
	public boolean getDeleteFailedDownloads() {
		boolean result = false;
		result = FDeleteFailedDownloads;
		return result;
	}
	
	
	public void setDeleteFailedDownloads(boolean value) {
		FDeleteFailedDownloads = value;
	}
	
	
	public String getRemoteCharset() {
		String result = "";
		result = FRemoteCharset;
		return result;
	}
	
	
	public TSBOperationErrorHandling getOperationErrorHandling() {
		// oehTryAllItems is only a start value; the result is always the value of
		// FOperationErrorHandling.
		TSBOperationErrorHandling result = TSBOperationErrorHandling.oehTryAllItems;
		result = FOperationErrorHandling;
		return result;
	}
	
	
	public void setOperationErrorHandling(TSBOperationErrorHandling value) {
		FOperationErrorHandling = value;
	}
	
	
	public TSBFTPSTextDataEvent getOnTextDataLine() {
		// A fresh wrapper is built and the stored handler is copied into it with fpcDeepCopy, so
		// the caller gets a separate object and changing it does not change the handler the client
		// holds.
		TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent();
		FOnTextDataLine.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * The copy runs from the argument into the existing FOnTextDataLine object, so the field keeps
	 * its identity; a null argument or a null field makes the call fail before anything is
	 * stored.
	 */
	public void setOnTextDataLine(TSBFTPSTextDataEvent value) {
		value.fpcDeepCopy(FOnTextDataLine);
	}
	
	public TSBFTPSTextDataAsStringEvent getOnTextDataLineAsString() {
		// Uses the same copy-out pattern as getOnTextDataLine, so each call returns a new wrapper
		// holding a snapshot of the stored handler.
		TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent();
		FOnTextDataLineAsString.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into the existing FOnTextDataLineAsString object, so that field must already be set
	 * when this runs.
	 */
	public void setOnTextDataLineAsString(TSBFTPSTextDataAsStringEvent value) {
		value.fpcDeepCopy(FOnTextDataLineAsString);
	}
	
	public TSBFTPSBinaryDataEvent getOnBinaryData() {
		// Each call builds a new TSBFTPSBinaryDataEvent and fills it from FOnBinaryData, so two
		// calls return distinct objects with the same contents.
		TSBFTPSBinaryDataEvent result = new TSBFTPSBinaryDataEvent();
		FOnBinaryData.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Overwrites the contents of FOnBinaryData instead of swapping the reference, so any earlier
	 * copy returned by the getter keeps the old handler.
	 */
	public void setOnBinaryData(TSBFTPSBinaryDataEvent value) {
		value.fpcDeepCopy(FOnBinaryData);
	}
	
	public TSBCertificateValidateEvent getOnCertificateValidate() {
		// Returns a snapshot of the certificate-validation handler; assigning to the result does
		// not register a handler.
		TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
		FOnCertificateValidate.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * To install a handler, call this setter; it copies the argument into FOnCertificateValidate.
	 */
	public void setOnCertificateValidate(TSBCertificateValidateEvent value) {
		value.fpcDeepCopy(FOnCertificateValidate);
	}
	
	public TSBCertificateNeededExEvent getOnCertificateNeededEx() {
		// Same snapshot pattern; the returned object is independent of FOnCertificateNeededEx.
		TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		FOnCertificateNeededEx.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into FOnCertificateNeededEx in place, so the field object must already exist.
	 */
	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent value) {
		value.fpcDeepCopy(FOnCertificateNeededEx);
	}
	
	public TSBErrorEvent getOnSSLError() {
		// Builds a new TSBErrorEvent and copies FOnSSLError into it.
		TSBErrorEvent result = new TSBErrorEvent();
		FOnSSLError.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Replaces the contents of FOnSSLError by copying; the caller's object is left as it was.
	 */
	public void setOnSSLError(TSBErrorEvent value) {
		value.fpcDeepCopy(FOnSSLError);
	}
	
	public TSBCertificateStatusEvent getOnCertificateStatus() {
		// Same snapshot pattern as the other event getters, applied to the certificate-status
		// handler.
		TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		FOnCertificateStatus.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into the existing FOnCertificateStatus object, which, like the other handler fields,
	 * must be non-null beforehand.
	 */
	public void setOnCertificateStatus(TSBCertificateStatusEvent value) {
		value.fpcDeepCopy(FOnCertificateStatus);
	}

/*
 * Holds the event handlers of a simple FTPS client and exposes each one through a getter and
 * setter pair. Every handler lives in a protected field typed as a library event class. All access
 * goes through fpcDeepCopy from the Free Pascal runtime's FpcBaseProcVarType rather than plain
 * reference assignment. A getter builds a new event object and has the stored field fill it, and a
 * setter has the passed value fill the stored field. So these accessors never hand out the stored
 * object and never store the caller's object.
 */

/**
 * Adds only handler storage and accessors to TSBBaseObject; nothing in this class raises or
 * invokes any of the handlers it stores.
 */

  /**
   * Creates an empty TSBExtensionsReceivedEvent and calls fpcDeepCopy on the stored field with
   * that new object as target, so the caller always receives a distinct object and never the field
   * itself. The stored field must be non-null or the call throws NullPointerException.
   */
  public TSBExtensionsReceivedEvent getOnExtensionsReceived() { TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent(); FOnExtensionsReceived.fpcDeepCopy( result ); return result; }
  /**
   * Calls fpcDeepCopy on the argument with the existing field as target, so the field keeps
   * referring to the same object. A null argument throws NullPointerException before anything
   * reaches the field.
   */
  public void setOnExtensionsReceived( TSBExtensionsReceivedEvent value ) { value.fpcDeepCopy( FOnExtensionsReceived ); }
  public TSBExtensionsPreparedEvent getOnExtensionsPrepared() { TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent(); FOnExtensionsPrepared.fpcDeepCopy( result ); return result; }
  public void setOnExtensionsPrepared( TSBExtensionsPreparedEvent value ) { value.fpcDeepCopy( FOnExtensionsPrepared ); }
  public TSBClientKeyNeededEvent getOnKeyNeeded() { TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent(); FOnKeyNeeded.fpcDeepCopy( result ); return result; }
  public void setOnKeyNeeded( TSBClientKeyNeededEvent value ) { value.fpcDeepCopy( FOnKeyNeeded ); }
  /**
   * Same copy-in and copy-out pattern as above; because the field is the copy target in the
   * setter, it must already hold an object before the first set.
   */
  public TSBFTPSRenegotiationRequestEvent getOnRenegotiationRequest() { TSBFTPSRenegotiationRequestEvent result = new TSBFTPSRenegotiationRequestEvent(); FOnRenegotiationRequest.fpcDeepCopy( result ); return result; }
  public void setOnRenegotiationRequest( TSBFTPSRenegotiationRequestEvent value ) { value.fpcDeepCopy( FOnRenegotiationRequest ); }
  public TSBProgressEvent getOnProgress() { TSBProgressEvent result = new TSBProgressEvent(); FOnProgress.fpcDeepCopy( result ); return result; }
  public void setOnProgress( TSBProgressEvent value ) { value.fpcDeepCopy( FOnProgress ); }
  /**
   * Control-send and control-receive accessors are independent: setting one never touches the
   * other, and the AsString variants below are separate fields as well.
   */
  public TSBFTPSTextDataEvent getOnControlSend() { TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent(); FOnControlSend.fpcDeepCopy( result ); return result; }
  public void setOnControlSend( TSBFTPSTextDataEvent value ) { value.fpcDeepCopy( FOnControlSend ); }
  public TSBFTPSTextDataEvent getOnControlReceive() { TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent(); FOnControlReceive.fpcDeepCopy( result ); return result; }
  public void setOnControlReceive( TSBFTPSTextDataEvent value ) { value.fpcDeepCopy( FOnControlReceive ); }
  public TSBFTPSTextDataAsStringEvent getOnControlSendAsString() { TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent(); FOnControlSendAsString.fpcDeepCopy( result ); return result; }
  public void setOnControlSendAsString( TSBFTPSTextDataAsStringEvent value ) { value.fpcDeepCopy( FOnControlSendAsString ); }
  public TSBFTPSTextDataAsStringEvent getOnControlReceiveAsString() { TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent(); FOnControlReceiveAsString.fpcDeepCopy( result ); return result; }
  public void setOnControlReceiveAsString( TSBFTPSTextDataAsStringEvent value ) { value.fpcDeepCopy( FOnControlReceiveAsString ); }
  /**
   * The three inner-client accessors each copy to or from their own field, even though the fields
   * share one event type.
   */
  public TSBFTPSInnerClientEvent getOnInnerClientCreated() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); FOnInnerClientCreated.fpcDeepCopy( result ); return result; }
  public void setOnInnerClientCreated( TSBFTPSInnerClientEvent value ) { value.fpcDeepCopy( FOnInnerClientCreated ); }
  public TSBFTPSInnerClientEvent getOnInnerClientLoggedIn() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); FOnInnerClientLoggedIn.fpcDeepCopy( result ); return result; }
  public void setOnInnerClientLoggedIn( TSBFTPSInnerClientEvent value ) { value.fpcDeepCopy( FOnInnerClientLoggedIn ); }
  public TSBFTPSInnerClientEvent getOnInnerClientDestroyed() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); FOnInnerClientDestroyed.fpcDeepCopy( result ); return result; }
  public void setOnInnerClientDestroyed( TSBFTPSInnerClientEvent value ) { value.fpcDeepCopy( FOnInnerClientDestroyed ); }
  /**
   * DNS accessors follow the same rule: getters return fresh objects and setters write into the
   * existing field object.
   */
  public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() { TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent(); FOnDNSKeyNeeded.fpcDeepCopy( result ); return result; }
  public void setOnDNSKeyNeeded( TSBDNSKeyNeededEvent value ) { value.fpcDeepCopy( FOnDNSKeyNeeded ); }
  public TSBDNSKeyValidateEvent getOnDNSKeyValidate() { TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent(); FOnDNSKeyValidate.fpcDeepCopy( result ); return result; }
  public void setOnDNSKeyValidate( TSBDNSKeyValidateEvent value ) { value.fpcDeepCopy( FOnDNSKeyValidate ); }
  public TSBDNSResolveEvent getOnDNSResolve() { TSBDNSResolveEvent result = new TSBDNSResolveEvent(); FOnDNSResolve.fpcDeepCopy( result ); return result; }
  public void setOnDNSResolve( TSBDNSResolveEvent value ) { value.fpcDeepCopy( FOnDNSResolve ); }
  /**
   * The file-operation and file-operation-result handlers are separate fields, so setting one
   * leaves the other as it was.
   */
  public TElFTPFileOperationEvent getOnFileOperation() { TElFTPFileOperationEvent result = new TElFTPFileOperationEvent(); FOnFileOperation.fpcDeepCopy( result ); return result; }
  public void setOnFileOperation( TElFTPFileOperationEvent value ) { value.fpcDeepCopy( FOnFileOperation ); }
  public TElFTPFileOperationResultEvent getOnFileOperationResult() { TElFTPFileOperationResultEvent result = new TElFTPFileOperationResultEvent(); FOnFileOperationResult.fpcDeepCopy( result ); return result; }
  public void setOnFileOperationResult( TElFTPFileOperationResultEvent value ) { value.fpcDeepCopy( FOnFileOperationResult ); }
  public TSBFTPSFileNameChangeNeededEvent getOnFileNameChangeNeeded() { TSBFTPSFileNameChangeNeededEvent result = new TSBFTPSFileNameChangeNeededEvent(); FOnFileNameChangeNeeded.fpcDeepCopy( result ); return result; }
  public void setOnFileNameChangeNeeded( TSBFTPSFileNameChangeNeededEvent value ) { value.fpcDeepCopy( FOnFileNameChangeNeeded ); }
  /**
   * The before-parse and after-parse list-entry handlers have different event types, so each
   * accessor constructs its own type for the returned copy.
   */
  public TSBFTPSBeforeParseFileListEntry getOnBeforeParseFileListEntry() { TSBFTPSBeforeParseFileListEntry result = new TSBFTPSBeforeParseFileListEntry(); FOnBeforeParseFileListEntry.fpcDeepCopy( result ); return result; }
  public void setOnBeforeParseFileListEntry( TSBFTPSBeforeParseFileListEntry value ) { value.fpcDeepCopy( FOnBeforeParseFileListEntry ); }
  public TSBFTPSAfterParseFileListEntry getOnAfterParseFileListEntry() { TSBFTPSAfterParseFileListEntry result = new TSBFTPSAfterParseFileListEntry(); FOnAfterParseFileListEntry.fpcDeepCopy( result ); return result; }
  public void setOnAfterParseFileListEntry( TSBFTPSAfterParseFileListEntry value ) { value.fpcDeepCopy( FOnAfterParseFileListEntry ); }
  /**
   * Throws any Throwable without the caller declaring it: T is inferred as an unchecked type at
   * the call site, and the cast is erased at runtime. The RuntimeException return type is never
   * produced; it lets a caller write throw rethrow(e) so Java treats that path as ending there.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast performs no runtime check, so the original throwable object, with its own
    // class and stack trace, is what propagates.
    throw (T) thrown;
  }

}
