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
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBOperationErrorHandling;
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
import org.freepascal.rtl.system;

/**
* This class implements SSL-secured FTP client.
**/
public class TElSimpleFTPSClient extends TSBBaseObject
{

	/**
	 * TLS client over the control connection; tuneSecureData copies its renegotiation mode, client
	 * certificate storage and, when resuming, its session into the data client.
	 */
	protected TElSSLClient  FClient;

    /**
     * TLS client over the data connection; it is freed and rebuilt on every tuneSecureData call,
     * so no handshake state carries over between transfers.
     */
    protected TElSSLClient  FDataClient;

    protected TElSocket  FSocket;

    protected TElSocketSettings  FSocketSettings;

    protected TElSocket  FDataSocket;

    /**
     * Set to true just before a port knock in connectViaProxy, whether or not the knock or the
     * later connect succeeds.
     */
    protected boolean  FKnockedToOpen;

    protected TElPortKnock  FPortKnock;

    protected short  FFTPState;

    protected short  FAuthCmd;

    protected TSBSSLMode  FSSLMode;

    protected int  FFTPBufferSize;

    protected boolean  FUseSSL;

    protected boolean  FModeZSupported;

    protected boolean  FModeZ;

    protected boolean  FModeZSet;

    protected boolean  FModeZFinalize;

    /**
     * Kept as a signed Java byte, so values above 127 would read back as negative.
     */
    protected byte  FZCompressionLevel;

    protected TZlibContext  FZSendContext;

    protected TZlibContext  FZReceiveContext;

    protected boolean  FZSendContextInitialized;

    protected boolean  FZReceiveContextInitialized;

    protected byte[]  FZTextBuffer;

    protected boolean  FEncryptDataChannel;

    protected boolean  FPassiveMode;

    protected String  FPassword;

    protected String  FUsername;

    protected String  FAccountInfo;

    protected boolean  FActive;

    protected String  FVHostName;

    protected short  FTransferType;

    protected TSBParamQuoteMode  FParamQuoteMode;

    protected char  FParamQuoteChar;

    protected TElFTPProxySettings  FProxySettings;

    protected TElClientSocketBinding  FCmdSocketBinding;

    protected TElClientSocketBinding  FDataSocketBinding;

    protected boolean  FPreserveExistingFileTimes;

    protected TSBFTPSTextDataEvent  FOnTextDataLine;

    protected TSBFTPSTextDataAsStringEvent  FOnTextDataLineAsString;

    protected TSBFTPSBinaryDataEvent  FOnBinaryData;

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

    protected TSBExtensionsReceivedEvent  FOnExtensionsReceived;

    protected TSBExtensionsPreparedEvent  FOnExtensionsPrepared;

    protected TSBClientKeyNeededEvent  FOnKeyNeeded;

    protected TSBFTPSRenegotiationRequestEvent  FOnRenegotiationRequest;

    protected TElFTPFileOperationEvent  FOnFileOperation;

    protected TElFTPFileOperationResultEvent  FOnFileOperationResult;

    protected TSBFTPSFileNameChangeNeededEvent  FOnFileNameChangeNeeded;

    protected TSBFTPSBeforeParseFileListEntry  FOnBeforeParseFileListEntry;

    protected TSBFTPSAfterParseFileListEntry  FOnAfterParseFileListEntry;

    protected int  FSocketTimeout;

    protected int  FListenTimeout;

    protected int  FTransferTimeout;

    protected String  FAddress;

    protected int  FPort;

    protected String  FLastGotString;

    protected String  FPasvHost;

    protected int  FPasvPort;

    protected boolean  FUseSIZECmd;

    protected boolean  FUseFEATCmd;

    protected boolean  FUseIPv6;

    protected TElStream  FRecvStream;

    protected short  FState;

    protected byte[]  FRecvBufferC;

    protected byte[]  FRecvBufferD;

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
     * Cleared with FErrorOccuredD before each handshake; a true value also ends the wait loop in
     * tuneSecureData.
     */
    protected TSBBoolean  FEODOccuredD;

    /**
     * Reset to false by tuneSecureData at the start of each data-channel setup.
     */
    protected TSBBoolean  FSSLClosedGracefullyD;

    protected boolean  FIgnoreSSLClose;

    protected short[]  FAsyncCodes;

    protected int  FAsyncReply;

    protected byte[]  FInBuffer;

    protected boolean  FExtSIZESupported;

    protected boolean  FExtRESTSupported;

    protected boolean  FExtMLSTSupported;

    protected boolean  FExtMDTMSupported;

    protected boolean  FExtMFMTSupported;

    protected boolean  FExtXCRCSupported;

    protected boolean  FExtXMD5Supported;

    protected boolean  FExtXSHA1Supported;

    protected boolean  FExtHOSTSupported;

    protected boolean  FExtOPTSUTF8Supported;

    protected boolean  FAdjustPasvAddress;

    protected byte[]  FZlibSpool;

    protected boolean  FUseSSLSessionResumption;

    protected int  FIncomingSpeedLimit;

    protected int  FOutgoingSpeedLimit;

    protected byte[]  FLocalNewLineConvention;

    protected int  FTransferKeepAliveInterval;

    protected boolean  FCopyEmptyDirs;

    protected boolean  FDeleteFailedDownloads;

    protected boolean  FOpCriteriaNotMet;

    protected String  FRemoteCharset;

    protected TPlConverter  FRemoteEncodingToLocal;

    protected TPlConverter  FRemoteEncodingFromLocal;

    protected int  FConcurrentConnections;

    protected boolean  FForceSingleConnection;

    protected long  FMinSizeForConcurrentDownload;

    protected TElFTPSTransferManager  FTransferManager;

    protected TSBFTPSInnerClientEvent  FOnInnerClientCreated;

    protected TSBFTPSInnerClientEvent  FOnInnerClientLoggedIn;

    protected TSBFTPSInnerClientEvent  FOnInnerClientDestroyed;

    protected int  FOptions;

    protected boolean  FIgnoreSSLCloseNotifyOnInput;

    protected int  FSocksAuthentication;

    protected String  FSocksPassword;

    protected int  FSocksPort;

    protected boolean  FSocksResolveAddress;

    protected String  FSocksServer;

    protected String  FSocksUserCode;

    protected int  FSocksVersion;

    protected boolean  FSocksUseIPv6;

    protected boolean  FUseSocks;

    protected boolean  FUseWebTunneling;

    protected String  FWebTunnelAddress;

    protected int  FWebTunnelAuthentication;

    protected String  FWebTunnelPassword;

    protected int  FWebTunnelPort;

    protected String  FWebTunnelUserId;

    protected TElStringList  FWebTunnelRequestHeaders;

    protected int  FProxyResult;

    protected boolean  FUseProxySettingsForDataChannel;

    protected long  FTotalBytesSent;

    protected long  FTotalBytesReceived;

    protected long  FTotalDataBytesSent;

    protected long  FTotalDataBytesReceived;

    protected TSBDNSKeyNeededEvent  FOnDNSKeyNeeded;

    protected TSBDNSKeyValidateEvent  FOnDNSKeyValidate;

    protected TSBDNSResolveEvent  FOnDNSResolve;

    protected TElCustomFileSystemAdapter  FDefaultFSAdapter;

    /**
     * When set, this adapter takes priority over FDefaultFSAdapter in currentFSAdapter.
     */
    protected TElCustomFileSystemAdapter  FFileSystemAdapter;

    protected TSBOperationErrorHandling  FOperationErrorHandling;

    protected TElStringList  FCreatedPaths;

    /**
     * Three-byte prefix filled in by the static initializer below.
     */
    static byte[] readReply$$290$TLS1AlertPrefix = new byte[3]; //#$15#$3#$1;

    static byte[] readReply$$290$SSL3AlertPrefix = new byte[3]; //#$15#$3#$0;

    /**
     * Format template with a single %d placeholder for a day count.
     */
    static String login$$414$SB_EVAL_CONTENT_TPL = "WARNING: This is an EVALUATION version of ObnoRix that will expire in %d days";

    static {
        // Both prefix arrays must be filled before fpc_init_typed_consts_helper runs, since the
        // arrays start out all zero.
        system.fpc_tcon_byte_array_from_string("\u1503\u0100", readReply$$290$TLS1AlertPrefix, 0, 3);
        system.fpc_tcon_byte_array_from_string("\u1503\0", readReply$$290$SSL3AlertPrefix, 0, 3);
        fpc_init_typed_consts_helper();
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

        if (((TSBDNSKeyNeededEvent)FOnDNSKeyNeeded).method.code != null)
		{
			// The handler gets its own one-element array, so it can swap in a different record;
			// the copy-back below puts that record into the caller's Key[0].
			TElDNSPublicKeyRecord[] records = new TElDNSPublicKeyRecord[] { Key[0] };
			((TSBDNSKeyNeededEvent)FOnDNSKeyNeeded).invoke(this, Owner, (short)KeyTag, (byte)Algorithm, records, ReleaseKey);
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
        if (((TSBDNSKeyValidateEvent)FOnDNSKeyValidate).method.code == null)
			throw new EElFTPSError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
		((TSBDNSKeyValidateEvent)FOnDNSKeyValidate).invoke(this, Key, Valid);
	}

    /**
     * Forwards a resolve result to FOnDNSResolve, and does nothing if no handler is assigned; the
     * status byte makes the same mask-and-cast round trip as the key tag above.
     */
    protected final void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int ErrorCode, byte rawSecurityStatus)
	{
        short SecurityStatus = (short)(rawSecurityStatus & 0xff);
        if (((TSBDNSResolveEvent)FOnDNSResolve).method.code != null)
			((TSBDNSResolveEvent)FOnDNSResolve).invoke(this, HostName, Response, ErrorCode, (byte)SecurityStatus);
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
			// rethrow$ passes on both checked and unchecked exceptions from the reflective setup
			// and the handshake.
			throw rethrow$(thrown);
		}
	}

}
